/*
 * Tests the jobs that talk to the content server. A server serving files from stubs/contentserver
 * runs on a local port, and the content base URL is pointed at it before every test. The App
 * subclass captures the application's start-up AsyncTasks instead of running them, so a test can
 * run them only after the URL is set. The tests cover the news and data-update notifications, the
 * news list and its links, the failure shown when nothing listens, and the full-version price on
 * the buy entry for each locale.
 */
package de.prinorel.mh;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.prinorel.cdf.client.ContentHelper;
import de.prinorel.cdf.client.ContentServerProperties;
import de.prinorel.cdf.client.data.News;
import de.prinorel.cdf.server.StandInContentServer;
import de.prinorel.mh.activities.NewsActivity;
import de.prinorel.mh.activities.Preferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's content-server jobs, with the content server stand-in on a free local port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerJobsTest.App.class)
public class ServerJobsTest {
	/**
	 * Started once for the whole class and shared by every test; it is stopped after the last
	 * test.
	 */
	private static StandInContentServer server;

	/** The app as it starts; its start-up checks wait until it is pointed at the stand-in. */
	public static class App extends MHApplication {
		/**
		 * Static so the test can reach the checks that the application created during its own
		 * start-up.
		 */
		static final List<Runnable> startChecks = new ArrayList<Runnable>();

		@Override
		public void onCreate() {
			// Cleared on each onCreate, because Robolectric creates a new application for every
			// test.
			startChecks.clear();
			// The executor only collects the tasks. It must be installed before super.onCreate(),
			// since the start-up checks are submitted there.
			ShadowPausedAsyncTask.overrideExecutor(startChecks::add);
			super.onCreate();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which getPort() then reports.
		server = new StandInContentServer(0, new File("stubs/contentserver"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		// Runs after the reset for every test, so a test that points the URL at another port
		// cannot affect the next test.
		serveAt(server.getPort());
	}

	private static void serveAt(int port) {
		ContentServerProperties.getInstance().setServerBaseURL("http://localhost:" + port + "/");
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String target(Notification notification) {
		// Reads the activity class that the notification's pending intent would open.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void startChecksNotifyNewsAndDataUpdate() throws Exception {
		// Marks one news entry as already known. The news screen test shows the server holds three
		// entries, so this leaves two new ones.
		Map<String, Object> oldNews = Collections.singletonMap(News.TITLE, (Object) "MobileHistory erschienen");
		File packages = AppHost.context().getDir("packages", 0);
		ContentHelper.writeDataFile(Collections.singletonList(oldNews), new File(packages, "news_list"), null);
		// Runs the start-up checks that were held back, now against the local server, and the idle
		// lets their results be delivered.
		for (Runnable check : App.startChecks) {
			check.run();
		}
		AppHost.idle();

		Notification news = notifications().getNotification(MHApplication.NEWS_ID);
		assertEquals(NewsActivity.class.getName(), target(news));
		assertEquals("2 new messages", shadowOf(news).getContentTitle());
		assertEquals("Datenaktualisierung März 2012", shadowOf(news).getContentText());
		assertEquals(2, notifications().size());
		Notification update = notifications().getAllNotifications().get(1);
		assertEquals(Preferences.class.getName(), target(update));
		// The data-update notification's time must match the update time saved as last notified.
		assertEquals(update.when, Preferences.getLastNotifiedUpdateTime().getTime());

		AppHost.start(new Intent(AppHost.context(), NewsActivity.class));
		// Opening the news screen removes the news notification.
		assertNull(notifications().getNotification(MHApplication.NEWS_ID));

		Preferences preferences = AppHost.start(new Intent(AppHost.context(), Preferences.class));
		Preference updateData = preferences.findPreference("update_data");
		// Triggering the update_data preference clears the remaining notification.
		updateData.getOnPreferenceClickListener().onPreferenceClick(updateData);
		assertEquals(0, notifications().size());

		// Notified once: the same server update raises no second notification.
		MHApplication.checkForUpdate();
		AppHost.idle();
		assertEquals(0, notifications().size());
	}

	@Test
	public void newsScreenListsNewestFirstAndOpensLinks() throws Exception {
		NewsActivity activity = AppHost.start(new Intent(AppHost.context(), NewsActivity.class));
		ListView list = (ListView) activity.findViewById(R.id.news_list);
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Datenaktualisierung März 2012", ((TextView) first.findViewById(R.id.news_title)).getText().toString());
		// Rows alternate between the even and odd backgrounds, starting with even at position 0.
		assertEquals(R.drawable.row_item_even, shadowOf(first.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.row_item_odd, shadowOf(second.getBackground()).getCreatedFromResId());

		// Clicking a news row opens its link with ACTION_VIEW.
		list.performItemClick(second, 1, 0);
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.site-de.example/news.php?id=2", link.getDataString());
	}

	@Test
	public void newsScreenOfflineShowsTheFailure() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket again yields a port where nothing listens, so
		// connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		serveAt(closedPort);
		NewsActivity activity = AppHost.start(new Intent(AppHost.context(), NewsActivity.class));
		assertEquals(0, ((ListView) activity.findViewById(R.id.news_list)).getAdapter().getCount());
		// The failure is reported by starting a service whose TOAST_MSG extra carries the
		// exception text.
		Intent toast = shadowOf(ApplicationInfo.getApplication()).getNextStartedService();
		assertTrue(toast.getStringExtra("TOAST_MSG").contains("Connection refused"));
	}

	@Test
	public void buyEntryShowsThePriceForTheLocale() throws Exception {
		// Changes the JVM default locale; the buy entry's price and currency are expected to
		// follow it.
		Locale.setDefault(Locale.GERMANY);
		Preferences preferences = AppHost.start(new Intent(AppHost.context(), Preferences.class));
		assertEquals("Buy the full version (1.59€)", preferences.findPreference("buy_full_version").getTitle());

		Locale.setDefault(Locale.US);
		preferences = AppHost.start(new Intent(AppHost.context(), Preferences.class));
		assertEquals("Buy the full version (1.99$)", preferences.findPreference("buy_full_version").getTitle());
	}
}
