// Stand-in for the Google Maps add-on's com.google.android.maps.MapActivity (served nowhere): an
// activity that may hold a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
