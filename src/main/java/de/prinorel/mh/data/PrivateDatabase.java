/*
 * Reads and writes the user's own per-POI data in the private database: favourite and visited
 * flags and free-text notes. Each instance holds one readable or writable connection until
 * `close`. The favourite and visited id sets are static caches shared by all instances. They are
 * filled lazily through short-lived read-only instances and reset to null by `setFavorite` and
 * `setVisited`, so the next get reloads them.
 */
package de.prinorel.mh.data;

import static de.prinorel.mh.data.PrivateDatabaseHelper.COL_POI_ID;
import static de.prinorel.mh.data.PrivateDatabaseHelper.TABLE_FAVORITE;
import static de.prinorel.mh.data.PrivateDatabaseHelper.TABLE_NOTE;
import static de.prinorel.mh.data.PrivateDatabaseHelper.TABLE_VISITED;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.prinorel.android.DatabaseHelper;
import de.obvetec.util.IntSet;

public class PrivateDatabase  {
	private PrivateDatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * A null cache means the set must be reloaded from the database on the next request.
	 */
	private static IntSet favoriteIds;
  private static IntSet visitedIds;
	
	public PrivateDatabase(Context context, boolean writable) {
		this.dbHelper = new PrivateDatabaseHelper(context);
		
		if(writable) {
			database = dbHelper.getWritableDatabase();
		} else {
			database = dbHelper.getReadableDatabase();
		}
	}
	
	/**
	 * The instance cannot be used after this, since its connection is closed and the helper
	 * reference is dropped.
	 */
	public void close() {
		database.close();
		dbHelper.close();
		dbHelper = null;
	}
	
	public boolean isFavorite(int poiId) {
		return hasPOIIdInTable(TABLE_FAVORITE, poiId);
	}
  public boolean isVisited(int poiId) {
    return hasPOIIdInTable(TABLE_VISITED, poiId);
  }

	
	/**
	 * Counts matching rows with a bound parameter. The compiled statement is released in `finally`
	 * even if the query throws.
	 */
	private boolean hasPOIIdInTable(String tableName, int poiId) {
		String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE " + COL_POI_ID + " = ?";
		SQLiteStatement statement = database.compileStatement(sql);
		try {
			statement.bindLong(1, poiId);
			long count = statement.simpleQueryForLong();
			
			return count > 0;
		} finally {
			statement.close();
		}
	}
	
	public void setFavorite(int poiId, boolean favorite) {
		// The cache is cleared before writing, so `getFavoriteIds` rereads the table on its next
		// call.
		favoriteIds = null;
		updatePOIIdInTable(TABLE_FAVORITE, poiId, favorite);
	}
	
  public void setVisited(int poiId, boolean visited) {
    visitedIds = null;
    updatePOIIdInTable(TABLE_VISITED, poiId, visited);
  }
  
	/**
	 * A true state inserts the id and a false state deletes it. Because `poi_id` is the primary
	 * key, a repeated insert fails inside `SQLiteDatabase.insert`, which returns -1 and leaves a
	 * single row. Deleting an absent id changes nothing.
	 */
	private void updatePOIIdInTable(String tableName, int poiId, boolean state) {
		if(state) {
			ContentValues values = new ContentValues(1);
			values.put(PrivateDatabaseHelper.COL_POI_ID, poiId);
			
			database.insert(tableName, null, values);
		} else {
			database.delete(tableName, COL_POI_ID+" = "+poiId, null);
		}
	}
	
	/**
	 * `setNotice` treats a null result as meaning no note row exists.
	 */
	public String getNotice(int poiId) {
		String sql = "SELECT note FROM " + TABLE_NOTE + " WHERE " + COL_POI_ID+" = "+poiId;
		 return DatabaseHelper.selectOneObject(database, sql, DatabaseHelper.FIRST_STRING_SELECTOR);
	}
	
	/**
	 * There are four cases: no note and text inserts, no note and null does nothing, a note and
	 * text updates, and a note and null deletes. An empty string is stored as is.
	 */
	public void setNotice(int poiId, String noticeText) {
		ContentValues values = new ContentValues(1);
		values.put("note", noticeText);

		String existingNoticeText = getNotice(poiId);
		if(existingNoticeText == null) {
			if(noticeText != null) {
				values.put(PrivateDatabaseHelper.COL_POI_ID, poiId);
				
				database.insert(PrivateDatabaseHelper.TABLE_NOTE, null, values);
			}
		} else {
			if(noticeText != null) {
				database.update(PrivateDatabaseHelper.TABLE_NOTE, values, PrivateDatabaseHelper.COL_POI_ID+" = "+poiId, null);
			} else {
				database.delete(PrivateDatabaseHelper.TABLE_NOTE, PrivateDatabaseHelper.COL_POI_ID + " = "+poiId, null);
			}
		}
	}
	
	/**
	 * Returns the same cached set object on every call until a favourite change clears it.
	 */
	public static IntSet getFavoriteIds(Context context) {
		if(favoriteIds == null) {
			favoriteIds = selectFavoriteIds(context);
		}
		return favoriteIds;
	}
  public static IntSet getVisitedIds(Context context) {
    if(visitedIds == null) {
      visitedIds = selectVisitedIds(context);
    }
    return visitedIds;
  }
	
	private static IntSet selectFavoriteIds(Context context) {
		PrivateDatabase db = new PrivateDatabase(context, false);
		try {
			return db.selectIdsFromTable(TABLE_FAVORITE);
		} finally {
			db.close();
		}
	}
	
  private static IntSet selectVisitedIds(Context context) {
    PrivateDatabase db = new PrivateDatabase(context, false);
    try {
      return db.selectIdsFromTable(TABLE_VISITED);
    } finally {
      db.close();
    }
  }

  /**
   * Opens a separate read-only instance instead of using this instance's own connection.
   */
  public IntSet selectNoticedIds(Context context) {
    PrivateDatabase db = new PrivateDatabase(context, false);
    try {
      return db.selectIdsFromTable(TABLE_NOTE);
    } finally {
      db.close();
    }
  }

  /**
   * Reads every `poi_id` of the given table. The table name is concatenated into the SQL, so it
   * must be one of the helper's table constants.
   */
  public IntSet selectIdsFromTable(String tableName) {
		Cursor cursor = database.rawQuery("SELECT "+COL_POI_ID+" FROM "+tableName, null);
		return DatabaseHelper.readIntSet(cursor);
	}

	
}
