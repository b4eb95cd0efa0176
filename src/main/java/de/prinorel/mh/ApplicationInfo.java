package de.prinorel.mh;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import de.prinorel.cdf.client.DataAccess;
import de.prinorel.cdf.client.NewsAccess;
import de.prinorel.mh.data.PurchasePackages;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/**
 * Process-wide access to the application, its resources and its data. MHApplication sets the
 * application in its onCreate, before anything else is used.
 */
public class ApplicationInfo {
    static Application application;

    private static NewsAccess       newsAccess;
    private static PurchasePackages purchasePackages;

    /**
     * Packages are kept in the private "packages" directory; the external one is offered only
     * while external storage is mounted.
     */
    static final DataAccess.DirectoryProvider DIRECTORY_PROVIDER = new DataAccess.DirectoryProvider() {
        public File getExternalPackagesDir() {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return getAppContext().getExternalFilesDir("packages");
            }
            return null;
        }

        public File getInternalPackagesDir() {
            return getAppContext().getDir("packages", Context.MODE_PRIVATE);
        }
    };

    public static Application getApplication() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    public static String getResString(int id, Object... formatArgs) {
        return application.getResources().getString(id, formatArgs);
    }

    public static String[] getResStringArray(int id) {
        return application.getResources().getStringArray(id);
    }

    /**
     * Suffix of the localized database columns: null for German, whose names are in the plain
     * columns, "_en" for every other language.
     */
    public static String getLanguageSuffix() {
        return "de".equals(Locale.getDefault().getLanguage()) ? null : "_en";
    }

    /**
     * The bundled POI database, gzipped.
     */
    public static InputStream openDbResource() {
        return application.getResources().openRawResource(R.raw.poi_database);
    }

    public static synchronized NewsAccess getNewsAccess() {
        if (newsAccess == null) {
            newsAccess = new NewsAccess(DIRECTORY_PROVIDER);
        }
        return newsAccess;
    }

    public static synchronized PurchasePackages getPurchasePackages() {
        if (purchasePackages == null) {
            purchasePackages = new PurchasePackages(DIRECTORY_PROVIDER);
        }
        return purchasePackages;
    }

    /**
     * True only while the complete package is activated.
     */
    public static boolean isFullVersion() {
        return getPurchasePackages().hasCompletePackage();
    }
}
