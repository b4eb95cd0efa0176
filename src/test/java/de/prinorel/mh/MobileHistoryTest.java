/*
 * Tests the main screen in Robolectric by starting it the way the launcher does and then driving
 * it with clicks, simulated GPS fixes and orientation-sensor events. The results are checked
 * through text views, the intents the screen starts, alert dialogs, toasts and the private notes
 * database. Every test begins from AppHost.reset(). Preferences written with pref or flag take
 * effect only for activities started afterwards, which is why several tests finish the screen and
 * start it again after changing a setting. The expected values come from the bundled POI database
 * and from Preferences.DEFAULT_LOCATION.
 */
package de.prinorel.mh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.prinorel.mh.activities.NewsActivity;
import de.prinorel.mh.activities.POIListActivity;
import de.prinorel.mh.activities.POIMapActivity;
import de.prinorel.mh.activities.Preferences;
import de.prinorel.mh.data.POI;
import de.prinorel.mh.data.PrivateDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class MobileHistoryTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from the state AppHost.reset() sets up
		// rather than from whatever the previous test left behind.
		AppHost.reset();
	}

	static void pref(String key, Object value) {
		// Every value is stored as a string through String.valueOf, so a count of 12 is saved as
		// "12". commit() writes synchronously, so an activity started on the next line already
		// reads the new value.
		PreferenceManager.getDefaultSharedPreferences(AppHost.context()).edit().putString(key, String.valueOf(value)).commit();
	}

	static void flag(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(AppHost.context()).edit().putBoolean(key, value).commit();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Starts the app and taps the first row of the nearby list. */
	static MobileHistory startAndSelect() throws Exception {
		MobileHistory activity = AppHost.start(AppHost.launcherIntent());
		ListView list = (ListView) activity.findViewById(R.id.poi_list);
		// Clicks row view 0 at position 0 with id 0. This needs the list to have laid out at least
		// one child, because getChildAt(0) returns null on an empty list.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return activity;
	}

	static Class<?> nextStarted(android.app.Activity activity) throws Exception {
		// Each call takes the next queued start intent, so repeated calls in a loop check
		// successive starts. If nothing was started, the call fails with a NullPointerException.
		return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	static void gpsFix(long age, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.52);
		location.setLongitude(13.40);
		location.setAccuracy(accuracy);
		// The fix time is set to now minus age, so an age of 125000 ms shows as "2:05 min" (125 s
		// is 2 min 5 s).
		location.setTime(System.currentTimeMillis() - age);
		shadowOf((LocationManager) AppHost.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs the posted location callbacks so the screen has handled the fix before the caller
		// asserts anything.
		AppHost.idle();
	}

	@Test
	public void firstStartListsNearestPOIs() throws Exception {
		pref(Preferences.NEXT_POI_COUNT, 12);
		MobileHistory activity = AppHost.start(AppHost.launcherIntent());
		ListView list = (ListView) activity.findViewById(R.id.poi_list);
		assertEquals(12, list.getAdapter().getCount());
		double last = 0;
		for (int i = 0; i < 12; i++) {
			// Distances are measured from Preferences.DEFAULT_LOCATION because no fix has been
			// simulated yet; the loop checks that they never decrease down the list.
			double distance = Preferences.DEFAULT_LOCATION.getPosition().distance(((POI) list.getAdapter().getItem(i)).getPosition());
			assertTrue(distance >= last);
			last = distance;
			View row = list.getAdapter().getView(i, null, list);
			// The row shows the distance with one decimal in the US locale, so for example 3.46
			// becomes "3.5 km".
			assertEquals(String.format(java.util.Locale.US, "%.1f km", distance), ((TextView) row.findViewById(R.id.poi_item_distance)).getText().toString());
		}
		// asked for more POIs than the database holds, the search box stops growing at the whole earth
		android.graphics.Rect earth = new android.graphics.Rect(-180000000, 90000000, 180000000, -90000000);
		// The rectangle spans ±180 by ±90 degrees in millionths of a degree, with the top edge
		// given as the larger value. Asking for 1000 POIs must return exactly the count the
		// database holds inside it.
		assertEquals(MHApplicationInfo.getPOIDatabase().selectPOICount(earth),
				de.prinorel.mh.data.NextPOIAdapter.findNextPOIs(Preferences.DEFAULT_LOCATION.getPosition(), 1000).size());
	}

	@Test
	public void rowFillsInfoPanel() throws Exception {
		// With the UTM position format set, the position field is expected to span two lines
		// (checked further down).
		pref(Preferences.POSITION_FORMAT, "UTM");
		MobileHistory activity = startAndSelect();
		ListView list = (ListView) activity.findViewById(R.id.poi_list);
		POI poi = (POI) list.getAdapter().getItem(0);
		assertEquals(poi.getLabel(), text(activity, R.id.poi_name));
		// Clicking the name switches it to the city name followed by three comma-separated parts
		// in parentheses.
		activity.findViewById(R.id.poi_name).performClick();
		assertTrue(text(activity, R.id.poi_name).matches(poi.getCity().getName() + " \\(.+, .+, .+\\)"));
		assertEquals(2, text(activity, R.id.poi_position).split("\n").length);
		String distance = text(activity, R.id.poi_distance);
		// A fresh fix (age 0, accuracy 10 m) must change the distance text and make the direction
		// arrow visible.
		gpsFix(0, 10);
		assertNotEquals(distance, text(activity, R.id.poi_distance));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.poi_direction).getVisibility());
	}

	@Test
	public void linkOpensPOIOrAsksForUpdate() throws Exception {
		AppHost.start(AppHost.launcherIntent());
		// Takes the POI at index 5 of the whole-earth selection, so the database must hold at
		// least six POIs.
		POI poi = MHApplicationInfo.getPOIDatabase().selectPOIs(new android.graphics.Rect(-180000000, 90000000, 180000000, -90000000)).get(5);
		// A view intent whose URI is the scheme followed by a POI id opens that POI in the info
		// panel.
		MobileHistory linked = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("a2mobilehistory://" + poi.getId())));
		assertEquals(poi.getLabel(), text(linked, R.id.poi_name));

		// An id the database lacks brings up the update dialog; its positive button leads to
		// Preferences.
		MobileHistory unknown = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("a2mobilehistory://999999")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(unknown.getString(R.string.need_update_for_poi), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(Preferences.class, nextStarted(unknown));
	}

	@Test
	public void ownLocationLine() throws Exception {
		MobileHistory activity = AppHost.start(AppHost.launcherIntent());
		// Simulates a fix with an age of 125000 ms and an accuracy of 12 m, which is what produces
		// the "Accuracy 12 m, age 2:05 min" text after the click.
		gpsFix(125000, 12);
		TextView location = (TextView) activity.findViewById(R.id.current_location);
		assertTrue(location.getText().toString().startsWith("Own location: N52.52"));
		location.performClick();
		assertEquals("Accuracy 12 m, age 2:05 min", location.getText().toString());
		// The screen is finished before each restart, so every start picks up the changed flags.
		activity.finish();

		flag(Preferences.SHOW_LOCATION, false);
		activity = AppHost.start(AppHost.launcherIntent());
		assertEquals(View.GONE, activity.findViewById(R.id.current_location_container).getVisibility());

		flag(Preferences.SHOW_LOCATION, true);
		flag(Preferences.USE_MANUAL_LOCATION, true);
		// The manual location is given in degrees, minutes and seconds: 48°08'15 is 48 + 8/60 +
		// 15/3600 = 48.1375, and 11°34'30 is 11 + 34/60 + 30/3600 = 11.575.
		pref(Preferences.MANUAL_LOCATION, "N48°08'15 E11°34'30");
		activity = AppHost.start(AppHost.launcherIntent());
		assertEquals("Own location: N48.137500° E11.575000°", text(activity, R.id.current_location));
		// The application's own position follows the manual location once it is enabled.
		assertEquals(48.1375, MHApplication.getOwnPosition().getLatitude(), 1e-6);
	}

	@Test
	public void importEndingWhilePausedListensFromResume() throws Exception {
		ActivityController<MobileHistory> controller;
		// the import waits for the assets to read the bundled database until the screen is paused
		synchronized (AppHost.context().getAssets()) {
			controller = Robolectric.buildActivity(MobileHistory.class, AppHost.launcherIntent()).setup().pause();
		}
		// Blocks until the import started by setup() has ended, which happens after the screen was
		// already paused.
		AppHost.awaitImport();
		MobileHistory activity = controller.get();
		String shown = text(activity, R.id.current_location);
		// While the screen is paused, a fix must leave the location line unchanged.
		gpsFix(0, 10);
		assertEquals(shown, text(activity, R.id.current_location));
		// Resuming must register for locations again, so the next fix does update the line.
		controller.resume();
		gpsFix(0, 10);
		assertTrue(text(activity, R.id.current_location).startsWith("Own location: N52.52"));
	}

	@Test
	public void sendSharesSelectedPOI() throws Exception {
		MobileHistory activity = AppHost.start(AppHost.launcherIntent());
		// With no POI selected, the send button only shows a toast.
		activity.findViewById(R.id.send_button).performClick();
		assertEquals(activity.getString(R.string.send_select_poi), ShadowToast.getTextOfLatestToast());

		activity = startAndSelect();
		activity.findViewById(R.id.send_button).performClick();
		// The send is wrapped in a chooser, and the actual send intent sits in the chooser's
		// EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		POI poi = (POI) ((ListView) activity.findViewById(R.id.poi_list)).getAdapter().getItem(0);
		// The shared text ends with the POI link, the same form that the link test opens.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("a2mobilehistory://" + poi.getId()));
	}

	@Test
	public void noteIsStoredAndRemoved() throws Exception {
		MobileHistory activity = startAndSelect();
		int id = ((POI) ((ListView) activity.findViewById(R.id.poi_list)).getAdapter().getItem(0)).getId();
		ImageButton note = (ImageButton) activity.findViewById(R.id.poi_b_note);
		// The first pass stores a note and the second pass, with empty text, removes it again.
		for (String text : new String[] { "Closed on Mondays", "" }) {
			note.performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(text);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.idle();
			// Opens a separate PrivateDatabase to read back what the dialog saved, and closes it
			// before the next pass.
			PrivateDatabase database = new PrivateDatabase(activity, false);
			// An empty note must be read back as null, meaning it was removed rather than stored
			// as "".
			assertEquals(text.isEmpty() ? null : text, database.getNotice(id));
			database.close();
			// The note button's drawable switches between the empty and filled images to match the
			// stored state.
			assertEquals(text.isEmpty() ? R.drawable.toggle_empty_note : R.drawable.toggle_filled_note,
					shadowOf(note.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void freeVersionOffersPurchase() throws Exception {
		MobileHistory activity = startAndSelect();
		assertFalse(ApplicationInfo.isFullVersion());
		int[] buttons = { R.id.poi_b_favorite, R.id.poi_b_visited, R.id.poi_b_link, R.id.poi_b_navigation };
		// The favorite and visited buttons share one message, so the two arrays line up index by
		// index.
		int[] messages = { R.string.favorite_need_full_version, R.string.favorite_need_full_version, R.string.info_need_full_version, R.string.navi_need_full_version };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(messages[i]), shadowOf(dialog).getMessage());
			// Each dialog's positive button starts Preferences, and the idle lets that start be
			// queued before it is checked.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.idle();
			assertEquals(Preferences.class, nextStarted(activity));
		}
		// The ad area shows the full-version banner text, and clicking its first child also starts
		// Preferences.
		assertTrue(AppHost.texts(activity.findViewById(R.id.adwhirl_layout)).contains(activity.getString(R.string.ad_full_version_banner)));
		((android.view.ViewGroup) activity.findViewById(R.id.adwhirl_layout)).getChildAt(0).performClick();
		assertEquals(Preferences.class, nextStarted(activity));
	}

	@Test
	public void menuOpensEachScreen() throws Exception {
		MobileHistory activity = AppHost.start(AppHost.launcherIntent());
		RoboMenu menu = new RoboMenu(activity);
		// The home item is disabled on this screen, while every other item must be enabled.
		activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.mi_home).isEnabled());
		int[] items = { R.id.mi_list, R.id.mi_map, R.id.mi_news, R.id.mi_config };
		Class<?>[] screens = { POIListActivity.class, POIMapActivity.class, NewsActivity.class, Preferences.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(menu.findItem(items[i]).isEnabled());
			// Each menu item must start the screen at the same index in screens, so the two arrays
			// must stay in the same order.
			activity.onOptionsItemSelected(menu.findItem(items[i]));
			assertEquals(screens[i], nextStarted(activity));
		}
		// an item of no screen is left to the system's handling
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.poi_list)));
	}

	/** The angle by which the view turns its image when it draws. */
	static float drawnAngle(View view) {
		// A one-element array lets the anonymous Canvas record the angle. The method returns the
		// last angle passed to rotate, or 0 if the view never rotates while drawing.
		final float[] angle = { 0f };
		view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(56, 56, android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public void rotate(float degrees) {
				angle[0] = degrees;
				super.rotate(degrees);
			}
		});
		return angle[0];
	}

	@Test
	public void compassTurnsRoseAndArrow() throws Exception {
		MobileHistory activity = startAndSelect();
		ListView list = (ListView) activity.findViewById(R.id.poi_list);
		// Selects the second row so the direction arrow points at that POI.
		list.performItemClick(list.getChildAt(1), 1, 0);
		// The bearing from the own position to the selected POI is the value the arrow is compared
		// against.
		double direction = MHApplication.getOwnPosition().direction(((POI) list.getAdapter().getItem(1)).getPosition());
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// An orientation event with an azimuth of 90 degrees.
		SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder().setValues(new float[] { 90f, 0f, 0f })
				.setSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ORIENTATION)).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
		assertEquals(90f, ((WindroseImageView) activity.findViewById(R.id.poi_compass)).getOrientation(), 0f);
		// The arrow turns by the bearing minus the azimuth; a bearing of 120 would be drawn as 30.
		assertEquals(direction - 90, drawnAngle(activity.findViewById(R.id.poi_direction)), 1e-3);
		activity.finish();

		// With the compass disabled, sensor events are ignored and the rose keeps an orientation
		// of 0.
		flag(Preferences.USE_COMPASS, false);
		activity = startAndSelect();
		shadowOf(sensors).sendSensorEventToListeners(event);
		assertEquals(0f, ((WindroseImageView) activity.findViewById(R.id.poi_compass)).getOrientation(), 0f);
	}
}
