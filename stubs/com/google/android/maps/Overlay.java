// Stand-in for the Google Maps add-on's com.google.android.maps.Overlay (served nowhere): a layer
// that the map view draws and hands taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True when the tap was handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
