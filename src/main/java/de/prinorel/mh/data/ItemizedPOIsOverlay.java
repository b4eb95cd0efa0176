/*
 * Shows POI markers on a map and a single info balloon for the selected item. Items are kept in a
 * list that ItemizedOverlay reads through size and createItem, so after clear and addOverlay calls
 * refresh must run populate. A tap shows the balloon at the item's point and records its POI as
 * currentPOI. A click inside the balloon opens the POI info in POIMapActivity and scrolls the map
 * if the POI would be hidden by the info panel; the close button hides the balloon and clears
 * currentPOI. currentPOI survives clear, so re-adding an item with the same POI id reopens the
 * balloon.
 */
package de.prinorel.mh.data;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.prinorel.android.ExtendedMapView;
import de.prinorel.mh.R;
import de.prinorel.mh.activities.POIMapActivity;
import de.prinorel.mh.view.POIBalloonView;

import java.util.ArrayList;

public class ItemizedPOIsOverlay extends ItemizedOverlay<OverlayItem>
{
    private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

    /**
     * When false, draw skips the shadow pass.
     */
    private boolean drawShadow = true;

    private final POIMapActivity mapActivity;
    private ExtendedMapView mapView;
    private POI currentPOI;
    private POIBalloonView balloonView;
    private int balloonBottomOffset;

    public ItemizedPOIsOverlay(Drawable defaultMarker, POIMapActivity mapActivity, ExtendedMapView mapView)
    {
        // boundCenterBottom puts the bottom centre of the marker drawable on the item's point.
        super(boundCenterBottom(defaultMarker));
        this.mapActivity = mapActivity;
        this.mapView = mapView;
    }

    public void setDrawShadow(boolean drawShadow)
    {
        this.drawShadow = drawShadow;
    }

    public int size()
    {
        return overlays.size();
    }

    protected OverlayItem createItem(int i)
    {
        return overlays.get(i);
    }

    /**
     * Empties only the item list; currentPOI and the balloon stay as they are, and refresh is
     * needed before the map sees the change.
     */
    public void clear()
    {
        overlays.clear();
    }

    public void addOverlay(OverlayItem overlay)
    {
        overlays.add(overlay);
        // Matching is by POI id, not object identity, so after the items are rebuilt the balloon
        // reopens on the new item for the same POI.
        if (currentPOI != null && overlay instanceof POIOverlayItem &&
            ((POIOverlayItem)overlay).getPoi().getId() == currentPOI.getId())
            createAndDisplayBalloonOverlay(overlay);
    }

    public void refresh()
    {
        // populate makes the superclass read the items again through size and createItem; without
        // it, added or cleared items are not drawn.
        populate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        // ItemizedOverlay draws each frame twice, first with shadow true and then false; with
        // drawShadow off only the second pass runs.
        if (drawShadow || !shadow)
            super.draw(canvas, mapView, shadow);
    }

    /**
     * Every tapped item gets the balloon. The info panel is updated only if it is already shown
     * and the item is a POIOverlayItem. Returning true marks the tap as handled.
     */
    protected boolean onTap(int i)
    {
        final OverlayItem item = overlays.get(i);

        createAndDisplayBalloonOverlay(item);

        if (item instanceof POIOverlayItem)
        {
            if (mapActivity.hasPOIInfo())
                mapActivity.updatePOIInfo(((POIOverlayItem)item).getPoi());

            currentPOI = ((POIOverlayItem)item).getPoi();
        }
        else
            currentPOI = null;

        return true;
    }

    public void setCurrentPOI(POI currentPOI)
    {
        this.currentPOI = currentPOI;
    }

    public POI getCurrentPOI()
    {
        return currentPOI;
    }

    public void hideBalloon()
    {
        if (balloonView != null)
            balloonView.setVisibility(View.GONE);
    }

    private void createAndDisplayBalloonOverlay(OverlayItem focussedItem)
    {
        boolean isRecycled;
        // Created once, then reused. The first time it is added to the map view, and later it is
        // only moved via its layout params. The inner click opens the info only while a POI item
        // is focused.
        if (balloonView == null)
        {
            balloonView = createBalloonOverlayView();

            View clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
            clickRegion.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (currentPOI != null)
                    {
                        mapActivity.updatePOIInfo(currentPOI);
                        checkOutOfVisibleRect();
                    }
                }
            });

            View closeButton = balloonView.findViewById(R.id.balloon_close_button);
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    hideBalloon();
                    currentPOI = null;
                    mapActivity.updatePOIInfo(currentPOI);
                }
            });

            isRecycled = false;
        }
        else
            isRecycled = true;

        if (focussedItem != null)
            balloonView.setData(focussedItem);

        GeoPoint point = focussedItem.getPoint();
        MapView.LayoutParams params = new MapView.LayoutParams(
                                    MapView.LayoutParams.WRAP_CONTENT,
                                    MapView.LayoutParams.WRAP_CONTENT,
                                    point,
                                    MapView.LayoutParams.BOTTOM_CENTER);
        // MODE_MAP ties the balloon to the geographic point, so it moves with the map when panned.
        params.mode = MapView.LayoutParams.MODE_MAP;

        balloonView.setVisibility(View.VISIBLE);

        // A recycled balloon is already a child of the map view, so only its position changes;
        // adding it again would fail.
        if (isRecycled)
            balloonView.setLayoutParams(params);
        else
            mapView.addView(balloonView, params);
    }

    private void checkOutOfVisibleRect()
    {
        // Needs a non-null currentPOI; both callers check it first.
        final int poiLat = currentPOI.getPoint().getLatitudeE6();
        View infoContainer = mapActivity.findViewById(R.id.poi_info_container);

        // The latitude span hidden by the info container. For example, a span of 40000 with a 200
        // px container on an 800 px map gives 10000. It is 0 while the container has no height
        // yet, so the check retries every 500 ms while the balloon is not closed.
        final int coveringSpan = mapView.getLatitudeSpan() * infoContainer.getHeight() / mapView.getHeight();
        if (coveringSpan == 0)
            new Handler().postDelayed(new Runnable(){
                        public void run(){if (currentPOI != null) checkOutOfVisibleRect();}}, 500);
        else if (poiLat > mapView.getMapCenter().getLatitudeE6() + mapView.getLatitudeSpan() * 2/5 - coveringSpan)
            mapView.getController().animateTo(mapView.calculateCenter(currentPOI.getPoint(), infoContainer));
    }

    /**
     * The balloon is built once with the offset current at that time, so setBalloonBottomOffset
     * must be called before the first tap to take effect.
     */
    protected POIBalloonView createBalloonOverlayView()
    {
        return new POIBalloonView(mapView.getContext(), getBalloonBottomOffset());
    }

    public void setBalloonBottomOffset(int balloonBottomOffset)
    {
        this.balloonBottomOffset = balloonBottomOffset;
    }

    public int getBalloonBottomOffset()
    {
        return balloonBottomOffset;
    }
}
