/*
 * Sets up and reads the read-only POI database: a `poi` table plus a region hierarchy of
 * `country`, `federal_state`, `district` and `city`, each child row pointing to its parent by id.
 * When no database file exists yet, opening it runs `onCreate`. That builds the empty schema and
 * records the file path in static state. `hasData` must be called first, and only if it returns
 * false should `importDBFile` be called; it overwrites that path with the bundled gzip data. The
 * static `select` methods then query one row by id. They map it to model objects and pick
 * localized text through `readLanguageValue`, which falls back to the base column.
 */
package de.prinorel.mh.data;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.prinorel.android.DatabaseHelper;
import de.prinorel.android.DialogHelper;
import de.prinorel.mh.ApplicationInfo;
import de.prinorel.mh.R;
import de.prinorel.mh.activities.Preferences;
import de.prinorel.mh.data.POI.City;
import de.prinorel.mh.data.POI.CountryName;
import de.prinorel.mh.data.POI.DistrictName;
import de.prinorel.mh.data.POI.FederalStateName;
import de.obvetec.util.DateFormatter;
import de.obvetec.util.Streams;
import de.obvetec.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.zip.GZIPInputStream;

/**
 * Database helper class used for generating the Database.
 * 
 */
public class POIDatabaseHelper extends SQLiteOpenHelper {
	
	private static final String LOG_TAG = "POIDatabaseHelper";
	/**
	 * Label and web each have an `_en` twin column, so a language suffix of `_en` makes
	 * `readLanguageValue` find `label_en` and `web_en`. Positions are stored as integers and
	 * cannot be null.
	 */
	private static final String CREATE_TABLE_POI = "create table poi (_id integer primary key, label text not null, label_en text, category_id integer, city_id integer, position_lat integer not null, position_lng integer not null, district_id integer, web text, web_en text);";
	/**
	 * Coordinate and district indices on `poi` support filtering points by latitude, longitude or
	 * district without scanning the whole table.
	 */
	private static final String CREATE_INDEX_LAT = "CREATE INDEX pos_lat_idx ON poi(position_lat);";
	private static final String CREATE_INDEX_LNG = "CREATE INDEX pos_lng_idx ON poi(position_lng);";
	private static final String CREATE_INDEX_POI_DISTRICT = "CREATE INDEX poi_district_id_idx ON poi(district_id);";
	private static final String CREATE_TABLE_CATEGORY = "create table category (_id integer primary key autoincrement,name text not null, name_en text);";
	
	// poi_count     = Anzahl der POI pro Objekt
  // average_point = Geographischer Mittelpunkt liegt auf (sum_point_lat / poi_count, sum_point_lng / poi_count)
	private static final String CREATE_TABLE_COUNTRY = "create table country (_id integer primary key autoincrement,name text not null, name_en text, poi_count integer default 0, sum_point_lat integer default 0, sum_point_lng integer default 0, average_point_lat integer, average_point_lng integer);";
	/**
	 * `federal_state` rows belong to a country through `country_id`, and `district` rows belong to
	 * a federal state through `federal_state_id`. Both carry the same counter and average columns
	 * as `country`.
	 */
	private static final String CREATE_TABLE_FEDERAL_STATE = "create table federal_state (_id integer primary key autoincrement,country_id integer not null, name text not null, name_en text, poi_count integer default 0, sum_point_lat integer default 0, sum_point_lng integer default 0, average_point_lat integer, average_point_lng integer);";
	private static final String CREATE_TABLE_DISTRICT = "create table district (_id integer primary key autoincrement,federal_state_id integer not null, name text not null, name_en text, poi_count integer default 0, sum_point_lat integer default 0, sum_point_lng integer default 0, average_point_lat integer, average_point_lng integer);";
	/**
	 * Cities sit below districts but have no counter or average columns.
	 */
	private static final String CREATE_TABLE_CITY = "create table city (_id integer primary key autoincrement,district_id integer not null, name text not null, name_en text);";
	
	private static final String CREATE_INDEX_COUNTRY_NAME = "CREATE INDEX country_name_idx ON country(name);";
	private static final String CREATE_INDEX_FEDERAL_STATE_NAME = "CREATE INDEX federal_state_name_idx ON federal_state(name);";
	private static final String CREATE_INDEX_DISTRICT_NAME = "CREATE INDEX district_name_idx ON district(name);";
	private static final String CREATE_INDEX_CITY_NAME = "CREATE INDEX city_name_idx ON city(name);";
	
	private static final String CREATE_INDEX_FEDERAL_STATE_COUNTRY = "CREATE INDEX federal_state_country_id_idx ON federal_state(country_id);";
	private static final String CREATE_INDEX_DISTRICT_FEDERAL_STATE = "CREATE INDEX district_federal_state_id_idx ON district(federal_state_id);";
	private static final String CREATE_INDEX_CITY_DISTRICT = "CREATE INDEX city_district_id_idx ON city(district_id);";
	
  /**
   * The average-point columns of `country`, `federal_state` and `district` are indexed so regions
   * can be filtered by their centre coordinates.
   */
  private static final String CREATE_INDEX_COUNTRY_LAT = "CREATE INDEX country_lat_idx ON country(average_point_lat);";
  private static final String CREATE_INDEX_COUNTRY_LNG = "CREATE INDEX country_lng_idx ON country(average_point_lng);";
  private static final String CREATE_INDEX_FEDERAL_STATE_LAT = "CREATE INDEX federal_state_lat_idx ON federal_state(average_point_lat);";
  private static final String CREATE_INDEX_FEDERAL_STATE_LNG = "CREATE INDEX federal_state_lng_idx ON federal_state(average_point_lng);";
  private static final String CREATE_INDEX_DISTRICT_LAT = "CREATE INDEX district_lat_idx ON district(average_point_lat);";
  private static final String CREATE_INDEX_DISTRICT_LNG = "CREATE INDEX district_lng_idx ON district(average_point_lng);";

	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "poi_database";
	
	public static final String TABLE_POI = "poi";
	public static final String TABLE_CATEGORY = "category";
	public static final String TABLE_COUNTRY = "country";
	public static final String TABLE_FEDERAL_STATE = "federal_state";
	public static final String TABLE_DISTRICT = "district";
	public static final String TABLE_CITY = "city";

	public static final String COL_AVERAGE_POINT_LNG = "average_point_lng";
	public static final String COL_AVERAGE_POINT_LAT = "average_point_lat";
	public static final String COL_SUM_POINT_LNG = "sum_point_lng";
	public static final String COL_SUM_POINT_LAT = "sum_point_lat";
	public static final String COL_POI_COUNT = "poi_count";
	public static final String COL_ID = "_id";
	public static final String COL_COUNTRY_ID = "country_id";
	public static final String COL_FEDERAL_STATE_ID = "federal_state_id";
	public static final String COL_DISTRICT_ID = "district_id";
	public static final String COL_OBJECT_NAME = "name";
	public static final String COL_OBJECT_NAME_EN = "name_en";

	public static final String COL_POI_CITY_ID = "city_id";
	public static final String COL_POI_DISTRICT_ID = "district_id";
	public static final String COL_POI_CATEGORY_ID = "category_id";
	public static final String COL_POI_ID = "_id";
	public static final String COL_POI_LABEL = "label";
	public static final String COL_POI_LABEL_EN = "label_en";
	public static final String COL_POI_POSITION_LAT = "position_lat";
	public static final String COL_POI_POSITION_LNG = "position_lng";
	public static final String COL_POI_WEB = "web";
	public static final String COL_POI_WEB_EN = "web_en";
	
	/**
	 * Holds the database path set by `onCreate` when an empty database has just been created.
	 * While non-null, an import is pending; it is cleared after a successful import.
	 */
	private static String dbImportTargetFile = null;
	/**
	 * Three-state cache: null means not yet checked, false means the schema is empty and awaits
	 * import, and true means data is present.
	 */
	private static Boolean hasData = null;
	/**
	 * Stored as the last update time once the bundled data is imported. It stays null if parsing
	 * fails.
	 */
	private static Date importDataTimestamp;
	
	static final String[] COL_LIST_ID = new String[]{COL_ID};
	
	static {
		try {
			// A parse failure is only logged, leaving `importDataTimestamp` null for
			// `importDBFile` to pass on.
			importDataTimestamp = DateFormatter.parse("dd.MM.yyyy HH:mm", "19.12.2011 12:48");
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			importDataTimestamp = null;
		}
	}
	
	public POIDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	
	/**
	 * Opening the readable database may trigger `onCreate`. The path is read before the connection
	 * is closed in `finally`.
	 */
	private File getDbFile() {
		SQLiteDatabase db = getReadableDatabase();
		try {
			String path = db.getPath();
			return new File(path);
		} finally {
			db.close();
		}
	}
	
	/**
	 * Opening the database runs `onCreate` only when no file exists, and `onCreate` sets
	 * `dbImportTargetFile`. A null path afterwards therefore means an existing, already filled
	 * database. For example, on a first launch `onCreate` stores the path, so the result is false.
	 * The result is cached in a static field, so later calls do not reopen the database.
	 */
	public static boolean hasData(Context context) {
		if(hasData == null) {
			POIDatabaseHelper dbHelper = new POIDatabaseHelper(context);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Only the side effect of opening is needed here, namely creating the file and
			// possibly running `onCreate`, so the connection is closed at once.
			db.close();
			
			hasData = (dbImportTargetFile == null);
		}
		return hasData;
	}
	
	/**
	 * Imports the gzip db resource into the filesystem.
	 * This method may only be called once. It must be called after 'hasData(Context)' has been called and returned false.
	 *  
	 * @param context the context
	 * @param importDialog will be dismissed on successful import and showing error dialog instead
	 */
	public void importDBFile(Context context, Dialog importDialog) {
		// Requires the path recorded by `onCreate` in this process; if `dbImportTargetFile` is
		// null, `new File(null)` throws a `NullPointerException`.
		File dbFile = new File(dbImportTargetFile);
		try {
			// Decompresses the bundled resource directly over the empty database file that
			// `onCreate` wrote.
			Streams.copyAndClose(
					new GZIPInputStream(ApplicationInfo.openDbResource()), 
					new FileOutputStream(dbFile));
			
			// Reached only after the copy succeeded. From now on `hasData` returns true without
			// reopening the database.
			dbImportTargetFile = null;
			hasData = true;
			
			importDialog.dismiss();
      Preferences.setLastUpdateTime(importDataTimestamp);
		} catch(IOException ex) {
			Log.e(LOG_TAG, ex.getMessage(), ex);
			importDialog.dismiss();
			DialogHelper.showAlertDialog(context, R.string.error, R.string.error_message_pattern, ex.getMessage());
		}
	}

	
	
	/**
	 * `SQLiteOpenHelper` calls this only when the database file does not exist yet. Tables are
	 * created before the indices that refer to them.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_POI);
		db.execSQL(CREATE_INDEX_LAT);
		db.execSQL(CREATE_INDEX_LNG);
		db.execSQL(CREATE_INDEX_POI_DISTRICT);
		
		db.execSQL(CREATE_TABLE_CATEGORY);
		db.execSQL(CREATE_TABLE_COUNTRY);
		db.execSQL(CREATE_TABLE_FEDERAL_STATE);
		db.execSQL(CREATE_TABLE_DISTRICT);
		db.execSQL(CREATE_TABLE_CITY);
		
		db.execSQL(CREATE_INDEX_COUNTRY_NAME);
		db.execSQL(CREATE_INDEX_FEDERAL_STATE_NAME);
		db.execSQL(CREATE_INDEX_DISTRICT_NAME);
		db.execSQL(CREATE_INDEX_CITY_NAME);
		
		db.execSQL(CREATE_INDEX_FEDERAL_STATE_COUNTRY);
		db.execSQL(CREATE_INDEX_DISTRICT_FEDERAL_STATE);
		db.execSQL(CREATE_INDEX_CITY_DISTRICT);
	    
    db.execSQL(CREATE_INDEX_COUNTRY_LAT);
    db.execSQL(CREATE_INDEX_COUNTRY_LNG);
    db.execSQL(CREATE_INDEX_FEDERAL_STATE_LAT);
    db.execSQL(CREATE_INDEX_FEDERAL_STATE_LNG);
    db.execSQL(CREATE_INDEX_DISTRICT_LAT);
    db.execSQL(CREATE_INDEX_DISTRICT_LNG);
    
    // Marks the freshly created, empty database as the target `importDBFile` must overwrite.
    dbImportTargetFile = db.getPath();
    hasData = false;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * The id is an int concatenated into the SQL, so no quoting is needed. `SELECT *` supplies
	 * every column `loadPOI` reads, including the suffixed ones.
	 */
	public static POI selectPOI(int poiId, SQLiteDatabase db, final String languageSuffix) {
		String sql = "SELECT * FROM "+TABLE_POI+" WHERE "+COL_POI_ID+" = "+poiId;
		return DatabaseHelper.selectOneObject(db, sql, new DatabaseHelper.ObjectCreator<POI>() {
			@Override
			public POI createObject(Cursor c) {
				return loadPOI(c, languageSuffix);
			}
		});
	}
	/**
	 * Expects a cursor positioned on a full `poi` row. Column 0 is `_id` because it is the first
	 * column declared in `CREATE_TABLE_POI`.
	 */
	public static POI loadPOI(Cursor c, String languageSuffix) {
		int id = c.getInt(0);
		String label = readLanguageValue(c, COL_POI_LABEL, languageSuffix);
		String web = readLanguageValue(c, COL_POI_WEB, languageSuffix);
		
		int positionLat = c.getInt(c.getColumnIndex(COL_POI_POSITION_LAT));
		int positionLng = c.getInt(c.getColumnIndex(COL_POI_POSITION_LNG));
		
		int categoryId = c.getInt(c.getColumnIndex(COL_POI_CATEGORY_ID));
		int cityId = c.getInt(c.getColumnIndex(COL_POI_CITY_ID));
		int districtId = c.getInt(c.getColumnIndex(COL_POI_DISTRICT_ID));
		return new POI(id, label, categoryId, positionLat, positionLng, cityId, districtId, web);
	}
	
	/**
	 * Example: with suffix `_en` and colName `label`, `label_en` is read and returned unless
	 * `Strings.isEmpty` rejects it; otherwise `label` is returned. With a null suffix, only the
	 * base column is read. The cursor must contain the suffixed column whenever a suffix is given.
	 */
	static String readLanguageValue(Cursor c, String colName, String languageSuffix) {
		String val;
		if(languageSuffix != null) {
			val = c.getString(c.getColumnIndex(colName + languageSuffix));
			if(!Strings.isEmpty(val)) {
				return val;
			}
		}
		val = c.getString(c.getColumnIndex(colName));
		return val;
	}
	
	/**
	 * The returned `City` takes its id from the argument rather than the cursor, and `SELECT *`
	 * makes `name_en` available.
	 */
	public static City selectCity (final int id, SQLiteDatabase db, final String languageSuffix) {
    String sql = "SELECT * FROM "+TABLE_CITY+" WHERE "+COL_ID+" = "+id;
    return DatabaseHelper.selectOneObject(db, sql, new DatabaseHelper.ObjectCreator<City>() {
      @Override
      public City createObject(Cursor c) {
        String name = readLanguageValue(c, COL_OBJECT_NAME, languageSuffix);
        return new City(id, name);
      }
    });
	}
	
  /**
   * Column 0 is kept as `federal_state_id`, which the creator reads by index. The suffixed name
   * column is added only when a suffix exists, matching what `readLanguageValue` reads. Example:
   * with suffix `_en` and id 7, the query is `SELECT federal_state_id, name, name_en FROM district
   * WHERE _id = 7`.
   */
  public static DistrictName selectDistrictName (int districtId, SQLiteDatabase db, final String languageSuffix) {
    String sql = "SELECT "+COL_FEDERAL_STATE_ID+", "+ COL_OBJECT_NAME;
    if(languageSuffix != null) {
      sql = sql + ", "+COL_OBJECT_NAME+languageSuffix;
    }
    sql = sql+ " FROM "+TABLE_DISTRICT+" WHERE "+COL_ID+" = "+districtId;
    return DatabaseHelper.selectOneObject(db, sql, new DatabaseHelper.ObjectCreator<DistrictName>() {
      @Override
      public DistrictName createObject(Cursor c) {
        String name = readLanguageValue(c, COL_OBJECT_NAME, languageSuffix);
        int federalStateId = c.getInt(0);
        return new DistrictName(name, federalStateId);
      }
    });
  }

  /**
   * Same pattern as `selectDistrictName`, except that column 0 is `country_id`, which links the
   * federal state to its country.
   */
  public static FederalStateName selectFederalStateName (int federalStateId, SQLiteDatabase db, final String languageSuffix) {
    String sql = "SELECT "+COL_COUNTRY_ID+", "+ COL_OBJECT_NAME;
    if(languageSuffix != null) {
      sql = sql + ", "+COL_OBJECT_NAME+languageSuffix;
    }
    sql = sql+ " FROM "+TABLE_FEDERAL_STATE+" WHERE "+COL_ID+" = "+federalStateId;
    return DatabaseHelper.selectOneObject(db, sql, new DatabaseHelper.ObjectCreator<FederalStateName>() {
      @Override
      public FederalStateName createObject(Cursor c) {
        String name = readLanguageValue(c, COL_OBJECT_NAME, languageSuffix);
        int countryId = c.getInt(0);
        return new FederalStateName(name, countryId);
      }
    });
  }
  /**
   * Only the name columns are selected, because a country has no parent id to return.
   */
  public static CountryName selectCountryName (int countryId, SQLiteDatabase db, final String languageSuffix) {
    String sql = "SELECT " + COL_OBJECT_NAME;
    if(languageSuffix != null) {
      sql = sql + ", "+COL_OBJECT_NAME+languageSuffix;
    }
    sql = sql + " FROM "+TABLE_COUNTRY+" WHERE "+COL_ID+" = "+countryId;
    return DatabaseHelper.selectOneObject(db, sql, new DatabaseHelper.ObjectCreator<CountryName>() {
      @Override
      public CountryName createObject(Cursor c) {
        String name = readLanguageValue(c, COL_OBJECT_NAME, languageSuffix);
        return new CountryName(name);
      }
    });
  }
}
