/*
 * Shared options menu for the app's activities. Subclasses inherit onCreateOptionsMenu and
 * onOptionsItemSelected, which hand off to public static helpers that other activities can also
 * call directly. Menu creation inflates one menu resource and disables the entry whose id the
 * subclass reports as its own, so the current screen can't be picked again from its menu. Item
 * selection maps each known id to a target activity; where FLAG_ACTIVITY_CLEAR_TOP is set, an
 * existing instance in the back stack is brought forward and the activities above it are finished.
 */
package de.prinorel.mh.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import de.prinorel.mh.MHApplicationInfo;
import de.prinorel.mh.R;
import de.prinorel.mh.data.POI;

public abstract class MenuActivity extends Activity {

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    return handleCreateMenu(menu, this);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    return handleItemSelected(item, this);
  }

  /**
   * Bridges the instance overrides to the public overload by taking the inflater and the own item
   * id from the activity.
   */
  private static boolean handleCreateMenu(final Menu menu, final MenuActivity activity) {
    final MenuInflater inflater = activity.getMenuInflater();
    final Integer ownMenuItemId = activity.getOwnMenuItemId();
    return handleCreateMenu(menu, inflater, ownMenuItemId);
  }

  /**
   * Public so that an activity not extending this class can build the same menu with its own
   * inflater. A null ownMenuItemId leaves every item enabled. It always returns true, so the menu
   * is shown.
   */
  public static boolean handleCreateMenu(final Menu menu, final MenuInflater inflater,
      final Integer ownMenuItemId) {
    inflater.inflate(R.menu.main_menu, menu);
    // disable own menu item
    if (ownMenuItemId != null) {
      // Every top-level item is checked, so each item with a matching id is disabled, not just the
      // first.
      for (int i = menu.size(); i > 0; i--) {
        final MenuItem item = menu.getItem(i - 1);
        final int itemId = item.getItemId();
        // Unboxes the Integer, so ids are compared by value rather than by reference.
        if (ownMenuItemId.intValue() == itemId) {
          item.setEnabled(false);
        }
      }
    }
    return true;
  }

  /**
   * Ids not handled here return false, so the system's own handling goes on; the activities call
   * this from their onOptionsItemSelected.
   */
  public static boolean handleItemSelected(final MenuItem item, final Activity activity) {
    // Starts as true; only the default case clears it.
    boolean handled = true;
    // Only home and news build an intent here for the shared CLEAR_TOP start below. List, map and
    // preferences start themselves through their helpers.
    Intent menuIntent = null;
    switch (item.getItemId()) {
      case R.id.mi_home:
        final Class<?> mainActivityClass = MHApplicationInfo.getMainActivityClass();
        menuIntent = new Intent(activity, mainActivityClass);
        break;
      case R.id.mi_list:
        startListActivity(activity);
        break;
      case R.id.mi_map:
        // Null opens the map with no POI chosen.
        startMapActivity(activity, null);
        break;
      case R.id.mi_news:
        menuIntent = new Intent(activity, NewsActivity.class);
        break;
      case R.id.mi_config:
        startPreferences(activity);
        break;
      default:
        handled = false;
        break;
    }
    if (menuIntent != null) {
      menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(menuIntent);
    }
    return handled;
  }

  /**
   * Unlike list and map, this is started without FLAG_ACTIVITY_CLEAR_TOP.
   */
  public static void startPreferences(final Activity activity) {
    final Intent menuIntent = new Intent(activity, Preferences.class);
    activity.startActivity(menuIntent);
  }

  public static void startListActivity(final Activity activity) {
    final Intent menuIntent = new Intent(activity, POIListActivity.class);
    menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(menuIntent);
  }

  /**
   * A null poiItem opens the map with no item chosen. Otherwise the item is passed under the extra
   * key POIMapActivity.DATA_MAP_ITEM.
   */
  public static void startMapActivity(final Activity activity, final POI poiItem) {
    try {
      final Intent menuIntent = new Intent(activity, POIMapActivity.class);
      menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (poiItem != null) {
        menuIntent.putExtra(POIMapActivity.DATA_MAP_ITEM, poiItem);
      }
      activity.startActivity(menuIntent);
    } catch (final Exception e) {
      // in case the map is not available on the device -> popup with error message
      Toast.makeText(activity, R.string.error_map_not_found, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Subclasses return the menu item id of their own screen, or null to keep all items enabled.
   */
  protected abstract Integer getOwnMenuItemId();

}
