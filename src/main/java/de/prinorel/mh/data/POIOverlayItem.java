/*
 * Wraps a POI as a map overlay item; the title and snippet are derived from the POI on each call
 * instead of the nulls given to the superclass.
 */
package de.prinorel.mh.data;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class POIOverlayItem extends OverlayItem {
	private POI poi;
	public POIOverlayItem(GeoPoint point, POI poi) {
		super(point, null, null);
		this.poi = poi;
	}

	@Override
	public String getTitle() {
		return poi.getLabel();
	}
	@Override
	public String getSnippet() {
		// Produces the city name followed by the district name in parentheses.
		return poi.getCity().getName() + " (" + poi.getDistrictName() + ")";
	}
	public POI getPoi() {
		return poi;
	}
	
}
