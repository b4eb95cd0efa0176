/*
 * Process-wide holder of the device position, which receives GPS and network fixes from
 * LocationManager and forwards each accepted change to registered LocationChangedListeners.
 * initLocationListener must run before getLocationListener or isServiceEnabled are used, since the
 * instance is otherwise null. getBetterLocation decides whether a fix replaces the current one by
 * weighing accuracy against age, and it also merges the system's last known fixes at construction.
 * When the manual-location preference is on, register neither adds listeners nor requests updates,
 * so only the initial location is available.
 */
package de.prinorel.mh;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.prinorel.mh.activities.Preferences;
import de.obvetec.geo.GlobalPosition;

import java.util.ArrayList;
import java.util.List;

public class MyLocationListener implements LocationListener {

    /**
     * Replaced wholesale by each initLocationListener call; listeners and update requests of an
     * earlier instance are not carried over.
     */
    private static MyLocationListener INSTANCE = null;

    public static void initLocationListener(LocationManager locationManager, LocationInfo lastLocation) {
        INSTANCE = new MyLocationListener(locationManager, lastLocation);
    }

    public static MyLocationListener getLocationListener() {
        return INSTANCE;
    }

    public static enum Provider {
        NETWORK, GPS, MANUAL
    }

    /**
     * Provider and position are fixed; time stays 0 and accuracy null when built from the
     * provider/position constructor, unless set afterwards.
     */
    public static class LocationInfo {
        private final GlobalPosition position;
        private final Provider       provider;
        private long                 time;
        private Float                accuracy;

        public LocationInfo(final Provider provider, final GlobalPosition position) {
            this.position = position;
            this.provider = provider;
        }

        public LocationInfo(final Location l) {
            this.position = new GlobalPosition(l.getLatitude(), l.getLongitude());
            // Every provider other than GPS is classed as NETWORK.
            if (LocationManager.GPS_PROVIDER.equals(l.getProvider())) {
                this.provider = Provider.GPS;
            } else {
                this.provider = Provider.NETWORK;
            }
            this.time = l.getTime();
            if (l.hasAccuracy()) {
                this.accuracy = l.getAccuracy();
            }
        }

        public GlobalPosition getPosition() {
            return position;
        }

        public Provider getProvider() {
            return provider;
        }

        public long getTime() {
            return time;
        }

        public Float getAccuracy() {
            return accuracy;
        }

        /**
         * Without a reported accuracy, GPS fixes count as 20 m and all others, MANUAL included, as
         * 500 m.
         */
        public float getDeterminedAccuracy() {
            if (accuracy != null) {
                return accuracy;
            }
            if (provider == Provider.GPS) {
                return 20f;
            }
            return 500f;
        }

        public static LocationInfo createLocationInfo(final Location location) {
            return location == null ? null : new LocationInfo(location);
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setAccuracy(Float accuracy) {
            this.accuracy = accuracy;
        }

    }

    private LocationInfo                  currentLocation        = null;
    private final LocationManager         locationManager;
    private final List<LocationChangedListener> locationChangedListeners = new ArrayList<LocationChangedListener>(2);

    private MyLocationListener(LocationManager lm, LocationInfo lastLocation) {
        this.locationManager = lm;
        LocationInfo lastKnown = findLastKnownLocation();
        // Prefers the better of the stored last location and the system's last known fixes; the
        // default location is used only when both are missing.
        currentLocation = getBetterLocation(lastLocation, lastKnown);
        if (currentLocation == null) {
            currentLocation = Preferences.DEFAULT_LOCATION;
        }
    }

    /**
     * @param last
     *            last known location info or null
     * @param newLocation
     *            new location info or null
     */
    private LocationInfo getBetterLocation(LocationInfo last, LocationInfo newLocation) {
        LocationInfo retval = null;
        if (last == null) {
            retval = newLocation;
        } else if (newLocation == null) {
            retval = last;
        } else {
            // Swaps so that last is always the older fix; the result may therefore be an incoming
            // fix even when its timestamp is older than the current one.
            if (last.getTime() > newLocation.getTime()) {
                LocationInfo tmpLocation = last;
                last = newLocation;
                newLocation = tmpLocation;
            }
            // An older manual location is always replaced by the newer fix, whatever its accuracy.
            if (last.getProvider() == Provider.MANUAL) {
                retval = newLocation;
            } else {
                float accuracyLast = last.getDeterminedAccuracy();
                float accuracyNew = newLocation.getDeterminedAccuracy();
                // new is more exact
                if (accuracyNew <= accuracyLast) {
                    retval = newLocation;
                    // new is less exact than last
                } else {
                    // timeDifference
                    long timeDifferenz = newLocation.getTime() - last.getTime();
                    // compute amount to switch to less exact
                    // 1: even exactness
                    // 2: half as exact
                    float accuracyFactor = accuracyNew / accuracyLast;
                    // change to less exact when (accuracy factor - 1) minutes
                    // were passed
                    if (timeDifferenz > (accuracyFactor - 1) * 60 * 1000) {
                        retval = newLocation;
                    } else {
                        retval = last;
                    }
                }
            }
        }
        return retval;
    }

    public void onLocationChanged(Location loc) {
        LocationInfo betterLocation = getBetterLocation(currentLocation, new LocationInfo(loc));
        // Identity comparison: listeners are called only when getBetterLocation picked the
        // incoming fix.
        if (betterLocation != currentLocation) {
            currentLocation = betterLocation;
            callListeners(currentLocation);
        }
    }

    private void callListeners(LocationInfo loc) {
        for (LocationChangedListener listener : locationChangedListeners) {
            listener.locationChanged(loc);
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public static boolean isServiceEnabled() {
        LocationManager manager = getLocationListener().locationManager;
        // True when either the GPS or the network provider is enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public LocationInfo getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Update requests use no minimum interval and minimum distances of 50 m for GPS and 100 m for
     * network; adding the same listener twice without unregistering makes it receive each change
     * twice.
     */
    public final void register(LocationChangedListener listener) {
        if (!Preferences.useManualLocation()) {
            if (listener != null) {
                locationChangedListeners.add(listener);
            }

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0l, 50.0f, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0l, 100.0f, this);
        }
    }

    private LocationInfo findLastKnownLocation() {
        LocationInfo last = null;

        // fetch last known location information.
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // The GPS and network last known fixes are compared with the same rules as live updates.
        last = getBetterLocation(LocationInfo.createLocationInfo(gps), LocationInfo.createLocationInfo(network));
        return last;
    }

    public final void unregister(LocationChangedListener listener) {
        locationManager.removeUpdates(this);
        if (listener != null) {
            locationChangedListeners.remove(listener);
        }
    }

    public interface LocationChangedListener {
        public void locationChanged(LocationInfo location);
    }
}
