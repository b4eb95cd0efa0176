/*
 * Starts an external navigation or map app toward a POI's position. The chosen app is tried first,
 * with Google navigation as the default when no choice is given. A failed Navigon or Sygic launch
 * falls back to Google navigation, and a failed Google launch falls back to a geo: URI, each
 * failure announced by a toast. The helpers report failure by catching the exception from
 * startActivity and returning false, except startGeoIntent, which does not catch.
 */
package de.prinorel.mh;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import de.prinorel.mh.data.POI;
import de.obvetec.geo.GlobalPosition;

import java.util.List;

public class NavigationStarter {
    private final static String LOG_TAG = "NavigationStarter";

    public static enum APP_CHOICE {
        NAVIGON, SYGIC, GOOGLE_NAVI, GEO
    };

    /**
     * For NAVIGON and SYGIC, up to three apps may be tried in turn: the chosen app, Google
     * navigation, then a geo: map view.
     */
    public static void startNavigationActivity(final Activity act, final POI poiItem, APP_CHOICE appChoice) {
        GlobalPosition position = poiItem.getPosition();
        if(appChoice == null) {
            appChoice = APP_CHOICE.GOOGLE_NAVI;
        }
        switch (appChoice) {
          case NAVIGON:
            if (!startNavigonIntent(act, position)) {
                Toast.makeText(act, R.string.error_navigon_not_found, Toast.LENGTH_LONG).show();
                if(!startGoogleNavigation(act, position)) {
                    Toast.makeText(act, R.string.error_google_navi_not_found, Toast.LENGTH_LONG).show();
                    startGeoIntent(act, position);
                    break;
                }
            }
            break;

          case SYGIC:
            if (!startSygicIntent(act, position)) {
                Toast.makeText(act, R.string.error_sygic_not_found, Toast.LENGTH_LONG).show();
                if(!startGoogleNavigation(act, position)) {
                    Toast.makeText(act, R.string.error_google_navi_not_found, Toast.LENGTH_LONG).show();
                    startGeoIntent(act, position);
                    break;
                }
            }
            break;

          case GOOGLE_NAVI:
            if (!startGoogleNavigation(act, position)) {
                Toast.makeText(act, R.string.error_google_navi_not_found, Toast.LENGTH_LONG).show();
                startGeoIntent(act, position);
            }
            break;
            
          case GEO:
            startGeoIntent(act, position);
            break;
        }
    }

    /**
     * Failure is detected only as an exception from building the URI or from startActivity, such
     * as when no app handles google.navigation.
     */
    private static boolean startGoogleNavigation(final Activity act, final GlobalPosition position) {
        boolean success = true;
        try {
            String posString = position.toString(GlobalPosition.Format.DECIMAL_GOOGLE);
            String googleNaviUri = "google.navigation:q=" + posString;
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleNaviUri));
            act.startActivity(intent);
        } catch (Exception e) {
            success = false;
            Log.w(LOG_TAG, e.getMessage());
        }
        return success;
    }

    private static boolean startNavigonIntent(final Activity act, final GlobalPosition position) {
        boolean success = true;
        try {
            Intent intent = new Intent("android.intent.action.navigon.START_PUBLIC");
            // The coordinates are narrowed to float and sent as the "latitude" and "longitude"
            // extras of the Navigon start action.
            intent.putExtra("latitude", new Float(position.getLatitude()));
            intent.putExtra("longitude", new Float(position.getLongitude()));
            act.startActivity(intent);
        } catch (Exception e) {
            success = false;
            Log.w(LOG_TAG, e.getMessage());
        }
        return success;
    }

    private static boolean startSygicIntent(final Activity act, final GlobalPosition position) {
        boolean success = true;
        String uri = "http://com.sygic.aura/type=drive?lon=" + position.getLongitude() + "?lat=" + position.getLatitude();
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // The explicit component makes startActivity throw when that Sygic activity is not
            // installed, which triggers the fallback below.
            intent.setClassName("com.sygic.aura","com.sygic.aura.SygicAuraActivity");
            act.startActivity(intent);
        } catch (Exception e1) {
            success = false;
            Log.w(LOG_TAG, e1.getMessage());
            // fall back to any installed activity of a sygic package handling the uri
            try {
                PackageManager currentPM = act.getPackageManager();
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Only activities that match the same view URI by default are considered, and the
                // first one whose package name contains "sygic" leads to launching the implicit
                // intent.
                List<ResolveInfo> resolveInfos = currentPM.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resolveInfos) {
                    String pName = resolveInfo.activityInfo.applicationInfo.packageName;
                    if (pName.contains("sygic")) {
                        act.startActivity(intent);
                        // Remains false when no matching package exists, so the caller falls back
                        // to Google navigation.
                        success = true;
                        break;
                    }
                }
            } catch (Exception e2) {
                success = false;
                Log.w(LOG_TAG, e2.getMessage(), e2);
            }
        }
        return success;
    }

    /**
     * The same coordinates appear in the geo: URI and its query, and they are also sent as double
     * extras; an exception from startActivity propagates to the caller.
     */
    private static void startGeoIntent(final Activity act, final GlobalPosition position) {
        String posString = position.toString(GlobalPosition.Format.DECIMAL_GOOGLE);
        String googleMapsUri = "geo:" + posString + "?q=" + posString;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUri));
        intent.putExtra("latitude", position.getLatitude());
        intent.putExtra("longitude", position.getLongitude());
        act.startActivity(intent);
    }
}
