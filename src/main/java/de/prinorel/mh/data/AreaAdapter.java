/*
 * Lists areas (countries, federal states or districts) as named rows, showing how many POIs each
 * holds. The full area list is loaded once from the POI database, sorted by name and cached until
 * resetData, then narrowed to the current parent's children on each refresh. When a POI filter is
 * set, each row counts only the filtered POIs inside that area and adds the area's total for
 * comparison. Subclasses choose which area level to query and how to get an area's POI ids.
 */
package de.prinorel.mh.data;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import de.prinorel.mh.MHApplicationInfo;
import de.prinorel.mh.R;
import de.obvetec.util.IntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AreaAdapter<D extends POI.FullAreaData> extends ChildListAdapter<D> {
    /**
     * Cached, name-sorted list of every area at this level; null means it must be reloaded from
     * the database.
     */
    private List<D> areaList;

    public AreaAdapter(final Context context) {
        super(context, R.layout.list_item);
    }

    @Override
    protected List<D> getNewItems() {
        // Filters the shared cached list, so without a parent the cached instance itself is
        // returned.
        final List<D> areaList = getAllItems();
        return filterChildItems(areaList);
    }

    private List<D> filterChildItems(List<D> areaList) {
        // With no parent set, every area is kept; otherwise only areas whose parent id equals
        // parentId.
        if (this.parentId != null) {
            final List<D> childList = new ArrayList<D>();
            final int pId = this.parentId.intValue();
            for (final D area : areaList) {
                if (area.getParentId() == pId) {
                    childList.add(area);
                }
            }
            areaList = childList;
        }
        return areaList;
    }

    private List<D> getAllItems() {
        // Loads and sorts only on first use or after resetData, so later refreshes that change
        // only the parent reuse the cached list.
        if (this.areaList == null) {
            final POIDatabase poiDatabase = MHApplicationInfo.getPOIDatabase();
            this.areaList = selectAreaData(poiDatabase);
            Collections.sort(this.areaList, POI.AREA_NAME_COMPARATOR);
        }

        return this.areaList;
    }

    @Override
    protected void setViewContent(int index, final View itemView, final POI.FullAreaData areaData) {
        final TextView nameView = (TextView) itemView.findViewById(R.id.list_item_name);
        nameView.setText(areaData.getName());

        final TextView infoView = (TextView) itemView.findViewById(R.id.list_item_info);

        // With a filter the count is the filtered POIs inside this area; without one it is the
        // stored poi_count of the area.
        final boolean hasFilter = getPoiFilter() != null;

        int poiCount;
        if (hasFilter) {
            final IntSet poiIds = getObjectIds(areaData.getId());
            // The filter is cloned because and() changes the set it is called on; without the
            // clone every row would shrink the shared filter.
            final IntSet filterPOIs = (IntSet) getPoiFilter().clone();
            // Keeps only POIs that are both in the filter and in this area, e.g. filter {1,2,5}
            // and area {2,5,9} leaves {2,5}, a count of 2.
            filterPOIs.and(poiIds);
            poiCount = filterPOIs.cardinality();
        } else {
            poiCount = areaData.getPoiCount();
        }

        String countText = getObjectCountText(poiCount, infoView.getResources());

        if (hasFilter) {
            // Appends the unfiltered total, so a row might read the text for 2 objects followed by
            // the text for "of 9".
            countText += " " + infoView.getResources().getString(R.string.area_info_objects_of, Integer.valueOf(areaData.getPoiCount()));
        }

        infoView.setText(countText);
        // Areas with no matching POIs get a disabled info view and the selector colour for their
        // name, while areas with POIs get black.
        final boolean hasItems = poiCount > 0;
        infoView.setEnabled(hasItems);

        nameView.setTextColor(nameView.getResources().getColor(
                hasItems ? android.R.color.black : R.color.poi_textcolor_selector));

        // The area id is stored as the row tag so code handling the row can find the area without
        // the list index.
        itemView.setTag(Integer.valueOf(areaData.getId()));
    }

    /**
     * Drops the cache so the next refresh reads the areas from the database again.
     */
    public void resetData() {
        this.areaList = null;
    }

    protected abstract List<D> selectAreaData(POIDatabase poiDatabase);

    protected abstract IntSet getObjectIds(int areaId);

    public static String getObjectCountText(final int objectCount, final Resources resources) {
        String text;
        // Only exactly one uses the singular text; zero and larger counts use the plural text with
        // the number.
        if (objectCount == 1) {
            text = resources.getString(R.string.area_balloon_one_object);
        } else {
            text = resources.getString(R.string.area_balloon_n_objects, Integer.valueOf(objectCount));
        }
        return text;
    }

    /**
     * Lists countries and gets their POI ids from the POI database.
     */
    public static class CountryAdapter extends AreaAdapter<POI.Country> {
        public CountryAdapter(final Context context) {
            super(context);
        }

        @Override
        protected List<POI.Country> selectAreaData(final POIDatabase poiDatabase) {
            return poiDatabase.selectAllCountries();
        }

        @Override
        protected IntSet getObjectIds(final int areaId) {
            return MHApplicationInfo.getPOIDatabase().getPOIsOfCountry(areaId);
        }
    }

    /**
     * Lists federal states and gets their POI ids from the POI database.
     */
    public static class FederalStateAdapter extends AreaAdapter<POI.FederalState> {
        public FederalStateAdapter(final Context context) {
            super(context);
        }

        @Override
        protected List<POI.FederalState> selectAreaData(final POIDatabase poiDatabase) {
            return poiDatabase.selectAllFederalStates();
        }

        @Override
        protected IntSet getObjectIds(final int areaId) {
            return MHApplicationInfo.getPOIDatabase().getPOIsOfFederalState(areaId);
        }
    }

    /**
     * Lists districts and gets their POI ids from the POI database.
     */
    public static class DistrictAdapter extends AreaAdapter<POI.District> {
        public DistrictAdapter(final Context context) {
            super(context);
        }

        @Override
        protected List<POI.District> selectAreaData(final POIDatabase poiDatabase) {
            return poiDatabase.selectAllDistricts();
        }

        @Override
        protected IntSet getObjectIds(final int areaId) {
            return MHApplicationInfo.getPOIDatabase().selectPOIsOfDistrict(areaId);
        }
    }
}
