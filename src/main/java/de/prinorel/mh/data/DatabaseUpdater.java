/*
 * Writes imported POI data into the SQLite POI database inside one transaction. open closes the
 * application's shared database handle and starts the transaction, importPOI and deletePOI change
 * rows, calculateAreaValues rolls POI counts and position sums up the area hierarchy, and close
 * commits and makes the list and map screens reload. Each imported POI is linked to a category and
 * to a city found or created along the chain country, federal state, district, city. Calls must
 * come in that order: open first and close last.
 */
package de.prinorel.mh.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.prinorel.android.DatabaseHelper;
import de.prinorel.mh.MHApplicationInfo;
import de.prinorel.mh.activities.POIListActivity;
import de.prinorel.mh.activities.POIMapActivity;
import de.obvetec.geo.GlobalPosition;
import de.obvetec.util.IntSet;

import java.text.ParseException;
import java.util.Map;

public class DatabaseUpdater {
    private final static String LOG_TAG = "DatabaseUpdater";

    private Context context;
    private POIDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private SQLiteStatement poiStatement;

    public DatabaseUpdater(Context context) {
        this.context = context;
    }

    public void open() {
        // The shared handle is closed before a second, writable connection is opened, and close
        // resets cached views afterwards so they reread the changed data.
        MHApplicationInfo.closePOIDatabase();
        this.dbHelper = new POIDatabaseHelper(context);
        this.database = dbHelper.getWritableDatabase();
        this.database.beginTransaction();
    }

    public void close() {
        // Marks the transaction successful before ending it, so every change made since open is
        // committed together.
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        if (poiStatement != null) {
            poiStatement.close();
        }
        this.database.close();
        this.dbHelper.close();
        POIMapActivity.resetCachedOverlays();
        POIListActivity.resetCachedAdapters();
    }

    /**
     * Inserts the POI when its id is new, otherwise overwrites the existing row with the new
     * values.
     */
    public void importPOI(Map poiData) throws ParseException {
        Integer poiId = (Integer) poiData.get("poi_id");
        if (!poiExists(poiId)) {
            insertPOI(poiData);
        } else {
            POI poi = POIDatabaseHelper.selectPOI(poiId, database, null);
            updatePOI(poiData, poi);

        }
    }

    private boolean poiExists(long poiId) {
        SQLiteStatement statement = getCompiledPOIStatement();
        statement.bindLong(1, poiId);
        // The query is a COUNT, so any value above zero means a row with that id exists.
        return statement.simpleQueryForLong() > 0;
    }

    private SQLiteStatement getCompiledPOIStatement() {
        // Compiled once and reused for each POI check; close releases it.
        if (poiStatement == null) {
            poiStatement = database.compileStatement(
                    "SELECT COUNT(*) FROM poi WHERE _id = ?");
        }
        return poiStatement;
    }

    private void insertPOI(Map poiData) throws ParseException {
        ContentValues values = createValuesFromDataMap(poiData);
        database.insert("poi", null, values);
    }

    private void updatePOI(Map poiData, POI oldPoi) throws ParseException {
        ContentValues values = createValuesFromDataMap(poiData);
        database.update("poi", values, "_id = " + oldPoi.getId(), null);
    }

    public void deletePOI(int id) {
        database.delete("poi", "_id = " + id, null);
    }

    private ContentValues createValuesFromDataMap(Map poiData) throws ParseException {
        ContentValues values = new ContentValues();

        Integer poiId = (Integer) poiData.get("poi_id");
        values.put("_id", poiId);
        values.put("label", (String) poiData.get("label"));
        values.put("label_en", (String) poiData.get("label_en"));
        Object posObject = poiData.get("position");
        GlobalPosition position;
        // Accepts a ready GlobalPosition or a string to parse; a string that cannot be parsed
        // raises the ParseException this method declares.
        if (!(posObject instanceof GlobalPosition)) {
            position = GlobalPosition.parseGlobalPosition((String) posObject);
        } else {
            position = (GlobalPosition) posObject;
        }
        // Degrees are stored as integer microdegrees, truncated toward zero, e.g. 52.5123456
        // becomes 52512345.
        int latValue = (int) (position.getLatitude() * 1E6);
        int lngValue = (int) (position.getLongitude() * 1E6);
        values.put("position_lat", latValue);
        values.put("position_lng", lngValue);
        String web = (String) poiData.get("web");
        String webEn = (String) poiData.get("web_en");
        // A URL equal to the generated default for this POI is stored as the short marker "d" (or
        // "d_en") instead of the full text.
        if (POI.getDefaultUrl("d", poiId).equals(web)) {
            web = "d";
        }
        if (POI.getDefaultUrl("d_en", poiId).equals(webEn)) {
            webEn = "d_en";
        }
        values.put("web", web);
        values.put("web_en", webEn);
        values.put("category_id", getOrCreateNameObject("category", LocalizedName.loadFromItemMap(poiData, "category")).getId());
        NamedChildObject city =
                getOrCreateCity(LocalizedName.loadFromItemMap(poiData, "country"), LocalizedName.loadFromItemMap(poiData, "federal_state"),
                        LocalizedName.loadFromItemMap(poiData, "district"), LocalizedName.loadFromItemMap(poiData, "city"));
        // The city's parent is its district, so district_id is taken from the city rather than
        // looked up again.
        values.put("city_id", city.getId());
        values.put("district_id", city.getParentId());
        return values;
    }

    /**
     * Each level is looked up under its parent's id, so a name that occurs under two different
     * parents gives two separate rows.
     */
    private NamedChildObject getOrCreateCity(LocalizedName countryName, LocalizedName federalStateName, LocalizedName districtName, LocalizedName cityName) {
        NamedObject country = getOrCreateNameObject("country", countryName);
        NamedChildObject federalState = getOrCreateNameChildObject("federal_state", "country_id", federalStateName, country);
        NamedChildObject district = getOrCreateNameChildObject("district", "federal_state_id", districtName, federalState);
        NamedChildObject city = getOrCreateNameChildObject("city", "district_id", cityName, district);
        return city;
    }

    /**
     * Returns the row matching the name, inserting a new row with both localized names when none
     * exists.
     */
    private NamedObject getOrCreateNameObject(String tableName, LocalizedName objectName) {
        NamedObject object = selectNamedObject(database, tableName, objectName);
        if (object == null) {
            object = insertNamedObject(database, tableName, objectName);
        }
        return object;
    }

    private NamedChildObject getOrCreateNameChildObject(String tableName, String parentIdColumn, LocalizedName objectName, NamedObject parent) {
        NamedChildObject object = selectNamedChildObject(database, tableName, parentIdColumn, objectName, parent);
        if (object == null) {
            object = insertNamedChildObject(database, tableName, parentIdColumn, objectName, parent);
        }
        return object;
    }

    static NamedObject selectNamedObject(SQLiteDatabase database, String tableName, LocalizedName objName) {
        // Matches on the name column only; name_en is not compared, and the first matching row is
        // used.
        Cursor cursor = database.query(tableName, POIDatabaseHelper.COL_LIST_ID, "name = ?", new String[]{objName.getName()}, null, null, null);
        try {
            if (cursor.getCount() == 0) return null;
            cursor.moveToFirst();
            return new NamedObject(cursor.getInt(0), objName);
        } finally {
            cursor.close();
        }
    }

    public static NamedObject insertNamedObject(SQLiteDatabase database, String tableName, LocalizedName objectName) {
        ContentValues values = new ContentValues();
        values.put("name", objectName.getName());
        values.put("name_en", objectName.getNameEn());
        long result = database.insert(tableName, null, values);
        // The row id returned by insert is narrowed to int and becomes the object's id.
        return new NamedObject((int) result, objectName);
    }

    static NamedChildObject selectNamedChildObject(SQLiteDatabase database, String tableName, String parentIdColumn, LocalizedName objName, NamedObject parent) {
        // The parent id is a number concatenated into the SQL, while the name is bound as a
        // parameter.
        Cursor cursor = database.rawQuery("SELECT _id FROM " + tableName + " WHERE " + parentIdColumn + " = " + parent.getId()
                + " AND name = ?", new String[]{objName.getName()});
        try {
            if (cursor.getCount() == 0) return null;
            cursor.moveToFirst();
            return new NamedChildObject(cursor.getInt(0), objName, parent);
        } finally {
            cursor.close();
        }
    }

    public static NamedChildObject insertNamedChildObject(SQLiteDatabase database, String tableName, String parentIdColumn, LocalizedName objectName, NamedObject parent) {
        ContentValues values = new ContentValues();
        values.put(parentIdColumn, parent.getId());
        values.put("name", objectName.getName());
        values.put("name_en", objectName.getNameEn());
        long result = database.insert(tableName, null, values);
        return new NamedChildObject((int) result, objectName, parent);
    }

    /**
     * The order matters: districts are summed from POIs first, then federal states from their
     * districts, then countries from their federal states, each level reading the totals just
     * written for the level below.
     */
    public void calculateAreaValues() {
        calculateDistrictValues();
        calculateAreaValues("federal_state", "district", "federal_state_id");
        calculateAreaValues("country", "federal_state", "country_id");
    }

    private void calculateDistrictValues() {
        Cursor cursor = database.query("district", new String[]{"_id"}, null, null, null, null, null);
        IntSet districtIds = DatabaseHelper.readIntSet(cursor);
        for (int districtId : districtIds.toArray()) {
            // Each POI adds a count of one and its microdegree coordinates to the district's sums.
            Cursor poisCursor = database.rawQuery("SELECT position_lat, position_lng FROM poi WHERE district_id = " + districtId, null);
            final PositionSum posSum = new PositionSum();
            DatabaseHelper.processCursor(poisCursor, new DatabaseHelper.CursorProcessor() {
                @Override
                public void processRow(Cursor cursor) {
                    long poiLat = cursor.getLong(0);
                    long poiLng = cursor.getLong(1);
                    posSum.add(1, poiLat, poiLng);
                }
            });
            updateAreaCountValues("district", districtId, posSum.poiCount, posSum.sumLat, posSum.sumLng);
        }
    }

    /**
     * Sums the poi_count and coordinate sums of all children of each area, so an area's totals
     * equal those of all POIs below it.
     */
    private void calculateAreaValues(String areaTableName, String childTableName, String areaRefColumn) {
        Cursor cursor = database.query(areaTableName, new String[]{"_id"}, null, null, null, null, null);
        IntSet areaIds = DatabaseHelper.readIntSet(cursor);
        for (int areaId : areaIds.toArray()) {
            Cursor poisCursor = database.rawQuery("SELECT "
                    + "poi_count, "
                    + "sum_point_lat, "
                    + "sum_point_lng"
                    + " FROM " + childTableName
                    + " WHERE " + areaRefColumn + " = " + areaId, null);
            final PositionSum posSum = new PositionSum();
            DatabaseHelper.processCursor(poisCursor, new DatabaseHelper.CursorProcessor() {
                @Override
                public void processRow(Cursor cursor) {
                    int poiCount = cursor.getInt(0);
                    long poiLat = cursor.getLong(1);
                    long poiLng = cursor.getLong(2);
                    posSum.add(poiCount, poiLat, poiLng);
                }
            });
            updateAreaCountValues(areaTableName, areaId, posSum.poiCount, posSum.sumLat, posSum.sumLng);
        }
    }

    private void updateAreaCountValues(String tableName, int areaId, int poiCount, long sumLatValue, long sumLngValue) {
        // Areas with POIs get their totals and averages; areas left with no POIs are deleted, and
        // the next level up no longer sees them.
        if (poiCount > 0) {
            database.execSQL("UPDATE " + tableName
                    + " SET poi_count=" + poiCount + ", "
                    + "sum_point_lat=" + sumLatValue + ", "
                    + "sum_point_lng=" + sumLngValue + ", "
                    + "average_point_lat= " + (sumLatValue / poiCount) + ", "
                    + "average_point_lng= " + (sumLngValue / poiCount)
                    + " WHERE _id=" + areaId);
        } else {
            database.delete(tableName, "_id=" + areaId, null);
        }
    }

    /**
     * Running totals for one area; sums are long because adding many microdegree values can exceed
     * the int range.
     */
    private class PositionSum {
        int poiCount = 0;
        long sumLat = 0;
        long sumLng = 0;

        /**
         * count is one per POI at district level and a child's poi_count at higher levels.
         */
        public void add(int count, long poiLat, long poiLng) {
            this.poiCount += count;
            this.sumLat += poiLat;
            this.sumLng += poiLng;
        }
    }

    /**
     * A looked-up or inserted row: its id and the localized name used to find or create it.
     */
    static class NamedObject {
        int id;
        LocalizedName name;

        NamedObject(int id, LocalizedName name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * A row that belongs to a parent row, such as a city under a district; getParentId gives the
     * id stored in the parent reference column.
     */
    static class NamedChildObject<P extends NamedObject> extends NamedObject {
        P parent;

        NamedChildObject(int id, LocalizedName name, P parent) {
            super(id, name);
            this.parent = parent;
        }

        public NamedObject getParent() {
            return parent;
        }

        public int getParentId() {
            return parent.getId();
        }
    }
}
