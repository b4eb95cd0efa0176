/*
 * Reverse-geocodes one position on a background thread, returning the single closest address the
 * platform Geocoder reports, or null when there is none or the lookup throws, in which case a
 * warning is logged.
 */
package de.prinorel.android;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import de.obvetec.geo.GlobalPosition;

import java.util.List;
import java.util.Locale;

public class AsyncGeocoder extends AsyncTask<GlobalPosition, Void, Address>{

  private static final String LOG_TAG = "AsyncGeocoder";

  private final Context context;

  public AsyncGeocoder(Context context) {
    this.context = context;
  }

  @Override
  protected Address doInBackground(GlobalPosition... position) {
    try {
      Geocoder geocoder = new Geocoder(context, Locale.getDefault());
      // Only the first position passed to execute is used, and at most one result is requested.
      List<Address> addressList = geocoder.getFromLocation(position[0].getLatitude(), position[0].getLongitude(), 1);
      if (addressList != null && addressList.size() > 0) {
        return addressList.get(0);
      }
    }
    catch (Throwable e) {
      Log.w(LOG_TAG, e.getMessage());
    }
    return null;
  }
}
