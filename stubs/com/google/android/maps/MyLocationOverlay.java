// Stand-in for the Google Maps add-on's com.google.android.maps.MyLocationOverlay (served
// nowhere): while enabled, a layer that follows the own location from the location providers and
// the heading from the orientation sensor, and draws a dot at the last fix and a needle to north.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener, SensorEventListener {
	private final MapView mapView;
	private final LocationManager locationManager;
	private final SensorManager sensorManager;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location lastFix;
	private Float azimuth;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Listens to every enabled provider; false when none is enabled. */
	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 1000, 0, this);
			enabled = true;
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		lastFix = null;
		mapView.postInvalidate();
	}

	/** False when the device has no orientation sensor. */
	public boolean enableCompass() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		return sensor != null && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void disableCompass() {
		sensorManager.unregisterListener(this);
		azimuth = null;
		mapView.postInvalidate();
	}

	public void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	public void onSensorChanged(SensorEvent event) {
		azimuth = event.values[0];
		mapView.postInvalidate();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		if (lastFix != null) {
			Point p = mapView.toPixels(new GeoPoint((int) (lastFix.getLatitude() * 1e6), (int) (lastFix.getLongitude() * 1e6)));
			paint.setColor(Color.BLUE);
			canvas.drawCircle(p.x, p.y, 6, paint);
		}
		if (azimuth != null) {
			canvas.save();
			canvas.rotate(-azimuth, 30, 30);
			paint.setColor(Color.RED);
			paint.setStrokeWidth(3);
			canvas.drawLine(30, 30, 30, 8, paint);
			canvas.restore();
		}
	}
}
