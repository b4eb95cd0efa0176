/*
 * Tests the map screen, opened either from the main screen's menu or from the info panel's map
 * button for a selected POI. setUp starts the main screen, and open() starts whatever intent the
 * main screen queued, then keeps the map activity and its view in fields. The helpers draw the map
 * into bitmaps while capturing text, turn geo points into pixels through the current spans, send
 * synthetic touches and read the balloon and panel texts. The last overlay is treated as the data
 * overlay: country, federal-state or district markers depending on the zoom level, and POI markers
 * at zoom 12.
 */
package de.prinorel.mh.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import de.prinorel.android.ExtendedMapView;
import de.prinorel.mh.AppHost;
import de.prinorel.mh.MHApplicationInfo;
import de.prinorel.mh.MobileHistory;
import de.prinorel.mh.R;
import de.prinorel.mh.data.DatabaseUpdater;
import de.prinorel.mh.data.ItemizedPOIsOverlay;
import de.prinorel.mh.data.POI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map screen, opened from the menu and from the info panel's map button. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	/**
	 * Set in setUp for every test.
	 */
	private MobileHistory main;
	/**
	 * This field and view are set only by open() or by a test itself, so a test must set them
	 * before using any helper that reads the map.
	 */
	private POIMapActivity map;
	private ExtendedMapView view;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		main = AppHost.start(AppHost.launcherIntent());
	}

	private void open(MobileHistory from) throws Exception {
		// Takes the start intent the main screen queued last and runs it as the map activity.
		map = AppHost.start(shadowOf(from).getNextStartedActivity());
		view = (ExtendedMapView) map.findViewById(R.id.mapview);
	}

	private void openFromMenu() throws Exception {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.mi_map));
		open(main);
	}

	/** Opens the map with the info panel's map button for the first POI of the nearby list. */
	private POI openForPOI() throws Exception {
		ListView list = (ListView) main.findViewById(R.id.poi_list);
		// Selecting the first row fills the main screen's panel, which the map button then opens
		// on the map.
		list.performItemClick(list.getChildAt(0), 0, 0);
		main.findViewById(R.id.poi_b_map).performClick();
		open(main);
		return (POI) list.getAdapter().getItem(0);
	}

	/**
	 * Draws the map twice (the overlays that a draw's zoom check adds show from the next draw) and
	 * returns the texts of the second.
	 */
	private List<String> draw() {
		final List<String> texts = new ArrayList<String>();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// This canvas records every drawText call instead of drawing text, while all other drawing
		// happens normally.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		// Runs the tasks posted during drawing so that overlays they change are in place before
		// the caller checks them.
		AppHost.idle();
		return texts;
	}

	private Overlay data() {
		// The last overlay is taken as the data overlay; this relies on the map adding it after
		// its other overlays.
		return view.getOverlays().get(view.getOverlays().size() - 1);
	}

	/** The pixel of a point on the map. */
	private int[] pixel(GeoPoint p) {
		GeoPoint c = view.getMapCenter();
		// Maps the offset in millionths of a degree linearly onto the view's span, with latitude
		// subtracted because screen y grows downward. The long cast keeps the product from
		// overflowing an int; for example, 10,000,000 times a 1000 px width is 1e10.
		return new int[] { view.getWidth() / 2 + (int) ((long) (p.getLongitudeE6() - c.getLongitudeE6()) * view.getWidth() / view.getLongitudeSpan()),
				view.getHeight() / 2 - (int) ((long) (p.getLatitudeE6() - c.getLatitudeE6()) * view.getHeight() / view.getLatitudeSpan()) };
	}

	private void touch(int action, float x, float y) {
		// The event's down time is 0, its event time is now and its meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Waits out a double tap (the map takes the system's time) and the panel's 500 ms layout check. */
	private static void pause() throws InterruptedException {
		Thread.sleep(260);
		AppHost.idle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A tap at the pixel. */
	private void tap(int[] p) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(MotionEvent.ACTION_UP, p[0], p[1]);
		pause();
	}

	/** Drags the map by the pixels. */
	private void drag(int dx, int dy) throws InterruptedException {
		int x = view.getWidth() / 2;
		// The drag starts at the horizontal centre, 20 px above the bottom edge.
		int y = view.getHeight() - 20;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// A single move event carries the whole offset before the finger is lifted.
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		pause();
	}

	private void zoom(int level) {
		// Draws after zooming so the data overlay for the new level gets created.
		view.getController().setZoom(level);
		draw();
	}

	/** The texts of the shown balloon, the map's only child views. */
	private String balloon() {
		return AppHost.texts(view);
	}

	private static String balloonOf(POI poi) {
		// The expected balloon text is the label, then the city with the district in parentheses,
		// each ending with a newline.
		return poi.getLabel() + "\n" + poi.getCity().getName() + " (" + poi.getDistrictName() + ")\n";
	}

	private View shownBalloon() {
		// Returns the first visible child, or null when no balloon is shown.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i).getVisibility() == View.VISIBLE) {
				return view.getChildAt(i);
			}
		}
		return null;
	}

	private String panel() {
		return AppHost.texts(map.findViewById(R.id.poi_info_container));
	}

	@Test
	public void menuMapShowsAreasByZoomAndPOIsOfTheView() throws Exception {
		openFromMenu();
		List<String> counts = new ArrayList<String>();
		List<? extends POI.FullAreaData> countries = MHApplicationInfo.getPOIDatabase().selectAllCountries();
		for (POI.FullAreaData country : countries) {
			counts.add(Integer.toString(country.getPoiCount()));
		}
		// The drawn counts must appear in the same order as the countries the database returns.
		assertEquals(counts, draw());
		Overlay countryOverlay = data();
		POI.FullAreaData top = countries.get(countries.size() - 1);
		// Tapping the last country's average point shows its name and place count in the balloon.
		tap(pixel(top.getAveragePoint()));
		assertEquals(top.getName() + "\n" + top.getPoiCount() + " places\n", balloon());

		view.getController().setCenter(countries.get(0).getAveragePoint());
		zoom(7);
		// Zoom 7 shows one marker per federal state, zoom 9 one per district, and zoom 5 returns
		// to the countries.
		assertEquals(MHApplicationInfo.getPOIDatabase().selectAllFederalStates().size(), draw().size());
		zoom(9);
		assertEquals(MHApplicationInfo.getPOIDatabase().selectAllDistricts().size(), draw().size());
		zoom(5);
		// Returning to zoom 5 reuses the same country overlay instance.
		assertSame(countryOverlay, data());
		// After a DatabaseUpdater is opened and closed, the next return to zoom 5 builds a new
		// country overlay.
		DatabaseUpdater updater = new DatabaseUpdater(map);
		updater.open();
		updater.close();
		zoom(7);
		zoom(5);
		assertNotSame(countryOverlay, data());

		zoom(12);
		ItemizedPOIsOverlay pois = (ItemizedPOIsOverlay) data();
		GeoPoint c = view.getMapCenter();
		Rect box = POIMapActivity.createPOIBorderRect(c, view.getLatitudeSpan(), view.getLongitudeSpan());
		// At zoom 12 the overlay holds exactly the POIs inside the box of the current view, and
		// there must be at least one.
		assertEquals(MHApplicationInfo.getPOIDatabase().selectPOIs(box).size(), pois.size());
		assertTrue(pois.size() > 0);
		// A drag of a third of the width keeps the POI overlay, while a second drag of the same
		// size replaces it.
		drag(view.getWidth() / 3, 0);
		assertSame(pois, data());
		drag(view.getWidth() / 3, 0);
		assertNotSame(pois, data());
	}

	@Test
	public void recreatedMapShowsAreaBalloonOnItself() throws Exception {
		ActivityController<POIMapActivity> controller = Robolectric.buildActivity(POIMapActivity.class).setup();
		// Draws once before and once after recreate, so the later tap hits the recreated
		// activity's map.
		for (int i = 0; i < 2; i++) {
			if (i > 0) {
				controller.recreate();
			}
			map = controller.get();
			view = (ExtendedMapView) map.findViewById(R.id.mapview);
			draw();
		}
		List<? extends POI.FullAreaData> countries = MHApplicationInfo.getPOIDatabase().selectAllCountries();
		POI.FullAreaData top = countries.get(countries.size() - 1);
		tap(pixel(top.getAveragePoint()));
		assertEquals(top.getName() + "\n" + top.getPoiCount() + " places\n", balloon());
	}

	@Test
	public void poiMapCentresOnPOIWithItsPanel() throws Exception {
		POI poi = openForPOI();
		// Opening for a POI zooms to 12 and centres the POI horizontally to within 1 px, below the
		// panel and above the bottom of the map.
		assertEquals(12, view.getZoomLevel());
		int[] p = pixel(poi.getPoint());
		assertEquals(view.getWidth() / 2, p[0], 1);
		assertTrue(p[1] > map.findViewById(R.id.poi_info_container).getBottom() && p[1] < view.getHeight());
		assertTrue(panel().startsWith(poi.getLabel() + "\n"));
		draw();
		assertEquals(balloonOf(poi), balloon());
	}

	@Test
	public void markerTapOpensBalloonAndItsPanel() throws Exception {
		openFromMenu();
		ListView list = (ListView) main.findViewById(R.id.poi_list);
		POI poi = (POI) list.getAdapter().getItem(0);
		view.getController().setCenter(poi.getPoint());
		zoom(16);
		int[] p = pixel(poi.getPoint());
		// Taps 4 px above the POI's pixel.
		p[1] -= 4;
		tap(p);
		assertEquals(balloonOf(poi), balloon());
		// A marker tap opens only the balloon, and clicking the balloon's body then fills the
		// panel.
		assertEquals("", panel());
		shownBalloon().findViewById(R.id.balloon_inner_layout).performClick();
		assertTrue(panel().startsWith(poi.getLabel() + "\n"));
		// The close button hides both the balloon and the panel once pause() has run the delayed
		// checks.
		shownBalloon().findViewById(R.id.balloon_close_button).performClick();
		pause();
		assertEquals("", balloon());
		assertEquals("", panel());

		tap(p);
		Overlay pois = data();
		// After a drag that rebuilds the POI overlay, the tapped POI's balloon must still be
		// shown.
		drag(-view.getWidth() * 3 / 5, 0);
		assertNotSame(pois, data());
		assertEquals(balloonOf(poi), balloon());
	}

	@Test
	public void panelMapButtonMovesMapToPOI() throws Exception {
		POI poi = openForPOI();
		draw();
		// Drags the POI away from its place so the map button has to move the map back.
		drag(view.getWidth() / 2, -view.getHeight() / 3);
		map.findViewById(R.id.poi_b_map).performClick();
		int[] p = pixel(poi.getPoint());
		int panelBottom = map.findViewById(R.id.poi_info_container).getBottom();
		assertEquals(view.getWidth() / 2, p[0], 1);
		assertTrue(p[1] > panelBottom && p[1] < view.getHeight());
		// zoomed out, the span times the panel's height passes the int range
		zoom(3);
		map.findViewById(R.id.poi_b_map).performClick();
		p = pixel(poi.getPoint());
		assertEquals(view.getWidth() / 2, p[0], 1);
		assertTrue(p[1] > panelBottom && p[1] < view.getHeight());
	}

	@Test
	public void doubleTapZoomsInAtTheTap() throws Exception {
		openFromMenu();
		draw();
		Overlay countries = data();
		view.getController().setZoom(6);
		GeoPoint germany = MHApplicationInfo.getPOIDatabase().selectAllCountries().get(0).getAveragePoint();
		// Shifts the centre by a quarter span in each direction so the tapped point lies off the
		// centre.
		view.getController().setCenter(new GeoPoint(germany.getLatitudeE6() + view.getLatitudeSpan() / 4, germany.getLongitudeE6() + view.getLongitudeSpan() / 4));
		int[] p = pixel(germany);
		// Two taps sent without a pause count as a double tap, which zooms from 6 to 7 and keeps
		// the tapped point at the same x.
		for (int i = 0; i < 2; i++) {
			touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
			touch(MotionEvent.ACTION_UP, p[0], p[1]);
		}
		assertEquals(7, view.getZoomLevel());
		assertEquals(p[0], pixel(germany)[0], 1);
		assertNotSame(countries, data());
		// At zoom 7 the data overlay holds one item per federal state.
		assertEquals(MHApplicationInfo.getPOIDatabase().selectAllFederalStates().size(), ((ItemizedPOIsOverlay) data()).size());
	}
}
