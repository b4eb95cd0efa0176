/*
 * Lists the POIs nearest to a current location, each with its distance in kilometres.
 * triggerRefresh does nothing until setCurrentLocation has supplied a position, and getNewItems
 * then asks findNextPOIs for the number of POIs set in the preferences. findNextPOIs grows a
 * square search box in microdegrees until it holds enough POIs, ranks them by distance in a
 * TreeSet of SortablePOI, and returns the nearest ones.
 */
package de.prinorel.mh.data;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import de.prinorel.android.ChangeableArrayAdapter;
import de.prinorel.mh.MHApplicationInfo;
import de.prinorel.mh.R;
import de.prinorel.mh.activities.Preferences;
import de.obvetec.geo.GlobalPosition;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An array adapter for POIs.
 */
public class NextPOIAdapter extends ChangeableArrayAdapter<POI>
{
    private GlobalPosition currentLocation;

    /**
     * One decimal place; for example, 3.14159 becomes "3.1 km".
     */
    private static final DecimalFormat KM_FORMATTER = new DecimalFormat("0.0");

    public NextPOIAdapter(Context context)
    {
        super(context, R.layout.poi_item);
    }

    public void setCurrentLocation(GlobalPosition currentLocation)
    {
        this.currentLocation = currentLocation;
    }

    /**
     * {@inheritDoc}
     */
    public void triggerRefresh()
    {
        if (currentLocation != null)
            super.triggerRefresh();
    }

    /**
     * {@inheritDoc}
     */
    protected List<POI> getNewItems()
    {
        return findNextPOIs(currentLocation, Preferences.getNextPOICount());
    }

    @Override
    protected void prepareInflatedView(View newView)
    {
        newView.setBackgroundResource(R.drawable.poi_background_selector);
    }

    /**
     * {@inheritDoc}
     */
    protected void setViewContent(int position, View poiView, POI poi)
    {
        TextView nameView = (TextView)poiView.findViewById(R.id.poi_item_name);
        nameView.setText(poi.getLabel());

        TextView cityView = (TextView)poiView.findViewById(R.id.poi_item_location);
        cityView.setText(poi.getCity().getName());

        TextView distanceView = (TextView)poiView.findViewById(R.id.poi_item_distance);
        GlobalPosition poiPosition = poi.getPosition();
        setDistanceText(distanceView, currentLocation, poiPosition);

        poiView.setTag(poi);
    }

    /**
     * Returns the distance, or null when either position is missing; in that case the text is
     * cleared.
     */
    public static Double setDistanceText(TextView distanceView, GlobalPosition currentPosition, GlobalPosition poiPosition)
    {
        Double distance = null;
        if (poiPosition != null && currentPosition != null)
            distance = currentPosition.distance(poiPosition);

        if (distanceView != null)
        {
            if (distance != null)
                distanceView.setText(KM_FORMATTER.format(distance) + " km");
            else
                distanceView.setText(null);
        }

        return distance;
    }

    public static List<POI> findNextPOIs(GlobalPosition position, int count)
    {
        POIDatabase poiDatabase = MHApplicationInfo.getPOIDatabase();
        // Converts degrees to microdegrees, the unit of the search rectangle and of the database
        // query.
        int mapLatitude = (int)(position.getLatitude() * 1e6);
        int mapLongitude = (int) (position.getLongitude() * 1e6);
        int latLonDelta = 100;

        Rect searchRect;
        // Doubles the half-width from 200 (200, 400, 800, ...) until the box holds at least count
        // POIs or covers the whole earth (360 degrees around any centre).
        do
        {
            latLonDelta *= 2;
            searchRect = buildRect(mapLatitude, mapLongitude, latLonDelta);
        } while (poiDatabase.selectPOICount(searchRect) < count && latLonDelta < 360000000);

        // A POI in a corner of the box can be farther away than one just outside an edge. So if a
        // box shrunk by about √2 holds too few POIs, the box is widened by the same factor. For
        // example, a box of half-width 800 that holds enough is kept if a box of half-width 565
        // also holds enough; otherwise it grows to 1132.
        if (poiDatabase.selectPOICount(buildRect(mapLatitude, mapLongitude,
                                                 (int)(latLonDelta / 1.415))) < count)
        {
            latLonDelta *= 1.415;
            searchRect = buildRect(mapLatitude, mapLongitude, latLonDelta);
        }

        List<POI> pois = poiDatabase.selectPOIs(searchRect);
        // The ordering is by distance, with ties broken by POI id, so only entries that compare
        // equal are merged.
        SortedSet<SortablePOI> sortedPois = new TreeSet<SortablePOI>();
        for (POI poi : pois)
        {
            GlobalPosition poiPosition = poi.getPosition();
            sortedPois.add(new SortablePOI(poi, position.distance(poiPosition)));
        }

        List<POI> foundPois = new ArrayList<POI>(count);
        for (SortablePOI sortablePoi : sortedPois)
        {
            foundPois.add(sortablePoi.poi);
            // Stops after count entries; if fewer POIs were found, all of them are returned.
            if (--count == 0)
                break;
        }
        return foundPois;
    }

    private static Rect buildRect(int mapLatitude, int mapLongitude, int latLonDelta)
    {
        // Rect takes left, top, right, bottom; top is the larger latitude, so north is up.
        return new Rect(mapLongitude - latLonDelta, mapLatitude + latLonDelta, mapLongitude + latLonDelta,
                        mapLatitude - latLonDelta);
    }

    private static class SortablePOI implements Comparable<SortablePOI>
    {
        final POI poi;
        final double distance;

        public SortablePOI(POI poi, double distance)
        {
            this.poi = poi;
            this.distance = distance;
        }

        public int compareTo(SortablePOI sortablePOI)
        {
            int compare = Double.compare(this.distance, sortablePOI.distance);
            // TreeSet treats compareTo results of 0 as duplicates, so without the id tie-break two
            // POIs at the same distance would collapse into one entry.
            if (compare == 0)
                compare = this.poi.getId() - sortablePOI.poi.getId();
            return compare;
        }

        public int hashCode()
        {
            return this.poi.hashCode();
        }

        public boolean equals(Object object)
        {
            return (object instanceof SortablePOI &&  this.poi.getId() == ((SortablePOI)object).poi.getId());
        }
    };
}
