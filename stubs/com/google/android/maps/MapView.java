// Stand-in for the Google Maps add-on's com.google.android.maps.MapView (served nowhere): a plain
// map without tiles. It keeps centre and zoom, computes the spans from its size, draws its
// overlays, places child views at their points, pans on drags and hands taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;
	private float downX;
	private float downY;
	private boolean dragged;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The apiKey is ignored here, whereas the add-on's MapView needs a valid Maps API key to load
	 * its tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	/** Moves and zooms the map. */
	public class MapController {

		public void setCenter(GeoPoint point) {
			center = point;
			requestLayout();
			invalidate();
		}

		/**
		 * The map jumps to the point at once, whereas the add-on's animateTo pans there in an
		 * animation.
		 */
		public void animateTo(GeoPoint point) {
			setCenter(point);
		}

		public int setZoom(int zoom) {
			zoomLevel = Math.max(1, Math.min(21, zoom));
			setCenter(center);
			return zoomLevel;
		}

		/** Zooms in one level, keeping the point under the given pixel in place. */
		public boolean zoomInFixing(int x, int y) {
			GeoPoint fixed = fromPixels(x, y);
			setZoom(zoomLevel + 1);
			Point p = toPixels(fixed);
			setCenter(fromPixels(getWidth() / 2 + p.x - x, getHeight() / 2 + p.y - y));
			return true;
		}
	}

	/** Child view placement: MODE_MAP at a point of the map, MODE_VIEW at a pixel position. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** No zoom controls are drawn. */
	public void setBuiltInZoomControls(boolean on) {
	}

	// pixels per microdegree of longitude; 256 pixels show the whole earth at zoom 0
	private double lngScale() {
		return 256.0 * (1 << zoomLevel) / 360e6;
	}

	// latitude degrees shrink towards the poles as in a Mercator map
	private double latScale() {
		return lngScale() / Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6));
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() / latScale());
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() / lngScale());
	}

	/**
	 * The add-on offers this conversion through getProjection().toPixels(GeoPoint, Point), not on
	 * MapView itself.
	 */
	Point toPixels(GeoPoint p) {
		return new Point((int) Math.round(getWidth() / 2 + (p.getLongitudeE6() - center.getLongitudeE6()) * lngScale()),
				(int) Math.round(getHeight() / 2 - (p.getLatitudeE6() - center.getLatitudeE6()) * latScale()));
	}

	GeoPoint fromPixels(int x, int y) {
		return new GeoPoint((int) (center.getLatitudeE6() - (y - getHeight() / 2) / latScale()),
				(int) (center.getLongitudeE6() + (x - getWidth() / 2) / lngScale()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			Point p = params.mode == LayoutParams.MODE_MAP && params.point != null ? toPixels(params.point) : new Point(params.x, params.y);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			int left = horizontal == Gravity.CENTER_HORIZONTAL ? p.x - width / 2 : horizontal == Gravity.RIGHT ? p.x - width : p.x;
			int top = vertical == Gravity.BOTTOM ? p.y - height : vertical == Gravity.CENTER_VERTICAL ? p.y - height / 2 : p.y;
			child.layout(left, top, left + width, top + height);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 228, 216));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragged = false;
				downX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				dragged |= Math.abs(ev.getX() - downX) + Math.abs(ev.getY() - downY) > 8;
				if (dragged) {
					controller.setCenter(fromPixels((int) (getWidth() / 2 + downX - ev.getX()), (int) (getHeight() / 2 + downY - ev.getY())));
					downX = ev.getX();
					downY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragged) {
					GeoPoint tap = fromPixels((int) ev.getX(), (int) ev.getY());
					for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(tap, this); i--) {
					}
				}
				break;
		}
		return true;
	}
}
