/*
 * Drill-down list of points of interest: a country list leads to federal states, then to
 * districts, then to single POIs, and the back key steps up the same chain. The area adapters are
 * kept in static fields and reused across instances; the static currentAdapter tracks which level
 * is showing. Every level is narrowed by one combined filter, built from the favorites/visited
 * radio choice and the ids the POI database returns for a submitted search. Tapping a POI shows it
 * in an info panel, and the panel's orientation listener is unregistered in onPause.
 */
package de.prinorel.mh.activities;

import android.graphics.PixelFormat;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.prinorel.android.ResizeListeningRelativeLayout;
import de.prinorel.mh.MHApplication;
import de.prinorel.mh.MHApplicationInfo;
import de.prinorel.mh.MobileHistory;
import de.prinorel.mh.R;
import de.prinorel.mh.SendActionClickListener;
import de.prinorel.mh.data.AreaAdapter;
import de.prinorel.mh.data.ChildListAdapter;
import de.prinorel.mh.data.POI;
import de.prinorel.mh.data.POIDatabase;
import de.prinorel.mh.data.POIItemAdapter;
import de.prinorel.mh.data.PrivateDatabase;
import de.prinorel.mh.view.POIInfo;
import de.obvetec.util.IntSet;
import de.obvetec.util.Strings;

public class POIListActivity extends MenuActivity implements
    ResizeListeningRelativeLayout.KeyboardChangedListener {

  /**
   * Cached level adapters, static so they outlive this activity instance. They are created lazily
   * by the getOrCreate methods and reset by resetCachedAdapters.
   */
  private static AreaAdapter.CountryAdapter countryAdapter;
  private static AreaAdapter.FederalStateAdapter federalStateAdapter;
  private static AreaAdapter.DistrictAdapter districtAdapter;

  /**
   * The level on screen. Because it is static, a new instance starts at the level the last
   * instance left.
   */
  private static ChildListAdapter currentAdapter;

  /**
   * Handed to POIInfo on every info panel refresh and unregistered in onPause.
   */
  private final SensorEventListener orientationListener = new POIInfo.WindroseOrientationListener(
      this);
  /**
   * Checked radio button id. Only the favorites and visited ids produce a filter; the initial 0
   * means none.
   */
  private int currentPOIFilterId = 0;
  /**
   * Last non-null search text and the POI id set it matched. Both are null when no search is
   * active.
   */
  private String currentPOISearch = null;
  private IntSet currentPOISearchFilter = null;

  private View dummyFocusView;
  private ListView mainListView;
  private EditText searchText;
  private View infoContainer;

  /**
   * POI shown in the info panel and returned to the send button. Null hides the panel.
   */
  private POI poiInfoItem = null;

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    final Window window = getWindow();
    window.setFormat(PixelFormat.RGBA_8888);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be called before setContentView, as in the news screen.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

    setContentView(R.layout.list);

    final Window window = getWindow();
    window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

    poiInfoItem = null;

    // The provider reads the field on every call, so it reports whichever POI is shown at that
    // moment.
    MobileHistory.showSendButton(this, new SendActionClickListener.CurrentPOIProvider() {

      @Override
      public POI getCurrentPOI() {
        return poiInfoItem;
      }
    });

    infoContainer = findViewById(R.id.poi_info_container);
    POIInfo.refreshOrHidePOIInfo(this, infoContainer, poiInfoItem, orientationListener);

    mainListView = (ListView) findViewById(R.id.main_list);
    final TextView headerLabel = (TextView) findViewById(R.id.list_header_label);
    // Keeps a level left by an earlier instance, but drops its filter, because this instance's
    // filter fields start out empty.
    initWithCountryAdapter(headerLabel);

    mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Any row tap ends search editing before the list changes.
        removeFocusFromSearchField();
        hideKeyboard(searchText);

        // Each area level descends one step. Only the POI level shows the info panel instead. A
        // district tap builds a fresh POIItemAdapter each time rather than using a cached one.
        if (currentAdapter instanceof AreaAdapter.CountryAdapter) {
          changeCurrentAdapter(view, headerLabel, getOrCreateFederalStateAdapter());
          mainListView.setAdapter(currentAdapter);
        } else if (currentAdapter instanceof AreaAdapter.FederalStateAdapter) {
          changeCurrentAdapter(view, headerLabel, getOrCreateDistrictAdapter());
          mainListView.setAdapter(currentAdapter);
        } else if (currentAdapter instanceof AreaAdapter.DistrictAdapter) {
          changeCurrentAdapter(view, headerLabel, new POIItemAdapter(POIListActivity.this));
          mainListView.setAdapter(currentAdapter);
        } else if (currentAdapter instanceof POIItemAdapter) {
          // POI rows carry their POI object as the tag.
          poiInfoItem = (POI) view.getTag();
          POIInfo.refreshOrHidePOIInfo(POIListActivity.this, infoContainer, poiInfoItem,
              orientationListener);
        }
      }

    });

    final RadioGroup filterGroup = (RadioGroup) findViewById(R.id.private_radio_group);
    filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Unchecks the selected row, since the refiltered list may hold a different item at that
        // position.
        mainListView.setItemChecked(mainListView.getCheckedItemPosition(), false);
        currentPOIFilterId = checkedId;
        // Only the level on screen is refiltered here. Other levels get the current filter when
        // they are switched to.
        currentAdapter.setPOIFilter(getCurrentPOIFilter());
        currentAdapter.triggerRefresh();
      }
    });

    dummyFocusView = findViewById(R.id.dummy_for_focus);

    searchText = (EditText) findViewById(R.id.list_search_text);
    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          final String text = POIListActivity.this.searchText.getText().toString();
          handleNewSearchText(v, text);
        }
        // Returns true for every action id, not only for search.
        return true;
      }
    });

    final ImageButton searchDelete = (ImageButton) findViewById(R.id.list_search_delete);
    searchDelete.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Clearing the text also clears the search filter, by passing a null search.
        POIListActivity.this.searchText.setText(null);
        handleNewSearchText(POIListActivity.this.searchText, null);
      }
    });

    searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the search field hides the info panel.
        if (hasFocus) {
          // reset info field
          poiInfoItem = null;
          POIInfo.refreshOrHidePOIInfo(POIListActivity.this, infoContainer, poiInfoItem,
              orientationListener);
        }
      }
    });

    final ResizeListeningRelativeLayout listLayout = (ResizeListeningRelativeLayout) findViewById(R.id.list_layout);
    // Lets a hidden keyboard also take focus off the search field, via onKeyBoardChanged.
    listLayout.setKeyboardListener(this);
  }

  /**
   * The search runs once, when it is submitted. The resulting id set is then merged with the radio
   * filter and applied to the level on screen. A null value after nullIfEmpty removes the search
   * filter.
   */
  private void handleNewSearchText(final TextView view, final String newSearchText) {
    removeFocusFromSearchField();
    hideKeyboard(view);

    currentPOISearch = Strings.nullIfEmpty(newSearchText);
    if (currentPOISearch != null) {
      final POIDatabase poiDatabase = MHApplicationInfo.getPOIDatabase();
      currentPOISearchFilter = poiDatabase.searchPOIs(currentPOISearch);
    } else {
      currentPOISearchFilter = null;
    }

    currentAdapter.setPOIFilter(getCurrentPOIFilter());
    currentAdapter.triggerRefresh();
  }

  private void hideKeyboard(final TextView touchView) {
    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
    imm.hideSoftInputFromWindow(touchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * clearFocus alone can hand focus to the first focusable view, which may be the search field
   * again. Requesting focus on the dummy view parks it elsewhere.
   */
  private void removeFocusFromSearchField() {
    searchText.clearFocus();
    dummyFocusView.requestFocus();
  }

  private void initWithCountryAdapter(final TextView headerLabel) {
    if (currentAdapter == null) {
      currentAdapter = getOrCreateCountryAdapter();
    }

    currentAdapter.setPOIFilter(null);
    headerLabel.setText(currentAdapter.getParentLabel());
    mainListView.setAdapter(currentAdapter);
  }

  /**
   * Null means no filter. If only one of the private set or the search set exists, that set is
   * returned as is. If both exist, a clone of the search set is combined with the private set
   * through and(), so the stored search result is left unchanged for later filter changes.
   */
  IntSet getCurrentPOIFilter() {
    IntSet filter = getCurrentPrivatePOIFilter();

    if (currentPOISearchFilter != null) {
      if (filter == null) {
        filter = currentPOISearchFilter;
      } else {
        final IntSet other = (IntSet) currentPOISearchFilter.clone();
        other.and(filter);
        filter = other;
      }
    }

    return filter;
  }

  /**
   * Only the favorites and visited buttons yield a set. Any other checked id, including the
   * initial 0, gives null.
   */
  private IntSet getCurrentPrivatePOIFilter() {
    IntSet filter = null;
    switch (currentPOIFilterId) {
      case R.id.private_favorites:
        filter = PrivateDatabase.getFavoriteIds(this);
        break;

      case R.id.private_visited:
        filter = PrivateDatabase.getVisitedIds(this);
        break;
    }
    return filter;
  }

  /**
   * Builds the header as a breadcrumb. At the country level it is just the tapped row's label.
   * Below that level it is the current adapter's getParentLabel(), then " - ", then the tapped
   * label. For example, if getParentLabel() returns "A" and the tapped row reads "B", the header
   * becomes "A - B".
   */
  private void changeCurrentAdapter(final View listItem, final TextView headerLabelView,
      final ChildListAdapter newAdapter) {

    final TextView tv = (TextView) listItem.findViewById(R.id.list_item_name);
    final CharSequence label = tv.getText();
    final String parentLabel;
    if (!(currentAdapter instanceof AreaAdapter.CountryAdapter)) {
      parentLabel = currentAdapter.getParentLabel() + " - " + label;
    } else {
      parentLabel = label.toString();
    }

    // The swap must come after the old level's label has been read above.
    currentAdapter = newAdapter;

    currentAdapter.setPOIFilter(getCurrentPOIFilter());
    // At area levels the row tag holds the area id as an Integer, which becomes the new level's
    // parent.
    currentAdapter.setParent((Integer) listItem.getTag(), parentLabel);

    headerLabelView.setText(parentLabel);
  }

  /**
   * Hides the info panel in every case. At the country level, back leaves the activity; otherwise
   * it moves up one level, reapplies the current filter and takes the header from the adapter's
   * getParentLabel(). From the POI level it returns to the cached district adapter.
   */
  @Override
  public void onBackPressed() {
    poiInfoItem = null;
    POIInfo.refreshOrHidePOIInfo(this, infoContainer, poiInfoItem, orientationListener);
    if (currentAdapter instanceof AreaAdapter.CountryAdapter) {
      super.onBackPressed();
    } else {
      if (currentAdapter instanceof AreaAdapter.FederalStateAdapter) {
        currentAdapter = getOrCreateCountryAdapter();
      } else if (currentAdapter instanceof AreaAdapter.DistrictAdapter) {
        currentAdapter = getOrCreateFederalStateAdapter();
      } else {
        currentAdapter = getOrCreateDistrictAdapter();
      }

      currentAdapter.setPOIFilter(getCurrentPOIFilter());
      mainListView.setAdapter(currentAdapter);
      final TextView headerLabel = (TextView) findViewById(R.id.list_header_label);
      headerLabel.setText(currentAdapter.getParentLabel());
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The search key puts focus in the search field and asks for the soft keyboard. The event is
    // still passed to the superclass.
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      searchText.requestFocus();
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onKeyBoardChanged(final boolean shown) {
    // A closed keyboard ends search editing, so focus isn't left in the field.
    if (!shown) {
      removeFocusFromSearchField();
    }
  }

  /**
   * Only the country adapter gets a fixed parent: a null id with the countries title. The other
   * levels receive their parent from the tapped row.
   */
  private AreaAdapter.CountryAdapter getOrCreateCountryAdapter() {
    if (countryAdapter == null) {
      countryAdapter = new AreaAdapter.CountryAdapter(this);
      final String listCountries = getResources().getString(R.string.list_countries);
      countryAdapter.setParent(null, listCountries);
    }
    return countryAdapter;
  }

  private AreaAdapter.FederalStateAdapter getOrCreateFederalStateAdapter() {
    if (federalStateAdapter == null) {
      federalStateAdapter = new AreaAdapter.FederalStateAdapter(this);
    }
    return federalStateAdapter;
  }

  private AreaAdapter.DistrictAdapter getOrCreateDistrictAdapter() {
    if (districtAdapter == null) {
      districtAdapter = new AreaAdapter.DistrictAdapter(this);
    }
    return districtAdapter;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Focus is taken off the search field on every resume.
    removeFocusFromSearchField();
    MobileHistory.activateAdView(this);
  }

  @Override
  protected void onPause() {
    // make sure to unregister the orientation listener
    MHApplication.unregisterOrientationListener(orientationListener);
    super.onPause();
  }

  @Override
  protected Integer getOwnMenuItemId() {
    return R.id.mi_list;
  }

  /**
   * Static, so it works without an instance. It resets the data of each cached adapter that
   * exists, then refreshes only the adapter on screen. A POIItemAdapter is never cached, so it is
   * refreshed but not reset.
   */
  public static void resetCachedAdapters() {
    if (countryAdapter != null) {
      countryAdapter.resetData();
    }
    if (federalStateAdapter != null) {
      federalStateAdapter.resetData();
    }
    if (districtAdapter != null) {
      districtAdapter.resetData();
    }

    if (currentAdapter != null) {
      currentAdapter.triggerRefresh();
    }
  }
}
