/*
 * Holds the state an area list filters by: the selected parent's id and label, and an optional set
 * of POI ids that limits counts.
 */
package de.prinorel.mh.data;

import android.content.Context;

import de.prinorel.android.ChangeableArrayAdapter;
import de.obvetec.util.IntSet;

public abstract class ChildListAdapter<T> extends ChangeableArrayAdapter<T> {
    /**
     * Null means no parent is selected, so child lists show every item.
     */
    protected Integer parentId;
    private String parentLabel;
    private IntSet poiFilter;

    public ChildListAdapter(final Context context, final int resource) {
        super(context, resource);
    }

    public void setParent(final Integer parentId, final String parentLabel) {
        this.parentId = parentId;
        this.parentLabel = parentLabel;
        // Changing the parent refreshes the list at once, while setPOIFilter only stores the set
        // and takes effect on the next refresh.
        triggerRefresh();
    }

    public String getParentLabel() {
        return this.parentLabel;
    }

    public void setPOIFilter(final IntSet poiFilter) {
        this.poiFilter = poiFilter;
    }

    public IntSet getPoiFilter() {
        return this.poiFilter;
    }

}
