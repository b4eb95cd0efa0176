/*
 * Extends the Google Maps MapView to report pans and zoom changes to one OnPanAndZoomListener, to
 * zoom in on a double tap, and to defer a centering request until the view has a size. Zoom
 * changes are found by comparing the current zoom level with oldZoomLevel after every draw and on
 * each touch release; a pan is reported on release only when the zoom did not change and the
 * center moved away from oldCenterGeoPoint. oldZoomLevel starts at -1, so the first check reports
 * a zoom.
 */
package de.prinorel.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class ExtendedMapView extends MapView {

  public interface OnPanAndZoomListener {
    public void onPan(GeoPoint center, int latSpanE6, int lonSpanE6);

    public void onZoom(int oldZoomValue, GeoPoint newCenter, int latSpanE6, int lonSpanE6);
  }

  /**
   * Time of the last ACTION_DOWN that did not complete a double tap, reset to -1 after a double
   * tap so a third quick tap starts a new pair instead of zooming again.
   */
  private long lastTouchTime = -1;
  private int oldZoomLevel = -1;

  private GeoPoint scrollToAfterInit;

  private GeoPoint oldCenterGeoPoint;

  private OnPanAndZoomListener zoomListener;

  public ExtendedMapView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExtendedMapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ExtendedMapView(Context context, String apiKey) {
    super(context, apiKey);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);

    if (height > 0) {
      // perform the pending scroll once the view has a size
      if (scrollToAfterInit != null) {
        // The center is shifted north by a quarter of the visible latitude span, so the target
        // point appears below the vertical middle of the map.
        getController().setCenter(new GeoPoint(scrollToAfterInit.getLatitudeE6() + getLatitudeSpan() / 4, scrollToAfterInit.getLongitudeE6()));
        scrollToAfterInit = null;
      }
    }
  }

  public void setOnPanListener(OnPanAndZoomListener PanAndZoomListener) {
    this.zoomListener = PanAndZoomListener;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      long thisTime = System.currentTimeMillis();
      // Two downs less than 250 ms apart count as a double tap and zoom in keeping the tapped
      // pixel fixed; downs at 1000 and 1200 ms differ by 200 and zoom, downs 300 ms apart only
      // record the time.
      if (thisTime - lastTouchTime < 250L) {
        getController().zoomInFixing((int) ev.getX(), (int) ev.getY());
        lastTouchTime = -1;
      } else {
        lastTouchTime = thisTime;
      }
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_UP) {
      boolean zoomChanged = checkForZoom();

      if (!zoomChanged) {
        GeoPoint centerGeoPoint = getMapCenter();
        // A null oldCenterGeoPoint makes the first release count as a pan.
        if (oldCenterGeoPoint == null || oldCenterGeoPoint.getLatitudeE6() != centerGeoPoint.getLatitudeE6() || oldCenterGeoPoint.getLongitudeE6() != centerGeoPoint.getLongitudeE6()) {
          if (zoomListener != null) {
            int latSpanE6 = getLatitudeSpan();
            int lonSpanE6 = getLongitudeSpan();

            zoomListener.onPan(centerGeoPoint, latSpanE6, lonSpanE6);
          }
        }
        oldCenterGeoPoint = centerGeoPoint;
      }
    }
    return super.onTouchEvent(ev);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    checkForZoom();
  }

  private boolean checkForZoom() {
    boolean zoomChanged = false;

    if (getZoomLevel() != oldZoomLevel) {
      if (zoomListener != null) {
        int latSpanE6 = getLatitudeSpan();
        int lonSpanE6 = getLongitudeSpan();

        // The first argument is the zoom level after the change.
        zoomListener.onZoom(getZoomLevel(), getMapCenter(), latSpanE6, lonSpanE6);
      }
      oldZoomLevel = getZoomLevel();
      // Recording the center here keeps the next release from reporting the re-centering caused by
      // the zoom as a pan.
      oldCenterGeoPoint = getMapCenter();
      zoomChanged = true;
    }
    return zoomChanged;
  }

  public void scrollToAfterInit(GeoPoint geoPoint, View detailUI) {
    scrollToAfterInit = geoPoint;
  }

  public GeoPoint calculateCenter(GeoPoint geoPoint, View coveringView) {
    if (coveringView != null && coveringView.getVisibility() == View.VISIBLE) {
      int mapHeight = getHeight();
      int detailHeight = coveringView.getHeight();
      int centerLat = geoPoint.getLatitudeE6();
      int latSpan = getLatitudeSpan();

      // Scales the latitude span by the share of the map height the covering view takes, with the
      // long cast keeping the product from overflowing int. Example: span 40000, cover 300 px of a
      // 1200 px map gives 10000, so the center moves north by 5000 and the point appears 150 px
      // above the map's middle.
      int detailLatSpan = (int) ((long) latSpan * detailHeight / mapHeight);

      centerLat += detailLatSpan / 2;
      geoPoint = new GeoPoint(centerLat, geoPoint.getLongitudeE6());
    }

    return geoPoint;
  }
}
