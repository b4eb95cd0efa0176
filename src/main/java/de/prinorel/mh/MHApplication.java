package de.prinorel.mh;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import de.prinorel.android.MessageService;
import de.prinorel.android.NetworkHelper;
import de.prinorel.cdf.client.ContentServerProperties;
import de.prinorel.cdf.client.PackageDownloader;
import de.prinorel.cdf.client.data.PurchasePackage;
import de.prinorel.mh.activities.Preferences;
import de.prinorel.mh.data.NewsAdapter;
import de.prinorel.mh.data.PurchasePackages;
import de.obvetec.geo.GlobalPosition;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The application. On create it makes the process-wide parts ready: the context for messages, the
 * location listener and the content server settings. When online it then checks for news and
 * for a data update.
 */
public class MHApplication extends Application {
    /** Id of the news notification. */
    public static final int NEWS_ID = 1;
    private static final int UPDATE_ID = 2;

    private static final String DEVICE_ID = "device_id";
    private static final String LOG_TAG = "MHApplication";

    private static PackageDownloader downloader;

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationInfo.application = this;
        MessageService.registeredContext(this);
        MyLocationListener.initLocationListener((LocationManager) getSystemService(Context.LOCATION_SERVICE),
                Preferences.getLastProviderLocation());

        ContentServerProperties properties = ContentServerProperties.getInstance();
        properties.setServerBaseURL(getString(R.string.content_server_url));
        properties.setAppId(getString(R.string.content_server_app_id));
        properties.setAppSignature(getString(R.string.content_server_app_signature));
        properties.setLanguageCode(Locale.getDefault().getLanguage());

        if (NetworkHelper.isOnline(this)) {
            NewsAdapter.checkForNews();
            checkForUpdate();
        }
    }

    /**
     * Loads the package list off the UI thread. When the data package's update time on the server
     * lies after the last update and after the last notified time, the update notification is
     * shown and its time stored, so each server update is notified once.
     */
    public static void checkForUpdate() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... voids) {
                PurchasePackages purchasePackages = ApplicationInfo.getPurchasePackages();
                try {
                    purchasePackages.updateAll();
                } catch (IOException ioe) {
                    // Network failures are only logged, and no notification is shown.
                    Log.w(LOG_TAG, ioe);
                    return null;
                }
                PurchasePackage dataPackage = purchasePackages.getPackageData(MHApplicationInfo.getDataPackageName());
                Date updateTime = dataPackage == null ? null : dataPackage.getUpdateTime();
                if (updateTime != null && isAfter(updateTime, Preferences.getLastUpdateTime())
                        && isAfter(updateTime, Preferences.getLastNotifiedUpdateTime())) {
                    showUpdateNotification(updateTime);
                    Preferences.setLastNotifiedUpdateTime(updateTime);
                }
                return null;
            }
        }.execute();
    }

    /** True when time is after the other, or the other is not set. */
    private static boolean isAfter(Date time, Date other) {
        return other == null || time.after(other);
    }

    /**
     * The update notification, opening the preferences where the data is updated; removed by
     * removeUpdateNotification().
     */
    private static void showUpdateNotification(Date updateTime) {
        Context context = ApplicationInfo.getAppContext();
        Notification notification = new Notification(R.drawable.ic_stat_notify_update,
                ApplicationInfo.getResString(R.string.notify_update_ticker), updateTime.getTime());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Preferences.class), 0);
        notification.setLatestEventInfo(context, ApplicationInfo.getResString(R.string.notify_update_title),
                ApplicationInfo.getResString(R.string.notify_update_text), contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(UPDATE_ID, notification);
    }

    /**
     * The stored manual location when Preferences.useManualLocation(), else the listener's
     * current one.
     */
    public static MyLocationListener.LocationInfo getLocation() {
        if (Preferences.useManualLocation()) {
            return Preferences.getManualPosition();
        }
        return MyLocationListener.getLocationListener().getCurrentLocation();
    }

    public static GlobalPosition getOwnPosition() {
        return getLocation().getPosition();
    }

    private static SensorManager getSensorManager() {
        return (SensorManager) ApplicationInfo.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The listener gets the orientation sensor's events, the heading in values[0].
     */
    public static void registerOrientationListener(SensorEventListener listener) {
        SensorManager sensorManager = getSensorManager();
        sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_UI);
    }

    public static void unregisterOrientationListener(SensorEventListener listener) {
        getSensorManager().unregisterListener(listener);
    }

    /**
     * The one package downloader, over the internal packages directory. Its downloads, resumed ones
     * too, go out with the device id.
     */
    public static synchronized PackageDownloader getDownloader() {
        if (downloader == null) {
            assureDeviceId();
            downloader = new PackageDownloader(ApplicationInfo.DIRECTORY_PROVIDER.getInternalPackagesDir());
        }
        return downloader;
    }

    /**
     * Creates the random device id on first use, keeps it in the preferences and hands it to the
     * content server settings.
     */
    public static synchronized String assureDeviceId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext());
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, deviceId).commit();
        }
        ContentServerProperties.getInstance().setDeviceId(deviceId);
        return deviceId;
    }

    public static void removeUpdateNotification() {
        NotificationManager notificationManager = (NotificationManager) ApplicationInfo.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(UPDATE_ID);
    }
}
