/*
 * Creates the private database with three tables keyed by POI id: `favorite` and `visited` record
 * a flag by the mere presence of a row, while `note` also stores text.
 */
package de.prinorel.mh.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrivateDatabaseHelper extends SQLiteOpenHelper {
	public static final String TABLE_FAVORITE = "favorite";
	public static final String TABLE_VISITED = "visited";
	public static final String TABLE_NOTE = "note";
	
	public static final String COL_POI_ID = "poi_id";
	
	private static final String DATABASE_NAME = "private_database";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * The primary key allows each POI at most once per table, so a row's existence is the flag
	 * itself.
	 */
	private static final String CREATE_TABLE_FAVORITE = "create table "+TABLE_FAVORITE+" ("+COL_POI_ID+" integer primary key);";
	private static final String CREATE_TABLE_VISITED = "create table "+TABLE_VISITED+" ("+COL_POI_ID+" integer primary key);";
	/**
	 * `note` is not null, so a missing note is represented by the absence of a row;
	 * `PrivateDatabase` deletes the row rather than storing null.
	 */
	private static final String CREATE_TABLE_NOTE = "create table "+TABLE_NOTE+" ("+COL_POI_ID+" integer primary key, note text not null);";
	
	public PrivateDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_FAVORITE);
		db.execSQL(CREATE_TABLE_VISITED);
		db.execSQL(CREATE_TABLE_NOTE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
