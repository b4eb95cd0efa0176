// Stand-in for the Google Maps add-on's com.google.android.maps.MyLocationOverlay (served
// nowhere): a layer without location or compass drawing; enabling and disabling do nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}
}
