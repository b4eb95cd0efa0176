/*
 * Supplies the rows for a list of one district's POIs. `getNewItems` loads the POIs of the parent
 * id set through `setDistrictId`, keeps only ids in the POI filter when one is set, and sorts the
 * result by name. `setViewContent` then shows the label and city name.
 */
package de.prinorel.mh.data;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.prinorel.mh.MHApplicationInfo;
import de.prinorel.mh.R;
import de.obvetec.util.IntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class POIItemAdapter extends ChildListAdapter<POI> {
	
	public POIItemAdapter(Context context) {
		super(context, R.layout.list_item);
	}
	public void setDistrictId(int districtId, String districtName) {
		setParent(districtId, districtName);
	}
	
	@Override
	protected List<POI> getNewItems() {
		List<POI> pois;
		// An unset or non-positive parent id yields null rather than an empty list.
		if(parentId != null && parentId > 0) {
			POIDatabase poiDB = MHApplicationInfo.getPOIDatabase();
			pois = poiDB.selectPOIs(parentId);
			
			IntSet poiFilter = getPoiFilter();
			if(poiFilter != null) {
				// Capacity is sized from the filter's cardinality, because the kept POIs cannot
				// outnumber the filter's ids.
				List<POI> temp = new ArrayList<POI>(poiFilter.cardinality());
				for(POI poi: pois) {
					if(poiFilter.contains(poi.getId())) {
						temp.add(poi);
					}
				}
				pois = temp;
			}
			
			Collections.sort(pois, POI.POI_NAME_COMPARATOR);
		} else {
			 pois = null;
		}
		return pois;
	}
	
	@Override
	protected void setViewContent(int position, View view, POI poi) {
		TextView textView = (TextView) view.findViewById(R.id.list_item_name);
		textView.setText(poi.getLabel());

		textView = (TextView) view.findViewById(R.id.list_item_info);
		textView.setText(poi.getCity().getName());
		
		// Tags the row with its POI so the POI can be read back from the view.
		view.setTag(poi);
	}
}
