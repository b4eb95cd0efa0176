package de.prinorel.mh.activities;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.prinorel.android.ExtendedMapView;
import de.prinorel.mh.MHApplication;
import de.prinorel.mh.MHApplicationInfo;
import de.prinorel.mh.MobileHistory;
import de.prinorel.mh.MyLocationListener;
import de.prinorel.mh.R;
import de.prinorel.mh.SendActionClickListener;
import de.prinorel.mh.data.AreaAdapter;
import de.prinorel.mh.data.ItemizedPOIsOverlay;
import de.prinorel.mh.data.POI;
import de.prinorel.mh.data.POIOverlayItem;
import de.prinorel.mh.view.POIInfo;

import java.util.List;

public class POIMapActivity extends MapActivity implements ExtendedMapView.OnPanAndZoomListener, MyLocationListener.LocationChangedListener {
	public static final String DATA_MAP_ITEM = "MapItem";
	
	private static final String LOG_TAG = POIMapActivity.class.getSimpleName();
	
	private static final int ZOOM_FEDERAL_STATE = 7;
	private static final int ZOOM_DISTRICT = 9;
	private static final int ZOOM_POI = 12;
	
	private ExtendedMapView mapView;
	private MyLocationOverlay myLocationOverlay;
	
	/** Overlay für alle Länder.
	 * Wird erst erstellt, wenn der Zoomfaktor klein genug ist. 
	 * Wird nicht gelöscht, wenn der Zoomfaktor größer wird, sondern einfach ausgeblendet. */
	private static ItemizedPOIsOverlay itemizedCountriesOverlay;
	/** Overlay für alle Bundesländer */
	private static ItemizedPOIsOverlay itemizedFederalStateOverlay;
	/** Overlay für alle Landkreise */
	private static ItemizedPOIsOverlay itemizedDistrictOverlay;
	/** Overlay für die Orte, die im aktuellen Sichtbereich liegen.
	 * Wird neu gesetzt, wenn der Sichtbereich den bereits geladenen Bereich verlässt */
	private ItemizedPOIsOverlay itemizedPOIOverlay;
	
	private POI poiInfoItem;
	private int currentZoomLevel = -1;
	private int currentZoomMode = -1;
	
	/** Rechteck, das den Bereich markiert, in dem im Moment
	 * alle Orte geladen wurden. Wenn der Bereich verlassen wird
	 * müssen Orte neu geladen werden.
	 */
	private Rect currentPOIBorder = null;
	
	/**
	 * Wird benutzt um das Windrose korrekt drehen zu können 
	 */
	private final SensorEventListener orientationListener = new POIInfo.WindroseOrientationListener(this);

	/**
	 * Bildet aus einem Mittelpunkt und Deltawerten für Lat und Long ein Rechteck:
	 * top ist die nördliche Kante (top > bottom) und left < right
	 */
	public static Rect createPOIBorderRect(GeoPoint center, int latSpan, int longSpan) {
		// Each span is added on both sides, so the rectangle is twice the span in each direction.
		// Example: lat 52000000, latSpan 1000000 → top 53000000, bottom 51000000. Because top >
		// bottom, Rect.height() is negative here.
		Rect currentPOIBorder = new Rect();
		currentPOIBorder.left = center.getLongitudeE6() - longSpan; 
		currentPOIBorder.right = center.getLongitudeE6() + longSpan;
		currentPOIBorder.top = center.getLatitudeE6() + latSpan;
		currentPOIBorder.bottom = center.getLatitudeE6() - latSpan;
		return currentPOIBorder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.map);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		mapView = (ExtendedMapView)findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		// Cached overlays of an earlier map screen are bound to its activity and map view.
		resetCachedOverlays();
		
		// Daten laden und anzeigen

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// When extras are present they must carry a POI under DATA_MAP_ITEM, since its point
			// is used right away.
			poiInfoItem = (POI) extras.getSerializable(DATA_MAP_ITEM);
			
			mapView.scrollToAfterInit(poiInfoItem.getPoint(), findViewById(R.id.poi_info_container));
			// The zoom is only raised to POI level, never lowered.
			if (mapView.getZoomLevel() < ZOOM_POI) {
				mapView.getController().setZoom(ZOOM_POI);
			}
		}
		else {
			poiInfoItem = null;
		}
		
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		MobileHistory.showSendButton(this, new SendActionClickListener.CurrentPOIProvider() {
			
			@Override
			public POI getCurrentPOI() {
				return poiInfoItem;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobileHistory.activateAdView(this);
		myLocationOverlay.enableCompass();
		myLocationOverlay.enableMyLocation();
		MyLocationListener.getLocationListener().register(this);
		
		refreshPOIInfo();
		
		mapView.setOnPanListener(this);
	}
	
	@Override
	protected void onPause() {
		MHApplication.unregisterOrientationListener(orientationListener);
		MyLocationListener.getLocationListener().unregister(this);
		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Releases this activity and its map view held by the cached overlays.
		resetCachedOverlays();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			MenuActivity.startListActivity(this);
		}
		// The search key opens the list and is still passed on to the default handling.
		return super.onKeyUp(keyCode, event);
	}
	
	public void updatePOIInfo(POI item) {
		poiInfoItem = item;
		refreshPOIInfo();
	}
	
	private void refreshPOIInfo() {
		View poiInfoContainer = findViewById(R.id.poi_info_container);
		POIInfo.refreshOrHidePOIInfo(this, poiInfoContainer, poiInfoItem, orientationListener);
	}
	
	private void setOverlayItems(int zoomLevel, Rect poiBorder) {
		// At POI zoom setPOIItems is called on every event; it decides on its own whether a reload
		// is needed.
		if (zoomLevel >= ZOOM_POI) {
			setPOIItems(poiBorder);
			currentZoomMode = ZOOM_POI;
		}
		else {
			// Clearing the border forces a fresh query when zooming back into POI mode.
			currentPOIBorder = null;
			if (zoomLevel < ZOOM_FEDERAL_STATE) {
				// Land-Modus
				if (currentZoomMode != 1) {
					setCountryItems();
					currentZoomMode = 1;
				}
			}
			else if (zoomLevel < ZOOM_DISTRICT) {
				// Bundesland-Modus
				if (currentZoomMode != ZOOM_FEDERAL_STATE) {
					setFederalStateItems();
					currentZoomMode = ZOOM_FEDERAL_STATE;
				}
			}
			else if (zoomLevel < ZOOM_POI) {
				// Landkreis-Modus
				if (currentZoomMode != ZOOM_DISTRICT) {
					setDistrictItems();
					currentZoomMode = ZOOM_DISTRICT;
				}
			}
		}
		currentZoomLevel = zoomLevel;
	}
	
	/**
	 * Entfernt das Overlay nach dem ersten, auf dem die Position angezeigt wird
	 * @param keepBalloonOverlay ein Overlay, dessen Balloon nicht ausgeblendet wird
	 */
	private void clearOverlays(ItemizedPOIsOverlay keepBalloonOverlay) {
		List<Overlay> overlays = mapView.getOverlays();
		if (overlays.size() > 1) {
			// Index 0 holds the MyLocationOverlay added in onCreate, so at most one data overlay
			// sits at index 1 and only that one is replaced. Anything else added to the map must
			// keep this order.
			Overlay overlay = overlays.remove(1);
			// The overlay about to be shown again keeps its balloon; any other removed overlay has
			// its balloon hidden.
			if (overlay instanceof ItemizedPOIsOverlay && overlay != keepBalloonOverlay) {
				((ItemizedPOIsOverlay)overlay).hideBalloon();
			}
		}
	}
	
	/**
	 * Verwirft die zwischengespeicherten Overlays für Länder, Bundesländer und Landkreise,
	 * damit sie beim nächsten Anzeigen neu erzeugt werden.
	 */
	public static void resetCachedOverlays() {
		itemizedCountriesOverlay = null;
		itemizedFederalStateOverlay = null;
		itemizedDistrictOverlay = null;
	}
	
	private void setCountryItems() {
		clearOverlays(itemizedCountriesOverlay);
		List<Overlay> overlays = mapView.getOverlays();
		
		// Cached for this map screen until resetCachedOverlays is called.
		if (itemizedCountriesOverlay == null) {
			List<? extends POI.FullAreaData> allCountries = MHApplicationInfo.getPOIDatabase().selectAllCountries();
			itemizedCountriesOverlay = createItemizedOverlay(allCountries);
		}
		if (itemizedCountriesOverlay != null) {
			overlays.add(itemizedCountriesOverlay);
		}
	}
		
	private void setFederalStateItems() {
		clearOverlays(itemizedFederalStateOverlay);
		List<Overlay> overlays = mapView.getOverlays();
		
		if (itemizedFederalStateOverlay == null) {
			List<? extends POI.FullAreaData> allFederalStates = MHApplicationInfo.getPOIDatabase().selectAllFederalStates();
			itemizedFederalStateOverlay = createItemizedOverlay(allFederalStates);
		}
		if (itemizedFederalStateOverlay != null) {
			overlays.add(itemizedFederalStateOverlay);
		}
	}

	private void setDistrictItems() {
		clearOverlays(itemizedDistrictOverlay);
		List<Overlay> overlays = mapView.getOverlays();
		
		if (itemizedDistrictOverlay == null) {
			List<? extends POI.FullAreaData> allDistricts = MHApplicationInfo.getPOIDatabase().selectAllDistricts();
			itemizedDistrictOverlay = createItemizedOverlay(allDistricts);
		}
		if (itemizedDistrictOverlay != null) {
			overlays.add(itemizedDistrictOverlay);
		}
	}

	/**
	 * Erstellt ein Overlay für die übergebenen Areas und setzt deren Objektanzahl
	 * als Markerbild
	 */
	private ItemizedPOIsOverlay createItemizedOverlay(List<? extends POI.FullAreaData> areaList) {
		ItemizedPOIsOverlay overlay = null;
		
		// An empty list yields null. Callers then add nothing, and the static cache stays null, so
		// the query runs again next time.
		if (areaList.size() > 0) {
			Drawable defaultMarker = getResources().getDrawable(R.drawable.map_poi);
			overlay = new ItemizedPOIsOverlay(defaultMarker, this, mapView);
			overlay.setDrawShadow(false);
			for (POI.FullAreaData area : areaList) {
				String snippet = AreaAdapter.getObjectCountText(area.getPoiCount(), getResources());
				OverlayItem item = new OverlayItem(area.getAveragePoint(), area.getName(), snippet);
				item.setMarker(new AggregateDrawable(area.getPoiCount()));
				overlay.addOverlay(item);
			}
			overlay.refresh();
		}
		return overlay;
	}
	
	private void setPOIItems(Rect poiBorder) {
		if (poiBorder == null) {
			poiBorder = createPOIBorderRect(mapView.getMapCenter(), mapView.getLatitudeSpan(), mapView.getLongitudeSpan());
		}
		// Reload only when the visible box, the inner half of the border, reaches past the loaded
		// border on any side. Top is the northern edge, so a larger top means further north.
		// Example: loaded left -100, visible left -120 → reload.
		Rect visible = createPOIBorderRect(new GeoPoint(poiBorder.centerY(), poiBorder.centerX()), -poiBorder.height() / 4, poiBorder.width() / 4);
		if (currentPOIBorder == null 
				|| currentPOIBorder.left > visible.left 
				|| currentPOIBorder.right < visible.right 
				|| currentPOIBorder.top < visible.top 
				|| currentPOIBorder.bottom > visible.bottom) {
			
			// Alle Orte für den Bildschirmausschnitt erhalten
			List<POI> allPoints = MHApplicationInfo.getPOIDatabase().selectPOIs(poiBorder);

			clearOverlays(null);
			List<Overlay> overlays = mapView.getOverlays();

			// Takes the selection from the previous overlay so it survives the reload. Before the
			// first overlay exists, the POI from the intent is used.
			POI currentPOI = poiInfoItem;
			if (itemizedPOIOverlay != null) {
				currentPOI = itemizedPOIOverlay.getCurrentPOI();
			}

			// With no POIs no overlay is added, but the border is still stored, so panning inside
			// it does not query again.
			if (allPoints.size() > 0) {
				Drawable defaultMarker = getResources().getDrawable(R.drawable.map_poi);
				itemizedPOIOverlay = new ItemizedPOIsOverlay(defaultMarker, this, mapView);
				// Half the marker height, so the balloon sits above the marker.
				itemizedPOIOverlay.setBalloonBottomOffset(defaultMarker.getIntrinsicHeight() / 2);
				itemizedPOIOverlay.setCurrentPOI(currentPOI);
				
				for (POI po : allPoints) {
					GeoPoint point = po.getPoint();
					POIOverlayItem item = new POIOverlayItem(point, po);
					itemizedPOIOverlay.addOverlay(item);
				}
				itemizedPOIOverlay.refresh();
				overlays.add(itemizedPOIOverlay); 
			}
			currentPOIBorder = poiBorder;
		}
	}

	public void onPan(GeoPoint center, int latSpan, int longSpan) {
		Rect poiBorder = createPOIBorderRect(center, latSpan, longSpan);		
		// Before the first onZoom, currentZoomLevel is -1, which falls into the country band.
		setOverlayItems(currentZoomLevel, poiBorder);
	}

	public void onZoom(int zoomLevel, GeoPoint center, int latSpan, int longSpan) {
		Rect poiBorder = createPOIBorderRect(center, latSpan, longSpan);
		setOverlayItems(zoomLevel, poiBorder);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuActivity.handleCreateMenu(menu, getMenuInflater(), R.id.mi_map);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuActivity.handleItemSelected(item, this);
	}

	public void locationChanged(MyLocationListener.LocationInfo locationInfo) {
		// Distance and direction are only updated while a POI is shown.
		if (poiInfoItem != null) {
			POIInfo.updatePOIInfoDistanceAndDirection(this, locationInfo.getPosition(), poiInfoItem.getPosition());
		}
	}

	public void moveTo(POI poi) {
		mapView.getController().animateTo(mapView.calculateCenter(poi.getPoint(), findViewById(R.id.poi_info_container)));
		// center now != mapView.getMapCenter()
		if (currentPOIBorder != null) {
			// The border is built around the POI itself, not the animated center, which is shifted
			// for the info container. It only runs in POI mode, where currentPOIBorder is set.
			Rect poiBorder = createPOIBorderRect(poi.getPoint(), mapView.getLatitudeSpan(), mapView.getLongitudeSpan());
			setOverlayItems(currentZoomLevel, poiBorder);
		}
	}

	public boolean hasPOIInfo() {
		return poiInfoItem != null;
	}

	/**
	 * Gets the background drawable according to the object count. 
	 */
	private static int getBackgroundResourceId(int objectCount) {
		int backgroundResId;
		// Up to 99 uses the small background, 100 to 9999 the middle one, and 10000 or more the
		// big one.
		if (objectCount > 9999) {
			backgroundResId = R.drawable.map_aggregate_big;
		} else if (objectCount > 99) {
			backgroundResId = R.drawable.map_aggregate_middle;
		} else {
			backgroundResId = R.drawable.map_aggregate;
		}
		return backgroundResId;
	}

	/**
	 * draws a background drawable for areas with the object count on top
	 */
	private class AggregateDrawable extends	BitmapDrawable {
			private final int value;

			private AggregateDrawable(int value) {
				super(getResources(), BitmapFactory.decodeResource(getResources(), getBackgroundResourceId(value)));
				this.value = value;
				int width = getIntrinsicWidth();
				int height = getIntrinsicHeight();
				// Centers the bitmap on the geo point. Example: width 40 → left -20, right 20.
				setBounds(-width / 2, - height / 2, width / 2, height / 2);
			}

			@Override
			public void draw(Canvas canvas) {
				super.draw(canvas);
				
				TextPaint paint = new TextPaint();
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				float density = getResources().getDisplayMetrics().density;
				paint.setTextSize(10.5f * density);
				paint.setTextAlign(Paint.Align.CENTER);
				// The baseline is 4dp below the center so the text appears vertically centered.
				// Example: density 1.5 → 15.75px text, baseline at 6px.
				canvas.drawText(Integer.toString(value), 0, 4 * density, paint);
		}
	}
}
