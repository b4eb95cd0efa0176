package de.prinorel.mh;

import de.prinorel.mh.data.POIDatabase;
import de.prinorel.mh.data.PurchasePackages;

/**
 * The MobileHistory specific part of the application info: the shared POI database, the main
 * screen and the data package.
 */
public class MHApplicationInfo extends ApplicationInfo {
    private static POIDatabase poiDatabase;

    /**
     * Opens the database on first use and again after closePOIDatabase().
     */
    public static synchronized POIDatabase getPOIDatabase() {
        if (poiDatabase == null || poiDatabase.isClosed()) {
            poiDatabase = new POIDatabase(getAppContext());
            poiDatabase.open();
        }
        return poiDatabase;
    }

    public static synchronized void closePOIDatabase() {
        if (poiDatabase != null) {
            poiDatabase.close();
        }
    }

    public static Class<?> getMainActivityClass() {
        return MobileHistory.class;
    }

    public static String getDataPackageName() {
        return PurchasePackages.PACKAGE_FREE_DATA;
    }
}
