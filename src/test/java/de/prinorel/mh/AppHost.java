package de.prinorel.mh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher does, for the start command and the tests. Async
 * tasks run at once on the calling thread, so every screen is filled when idle() returns.
 */
public class AppHost {

	/**
	 * Forgets what an earlier app start in this JVM kept in static fields; each Robolectric test
	 * gets a new application with new files.
	 */
	public static void reset() throws Exception {
		clear(Class.forName("de.prinorel.mh.data.POIDatabaseHelper"), "hasData", "dbImportTargetFile");
		MHApplicationInfo.closePOIDatabase();
		clear(MHApplicationInfo.class, "poiDatabase");
		clear(ApplicationInfo.class, "newsAccess", "purchasePackages");
		clear(MHApplication.class, "downloader");
		clear(Class.forName("de.prinorel.android.billing.BillingService"), "instance");
		clear(Class.forName("de.prinorel.mh.activities.POIListActivity"), "countryAdapter", "federalStateAdapter", "districtAdapter", "currentAdapter");
		clear(Class.forName("de.prinorel.mh.activities.POIMapActivity"), "itemizedCountriesOverlay", "itemizedFederalStateOverlay", "itemizedDistrictOverlay");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void clear(Class<?> type, String... names) throws Exception {
		for (String name : names) {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The manifest's launcher intent. */
	public static Intent launcherIntent() {
		return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
	}

	/**
	 * Starts the activity that the manifest names for the intent and waits for the first-start
	 * import.
	 */
	@SuppressWarnings("unchecked")
	public static <A extends Activity> A start(Intent intent) throws Exception {
		String name = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		A activity = Robolectric.buildActivity((Class<A>) Class.forName(name), intent).setup().get();
		awaitImport();
		return activity;
	}

	/**
	 * Waits for the main screen's import thread to end and runs what it posted, the list's fill
	 * among it (the progress dialog closes before that is posted).
	 */
	public static void awaitImport() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(MobileHistory.class.getName())) {
				thread.join(30000);
			}
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown texts of the view tree, one a line. */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts.toString();
	}
}
