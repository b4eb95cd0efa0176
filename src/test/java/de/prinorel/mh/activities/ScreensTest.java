/*
 * Drives the list and preferences screens under Robolectric, opening each with an intent built on
 * the launched main activity. The list test walks three levels down by tapping rows and checks the
 * header trail. It then goes back, searches a place by its label and marks two places as favorites
 * straight in the private database. Finally it filters the top level by favorites. The preferences
 * test stores a navigation tool before opening the screen, then checks summaries, the
 * manual-location check and the update action's alert.
 */
package de.prinorel.mh.activities;

import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.prinorel.mh.AppHost;
import de.prinorel.mh.MobileHistory;
import de.prinorel.mh.R;
import de.prinorel.mh.data.POI;
import de.prinorel.mh.data.PrivateDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list and preferences screens, opened from the started app. The news and map screens are
 * tested in ServerJobsTest and MapScreenTest, buying in FullVersionTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private MobileHistory main;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		// Every test builds its screen intents on this activity, and AppHost.reset() runs before
		// each start.
		main = AppHost.start(AppHost.launcherIntent());
	}

	private static String header(POIListActivity list) {
		return ((TextView) list.findViewById(R.id.list_header_label)).getText().toString();
	}

	/** Taps the row at the index and returns its name. */
	private static String tap(POIListActivity list, int index) {
		ListView listView = (ListView) list.findViewById(R.id.main_list);
		// A null convertView makes the adapter build a fresh row, which is then clicked and read,
		// so the returned name is the entry shown at index before the click moved the list to
		// another level.
		View row = listView.getAdapter().getView(index, null, listView);
		listView.performItemClick(row, index, 0);
		AppHost.idle();
		return ((TextView) row.findViewById(R.id.list_item_name)).getText().toString();
	}

	private static ListAdapter adapter(POIListActivity list) {
		return ((ListView) list.findViewById(R.id.main_list)).getAdapter();
	}

	@Test
	public void listDrillsDownSearchesAndFilters() throws Exception {
		POIListActivity list = AppHost.start(new Intent(main, POIListActivity.class));
		assertEquals("Countries", header(list));
		String country = tap(list, 1);
		assertEquals(country, header(list));
		String state = tap(list, 0);
		String district = tap(list, 0);
		// Each level appends its name to the header, joined by " - ", and at the third level the
		// rows are places.
		assertEquals(country + " - " + state + " - " + district, header(list));
		assertTrue(adapter(list).getItem(0) instanceof POI);
		// Back goes up one level and drops the last name from the header.
		list.onBackPressed();
		assertEquals(country + " - " + state, header(list));
		// Down to the places again, since the search and the favorites below read POI rows.
		tap(list, 0);

		String label = ((POI) adapter(list).getItem(1)).getLabel();
		EditText search = (EditText) list.findViewById(R.id.list_search_text);
		// Searching for the exact label of the second place must leave that place alone in the
		// list.
		search.setText(label);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.idle();
		assertEquals(1, adapter(list).getCount());
		assertEquals(label, ((POI) adapter(list).getItem(0)).getLabel());
		// Clearing the search restores the place list, so items 0 and 1 below are read from the
		// unfiltered places.
		list.findViewById(R.id.list_search_delete).performClick();
		AppHost.idle();

		// The favorites are written into the database directly, not through the list, and the
		// database is closed before the list is used again.
		PrivateDatabase database = new PrivateDatabase(list, true);
		database.setFavorite(((POI) adapter(list).getItem(0)).getId(), true);
		database.setFavorite(((POI) adapter(list).getItem(1)).getId(), true);
		database.close();
		// Three steps back lead from the places through the districts and states to the country
		// list, where the favorites filter is set.
		list.onBackPressed();
		list.onBackPressed();
		list.onBackPressed();
		((RadioButton) list.findViewById(R.id.private_favorites)).setChecked(true);
		AppHost.idle();
		ListView listView = (ListView) list.findViewById(R.id.main_list);
		View row = adapter(list).getView(1, null, listView);
		// The 2 in the info of row 1 counts the two places marked as favorites above.
		assertEquals("2 places of 84", ((TextView) row.findViewById(R.id.list_item_info)).getText().toString());
	}

	@Test
	public void preferences() throws Exception {
		// The tool is stored before the screen opens, so its summary shows the stored value's
		// display name, "Sygic".
		android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString(Preferences.NAVIGATION_TOOL, "SYGIC").commit();

		Preferences preferences = AppHost.start(new Intent(main, Preferences.class));
		assertEquals("30", preferences.findPreference("next_poi_count").getSummary());
		assertEquals("Sygic", preferences.findPreference("navigation_tool").getSummary());

		Preference manual = preferences.findPreference(Preferences.MANUAL_LOCATION);
		// Text that is not a position is vetoed, because the listener returns false, and an alert
		// titled with the invalid-format label appears.
		assertFalse(manual.getOnPreferenceChangeListener().onPreferenceChange(manual, "nowhere"));
		assertEquals(preferences.getString(R.string.alert_invalid_position_format_label), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Degrees, minutes and seconds with hemisphere letters are accepted.
		assertTrue(manual.getOnPreferenceChangeListener().onPreferenceChange(manual, "N52°30'59 E13°22'40"));

		Preference update = preferences.findPreference("update_data");
		// In this launched state, the click answers with an alert whose message is
		// update_need_full_version.
		update.getOnPreferenceClickListener().onPreferenceClick(update);
		assertEquals(preferences.getString(R.string.update_need_full_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
