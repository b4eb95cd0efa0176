/*
 * Drives the app in Robolectric through buying the full version in the preferences screen and
 * through what the purchase unlocks: per-POI marks and list filters, link and navigation intents,
 * and data updates. Each test resets static app state through AppHost.reset, points the content
 * client at a StandInContentServer on a free port and sets DownloadHandler.downloadRunning to
 * false. tearDown empties the static purchase list and paid flag of MarketBillingService by
 * reflection, so a purchase does not carry into the next test. buy sets paid, clicks the buy
 * preference and polls, idling the main looper each time, until all three conditions hold.
 */
package de.prinorel.mh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.google.android.maps.MapView;

import de.prinorel.android.billing.BillingService;
import de.prinorel.android.billing.PurchaseObserver;
import de.prinorel.android.billing.PurchaseState;
import de.prinorel.android.billing.ResponseHandler;
import de.prinorel.cdf.client.ContentServerProperties;
import de.prinorel.cdf.server.StandInContentServer;
import de.prinorel.mh.activities.POIListActivity;
import de.prinorel.mh.activities.POIMapActivity;
import de.prinorel.mh.activities.Preferences;
import de.prinorel.mh.data.DownloadHandler;
import de.prinorel.mh.data.ItemizedPOIsOverlay;
import de.prinorel.mh.data.POI;
import de.prinorel.mh.data.PrivateDatabase;
import de.prinorel.mh.data.PurchasePackages;
import de.obvetec.util.DateFormatter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Buying the full version from the store, and its jobs, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FullVersionTest {
	/** The end of the data package's update period, 31.12.2012 23:59:59 GMT. */
	private static final Date EXPIRES = new Date(1356998399000L);
	private static StandInContentServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port, and the whole stubs/contentserver folder is served.
		server = new StandInContentServer(0, new File("stubs/contentserver"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		ContentServerProperties.getInstance().setServerBaseURL("http://localhost:" + server.getPort() + "/");
		// downloadRunning is static, and the update test waits for it to turn false, so every test
		// starts with it false.
		DownloadHandler.downloadRunning = false;
	}

	/** Leaves the store unpaid and without purchases, as it starts. */
	@After
	public void tearDown() throws Exception {
		((List<?>) field("purchases").get(null)).clear();
		field("paid").set(null, false);
	}

	/**
	 * Opens a private static field of MarketBillingService for tearDown and buy.
	 */
	private static Field field(String name) throws Exception {
		Field field = MarketBillingService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static void click(Preferences preferences, String key) {
		Preference preference = preferences.findPreference(key);
		// Calls the click listener directly, then idles the main looper so the work it posted
		// runs.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		AppHost.idle();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 30 seconds, idling the main looper each round so callbacks
		// posted from background threads can run. It fails with "timed out" once the time is up.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			AppHost.idle();
		}
	}

	/** Buys the full version on the preferences screen with the store taking payment. */
	static Preferences buy(Activity from) throws Exception {
		field("paid").set(null, true);
		Preferences preferences = AppHost.start(new Intent(from, Preferences.class));
		click(preferences, "buy_full_version");
		await(() -> ApplicationInfo.isFullVersion() && !MHApplication.getDownloader().isQueued(1)
				&& !preferences.findPreference("buy_full_version").isEnabled());
		return preferences;
	}

	@Test
	public void buyingNeedsPayment() throws Exception {
		MobileHistory main = AppHost.start(AppHost.launcherIntent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.adwhirl_layout).getVisibility());
		Preferences preferences = AppHost.start(new Intent(main, Preferences.class));
		final List<Object> answers = new ArrayList<Object>();
		// The observer records the product id, the D_ID developer payload and each response code.
		// With the store unpaid, the purchase ends as cancelled by the user.
		ResponseHandler.register(new PurchaseObserver(new android.os.Handler()) {
			public void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingService.ResponseCode code) {
				answers.add(request.productId);
				answers.add(request.developerPayload.get("D_ID"));
				answers.add(code);
			}

			public void onPurchaseStateChange(PurchaseState state, String itemId, int quantity, long time, Map extras) {
				answers.add(state);
			}

			public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingService.ResponseCode code) {
				answers.add(code);
			}
		});
		click(preferences, "buy_full_version");
		// Clicking buy starts the store's BUY_PAGE activity.
		assertEquals("com.android.vending.billing.BUY_PAGE", shadowOf(preferences).getNextStartedActivity().getAction());
		click(preferences, "restore_full_version");
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Expected order: product id, the device id as D_ID, RESULT_USER_CANCELED for the
		// purchase, then RESULT_OK for the restore. No purchase state change is recorded.
		assertEquals(List.of("de.prinorel.mobilehistory.complete", MHApplication.assureDeviceId(),
				BillingService.ResponseCode.RESULT_USER_CANCELED, BillingService.ResponseCode.RESULT_OK), answers);
		assertFalse(ApplicationInfo.isFullVersion());
		assertTrue(preferences.findPreference("buy_full_version").isEnabled());

		// After buying, restore is disabled, the complete package is there with content_data, and
		// a new main screen hides adwhirl_layout.
		preferences = buy(main);
		assertFalse(preferences.findPreference("restore_full_version").isEnabled());
		assertTrue(ApplicationInfo.getPurchasePackages().hasCompletePackage());
		File dir = ApplicationInfo.getPurchasePackages().getAvailablePackageDir(PurchasePackages.PACKAGE_COMPLETE);
		assertTrue(new File(dir, "content_data").exists());
		main = AppHost.start(AppHost.launcherIntent());
		assertEquals(View.GONE, main.findViewById(R.id.adwhirl_layout).getVisibility());
	}

	@Test
	public void marksAreStoredPerPOIAndFilterTheList() throws Exception {
		buy(AppHost.start(AppHost.launcherIntent()));
		MobileHistory main = MobileHistoryTest.startAndSelect();
		ListView list = (ListView) main.findViewById(R.id.poi_list);
		// The first POI is marked favorite and visited. The second is then selected and marked
		// visited only, so one POI is a favorite and two are visited.
		int id = ((POI) list.getAdapter().getItem(0)).getId();
		main.findViewById(R.id.poi_b_favorite).performClick();
		main.findViewById(R.id.poi_b_visited).performClick();
		PrivateDatabase database = new PrivateDatabase(main, false);
		assertTrue(database.isFavorite(id) && database.isVisited(id));
		database.close();
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertFalse(((CheckBox) main.findViewById(R.id.poi_b_favorite)).isChecked());
		main.findViewById(R.id.poi_b_visited).performClick();

		POIListActivity screen = AppHost.start(new Intent(main, POIListActivity.class));
		ListView areas = (ListView) screen.findViewById(R.id.main_list);
		int[] filters = { R.id.private_favorites, R.id.private_visited };
		for (int i = 0; i < filters.length; i++) {
			((RadioButton) screen.findViewById(filters[i])).setChecked(true);
			AppHost.idle();
			View germany = areas.getAdapter().getView(1, null, areas);
			// Row 1 of the area list shows "1 place of 84" under the favorites filter and "2
			// places of 84" under the visited filter.
			assertEquals((i + 1) + (i == 0 ? " place" : " places") + " of 84", ((TextView) germany.findViewById(R.id.list_item_info)).getText().toString());
		}
	}

	@Test
	public void linkAndNavigationStartTheirApps() throws Exception {
		buy(AppHost.start(AppHost.launcherIntent()));
		MobileHistory main = MobileHistoryTest.startAndSelect();
		POI poi = (POI) ((ListView) main.findViewById(R.id.poi_list)).getAdapter().getItem(0);
		main.findViewById(R.id.poi_b_link).performClick();
		// The link opens the POI's overview page with its id in the URL.
		assertEquals("http://site-en.example/objectoverview.php?poi=" + poi.getId() + "&type=mobile", shadowOf(main).getNextStartedActivity().getDataString());

		// With checkActivities on, a started intent must resolve to a registered activity, so each
		// round below adds an intent filter for one more scheme.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Maps");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
		String[] schemes = { "geo", "google.navigation" };
		String[] tools = { "NAVIGON", "SYGIC" };
		int[] errors = { R.string.error_navigon_not_found, R.string.error_sygic_not_found };
		// Each round sets a navigation tool and clicks navigation. The test expects an intent with
		// the scheme just registered, that tool's not-found toast, and a toast count of 2, then 1.
		for (int i = 0; i < tools.length; i++) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme(schemes[i]);
			shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, filter);
			MobileHistoryTest.pref(Preferences.NAVIGATION_TOOL, tools[i]);
			ShadowToast.reset();
			main.findViewById(R.id.poi_b_navigation).performClick();
			assertEquals(schemes[i], shadowOf(main).getNextStartedActivity().getData().getScheme());
			assertTrue(ShadowToast.showedToast(main.getString(errors[i])));
			assertEquals(2 - i, ShadowToast.shownToastCount());
		}
	}

	/** The federal state's POI count and average latitude, or null if it is not stored. */
	private static int[] federalState(String name) {
		// Searches the stored federal states by name.
		for (POI.FederalState state : MHApplicationInfo.getPOIDatabase().selectAllFederalStates()) {
			if (state.getName().equals(name)) {
				return new int[] { state.getPoiCount(), state.getAveragePoint().getLatitudeE6() };
			}
		}
		return null;
	}

	/** The number of federal states on the map. */
	private static int mapAreas(POIMapActivity map) {
		MapView view = (MapView) map.findViewById(R.id.mapview);
		// Sets zoom 7 and draws once so the overlays are built, then counts the items of the last
		// overlay.
		view.getController().setZoom(7);
		view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		List<com.google.android.maps.Overlay> overlays = view.getOverlays();
		return ((ItemizedPOIsOverlay) overlays.get(overlays.size() - 1)).size();
	}

	static AlertDialog dialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		return dialog;
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void updateLoadsTheChangedPOIs() throws Exception {
		// A fixed manual location is set. The map shows 6 areas before the update and 7 after it.
		MobileHistoryTest.flag(Preferences.USE_MANUAL_LOCATION, true);
		MobileHistoryTest.pref(Preferences.MANUAL_LOCATION, "N53°16'29 E12°48'58");
		MobileHistory main = AppHost.start(AppHost.launcherIntent());
		assertEquals(6, mapAreas(AppHost.start(new Intent(main, POIMapActivity.class))));
		AppHost.start(new Intent(main, POIListActivity.class));
		Preferences preferences = buy(main);
		click(preferences, "update_data");
		// First comes the notice that the update period ended at EXPIRES, then the question
		// whether to download 5 items.
		ok(dialog(preferences.getString(R.string.update_expired_message, DateFormatter.format(EXPIRES))));
		AlertDialog ask = dialog(preferences.getString(R.string.alert_start_download_msg, 5));
		// the load waits for the POI database while the test holds its lock
		synchronized (MHApplicationInfo.class) {
			// While the test holds the lock, a second click on update shows the update_running
			// toast.
			ok(ask);
			click(preferences, "update_data");
			assertEquals(preferences.getString(R.string.update_running), ShadowToast.getTextOfLatestToast());
		}
		// Busy-waits until the static flag drops, then idles so the posted results are applied.
		while (DownloadHandler.downloadRunning) {
			Thread.sleep(20);
		}
		AppHost.idle();

		assertEquals(new Date(1331542800000L), Preferences.getLastUpdateTime());
		// After the update, POI 2 is gone, POI 1 has its new label, and the two federal states
		// have new counts and average latitudes.
		assertNull(MHApplicationInfo.getPOIDatabase().selectPOI(2));
		assertEquals("Brandenburg Gate with Quadriga", MHApplicationInfo.getPOIDatabase().selectPOI(1).getLabel());
		assertArrayEquals(new int[] { 35, 52435479 }, federalState("Brandenburg"));
		assertArrayEquals(new int[] { 1, 53274722 }, federalState("Mecklenburg-Western Pomerania"));
		main = AppHost.start(AppHost.launcherIntent());
		assertEquals("Mirow Palace", ((POI) ((ListView) main.findViewById(R.id.poi_list)).getAdapter().getItem(0)).getLabel());
		POIListActivity screen = AppHost.start(new Intent(main, POIListActivity.class));
		ListView areas = (ListView) screen.findViewById(R.id.main_list);
		// The first area row now reads 86 places instead of the 84 seen before the update.
		assertEquals("86 places", ((TextView) areas.getAdapter().getView(1, null, areas).findViewById(R.id.list_item_info)).getText().toString());
		assertEquals(7, mapAreas(AppHost.start(new Intent(main, POIMapActivity.class))));
	}

	@Test
	public void updateOfflineOrWithoutChanges() throws Exception {
		Preferences preferences = buy(AppHost.start(AppHost.launcherIntent()));
		// The last update time is set to now. Offline, clicking update shows the no-connection
		// dialog. With the network restored, the expired notice follows and then the
		// no-update-data message, and no download runs.
		Preferences.setLastUpdateTime(new Date());
		ConnectivityManager connectivity = (ConnectivityManager) preferences.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(preferences, "update_data");
		AlertDialog offline = dialog(preferences.getString(R.string.alert_no_connection_msg));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		ok(offline);
		ok(dialog(preferences.getString(R.string.update_expired_message, DateFormatter.format(EXPIRES))));
		dialog(preferences.getString(R.string.alert_no_update_data_msg));
		assertFalse(DownloadHandler.downloadRunning);
	}
}
