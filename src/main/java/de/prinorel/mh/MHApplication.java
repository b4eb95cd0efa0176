package de.prinorel.mh;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import de.prinorel.android.MessageService;
import de.prinorel.cdf.client.ContentServerProperties;
import de.prinorel.cdf.client.PackageDownloader;
import de.prinorel.mh.activities.Preferences;
import de.obvetec.geo.GlobalPosition;

import java.util.Locale;
import java.util.UUID;

/**
 * The application. On create it makes the process-wide parts ready: the context for messages, the
 * location listener and the content server settings.
 */
public class MHApplication extends Application {
    /** Id of the news notification. */
    public static final int NEWS_ID = 1;
    private static final int UPDATE_ID = 2;

    private static final String DEVICE_ID = "device_id";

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
     * The one package downloader, over the internal packages directory.
     */
    public static synchronized PackageDownloader getDownloader() {
        if (downloader == null) {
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
