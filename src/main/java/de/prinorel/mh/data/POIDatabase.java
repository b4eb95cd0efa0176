/*
 * Reads POI and area data from the SQLite database that POIDatabaseHelper provides. open must run
 * before any query, since the query methods use the database field it sets. Every localized lookup
 * reads ApplicationInfo's language suffix at call time and passes it on, so results follow the
 * current language. Area listings build FullAreaData objects and fill their counts and averages
 * through loadAreaData. The getPOIsOf... methods walk country to federal states to districts,
 * running one query per level and item, to collect POI ids.
 */
package de.prinorel.mh.data;

import static de.prinorel.mh.data.POIDatabaseHelper.COL_COUNTRY_ID;
import static de.prinorel.mh.data.POIDatabaseHelper.COL_FEDERAL_STATE_ID;
import static de.prinorel.mh.data.POIDatabaseHelper.COL_ID;
import static de.prinorel.mh.data.POIDatabaseHelper.COL_POI_DISTRICT_ID;
import static de.prinorel.mh.data.POIDatabaseHelper.COL_POI_ID;
import static de.prinorel.mh.data.POIDatabaseHelper.COL_POI_LABEL;
import static de.prinorel.mh.data.POIDatabaseHelper.COL_POI_POSITION_LAT;
import static de.prinorel.mh.data.POIDatabaseHelper.COL_POI_POSITION_LNG;
import static de.prinorel.mh.data.POIDatabaseHelper.TABLE_DISTRICT;
import static de.prinorel.mh.data.POIDatabaseHelper.TABLE_FEDERAL_STATE;
import static de.prinorel.mh.data.POIDatabaseHelper.TABLE_POI;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Rect;

import de.prinorel.android.DatabaseHelper;
import de.prinorel.mh.ApplicationInfo;
import de.obvetec.util.IntArraySet;
import de.obvetec.util.IntSet;
import de.obvetec.util.Strings;

import java.util.List;

public class POIDatabase
{
    /**
     * database is only assigned in open. dbHelper doubles as the open flag that isClosed reads.
     */
    private Context              context;
    private SQLiteDatabase       database;
    private POIDatabaseHelper    dbHelper;

    public POIDatabase(Context context)
    {
        this.context = context;
    }

    public void open()
    {
        // Locking on this makes helper creation and database assignment one step as seen by close
        // and isClosed. A new helper is made on every call.
        synchronized (this)
        {
            this.dbHelper = new POIDatabaseHelper(context);
            this.database = dbHelper.getReadableDatabase();
        }
    }

    public void close()
    {
        synchronized (this)
        {
            // After the first close, dbHelper is null, so a second close does nothing.
            if (!isClosed())
            {
                this.database.close();
                this.dbHelper.close();
                this.dbHelper = null;
            }
        }
    }

    public boolean isClosed()
    {
        synchronized (this)
        {
            // Also true before open has ever run, because dbHelper starts as null.
            return this.dbHelper == null;
        }
    }

    public long selectPOICount(Rect border)
    {
        // Bounds come from a Rect in microdegrees: bottom and top limit latitude, left and right
        // limit longitude, and all four comparisons are strict. For example, bottom 52000000 and
        // top 53000000 count latitudes strictly between 52 and 53 degrees.
        SQLiteStatement statement = database.compileStatement("SELECT COUNT(*) FROM "
                + TABLE_POI + " WHERE " + COL_POI_POSITION_LAT
                + " > ? AND " + COL_POI_POSITION_LAT
                + " < ?" + "AND " + COL_POI_POSITION_LNG
                + " < ? AND " + COL_POI_POSITION_LNG + " > ?");
        try
        {
            statement.bindLong(1, border.bottom);
            statement.bindLong(2, border.top);
            statement.bindLong(3, border.right);
            statement.bindLong(4, border.left);
            return statement.simpleQueryForLong();
        }
        finally
        {
            statement.close();
        }
    }

    public List<POI> selectPOIs(Rect border)
    {
        // Here the lower latitude and longitude bounds are exclusive and the upper bounds are
        // inclusive. The Rect values are ints concatenated into the SQL text.
        Cursor cursor = this.database.rawQuery("SELECT * FROM "
                + TABLE_POI + " WHERE " + COL_POI_POSITION_LAT
                + " > " + border.bottom + " AND " + COL_POI_POSITION_LAT
                + " <= " + border.top + " AND " + COL_POI_POSITION_LNG
                + " <= " + border.right + " AND " + COL_POI_POSITION_LNG + " > " + border.left, null);
        // Read once before rows are read, so every POI in the list uses the same language.
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();
        return DatabaseHelper.readObjectList(cursor, new DatabaseHelper.ObjectCreator<POI>()
        {
            public POI createObject(Cursor cursor)
            {
                return POIDatabaseHelper.loadPOI(cursor, languageSuffix);
            }
        });
    }

    public List<POI> selectPOIs(int districtId)
    {
        // Returns full POI objects for one district. selectPOIsOfDistrict returns only their ids.
        Cursor cursor = this.database.rawQuery("SELECT * FROM "
                + TABLE_POI + " WHERE " + COL_POI_DISTRICT_ID + " = " + districtId, null);
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();
        return DatabaseHelper.readObjectList(cursor, new DatabaseHelper.ObjectCreator<POI>()
        {
            public POI createObject(Cursor cursor)
            {
                return POIDatabaseHelper.loadPOI(cursor, languageSuffix);
            }
        });
    }

    public POI selectPOI(int id)
    {
        // The helper receives the open database and the suffix, and the suffix selects the
        // localized columns.
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();
        return POIDatabaseHelper.selectPOI(id, database, languageSuffix);
    }

    public POI.City selectCity(int id)
    {
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();
        return POIDatabaseHelper.selectCity(id, database, languageSuffix);
    }

    public POI.DistrictName selectDistrictName(int id)
    {
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();
        return POIDatabaseHelper.selectDistrictName(id, database, languageSuffix);
    }

    public POI.FederalStateName selectFederalStateName(int id)
    {
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();
        return POIDatabaseHelper.selectFederalStateName(id, database, languageSuffix);
    }

    public POI.CountryName selectCountryName(int id)
    {
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();        
        return POIDatabaseHelper.selectCountryName(id, database, languageSuffix);
    }

    public List<POI.Country> selectAllCountries()
    {
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();
        // Reads every row of the table, and the create callback uses column 0 as the country id.
        Cursor cursor = this.database.query("country", null, null, null, null, null, null);
        return DatabaseHelper.readObjectList(cursor, new DatabaseHelper.ObjectCreator<POI.Country>()
        {
            public POI.Country createObject(Cursor cursor)
            {
                String name = POIDatabaseHelper.readLanguageValue(cursor, "name", languageSuffix);
                return loadAreaData(cursor, new POI.Country(cursor.getInt(0), name));
            }
        });
    }

    public List<POI.FederalState> selectAllFederalStates()
    {
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();
        Cursor cursor = this.database.query("federal_state", null, null, null, null, null, null);
        return DatabaseHelper.readObjectList(cursor, new DatabaseHelper.ObjectCreator<POI.FederalState>()
        {
            public POI.FederalState createObject(Cursor cursor)
            {
                String name = POIDatabaseHelper.readLanguageValue(cursor, "name", languageSuffix);
                // The parent id is looked up by column name and passed to the constructor, which
                // stores it as the parent id.
                int countryId = cursor.getInt(cursor.getColumnIndex("country_id"));
                return loadAreaData(cursor, new POI.FederalState(cursor.getInt(0), name, countryId));
            }
        });
    }

    public List<POI.District> selectAllDistricts()
    {
        final String languageSuffix = ApplicationInfo.getLanguageSuffix();
        Cursor cursor = this.database.query("district", null, null, null, null, null, null);
        return DatabaseHelper.readObjectList(cursor, new DatabaseHelper.ObjectCreator<POI.District>()
        {
            public POI.District createObject(Cursor cursor)
            {
                String name = POIDatabaseHelper.readLanguageValue(cursor, "name", languageSuffix);
                int federalStateId = cursor.getInt(cursor.getColumnIndex("federal_state_id"));
                return loadAreaData(cursor, new POI.District(cursor.getInt(0), name, federalStateId));
            }
        });
    }

    // fills the POI count and average position of an area from the current cursor row
    private <A extends POI.FullAreaData> A loadAreaData(Cursor cursor, A data)
    {
        // Columns are found by name, so their position in the row does not matter. Returning the
        // same object lets the create callbacks pass it straight back with its concrete type.
        data.setPoiCount(cursor.getInt(cursor.getColumnIndex("poi_count")));
        data.setAverageLat(cursor.getInt(cursor.getColumnIndex("average_point_lat")));
        data.setAverageLng(cursor.getInt(cursor.getColumnIndex("average_point_lng")));
        return data;
    }

    public IntSet getPOIsOfCountry(int countryId)
    {
        IntSet ids = new IntArraySet();
        // For example, a country with two federal states, each with three districts, runs 1 + 2 +
        // 6 queries in total.
        Cursor cursor = database.rawQuery("SELECT " + COL_ID +
                " FROM " + TABLE_FEDERAL_STATE + " WHERE " +
                COL_COUNTRY_ID + " = " + countryId, null);
        IntSet federalStateIds = DatabaseHelper.readIntSet(cursor);
        // The id set is iterated through toArray, and each federal state's POI ids are added to
        // the result.
        for (int federalStateId : federalStateIds.toArray())
        {
            ids.add(getPOIsOfFederalState(federalStateId));
        }
        return ids;
    }

    public IntSet getPOIsOfFederalState(int federalStateId)
    {
        IntSet ids = new IntArraySet();
        Cursor cursor = database.rawQuery("SELECT " + COL_ID +
                " FROM " + TABLE_DISTRICT + " WHERE " +
                COL_FEDERAL_STATE_ID + " = " + federalStateId, null);
        IntSet districtIds = DatabaseHelper.readIntSet(cursor);
        for (int districtId : districtIds.toArray())
        {
            // Each district costs one more query, through selectPOIsOfDistrict.
            ids.add(selectPOIsOfDistrict(districtId));
        }
        return ids;
    }

    public IntSet selectPOIsOfDistrict(int districtId)
    {
        Cursor cursor = database.rawQuery("SELECT " + COL_POI_ID +
                " FROM " + TABLE_POI + " WHERE " +
                COL_POI_DISTRICT_ID + " = " + districtId, null);
        return DatabaseHelper.readIntSet(cursor);
    }

    public IntSet searchPOIs(String searchText)
    {
        String languageSuffix = ApplicationInfo.getLanguageSuffix();
        // The column is the label column plus the language suffix, and a null suffix falls back to
        // the base label column. The text is bound as an argument and wrapped in %, so a search
        // for berg matches any label containing berg. A % or _ in the text keeps its LIKE meaning.
        Cursor cursor = database.rawQuery("SELECT " + COL_POI_ID +
                " FROM " + TABLE_POI + " WHERE " +
                COL_POI_LABEL + Strings.emptyIfNull(languageSuffix) + " LIKE ?",
                new String[] { "%" + searchText + "%" });
        return DatabaseHelper.readIntSet(cursor);
    }
}
