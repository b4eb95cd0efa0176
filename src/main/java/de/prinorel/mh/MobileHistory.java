/*
 * Main screen that lists nearby points of interest through NextPOIAdapter, shows details of the
 * POI that was tapped or passed in the launch intent, and displays the device's own position. If
 * the POI database is empty on creation, data is imported on a worker thread behind a
 * non-cancelable progress dialog. During the import, location registration is skipped. The
 * loadingData and resumed flags, both written on the main thread, decide whether the import's
 * completion runnable or the next onResume starts location updates. onResume registers with the
 * shared MyLocationListener and the orientation sensor, and onPause releases both; each new fix
 * then reaches locationChanged.
 */
package de.prinorel.mh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.SensorEventListener;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;

import de.prinorel.android.AsyncGeocoder;
import de.prinorel.android.DialogHelper;
import de.prinorel.android.NetworkHelper;
import de.prinorel.android.ToggleOnClickListener;
import de.prinorel.mh.activities.MenuActivity;
import de.prinorel.mh.activities.Preferences;
import de.prinorel.mh.data.NextPOIAdapter;
import de.prinorel.mh.data.POI;
import de.prinorel.mh.data.POIDatabaseHelper;
import de.prinorel.mh.view.POIInfo;
import de.obvetec.util.Strings;

public class MobileHistory extends MenuActivity implements MyLocationListener.LocationChangedListener {
    private static final String LOG_TAG = "MobileHistory";

    private NextPOIAdapter nextPoiAdapter;
    /**
     * Null until a row is tapped or the intent names a known POI; onStart, locationChanged and the
     * send button's provider all read it at the moment they run.
     */
    private POI            selectedPOIItem;
    /**
     * True from the start of the import until the posted completion runnable clears it on the main
     * thread; while true, onResume does not register for location updates.
     */
    private boolean        loadingData     = false;
    /**
     * True between onResume and onPause, so the import completion can tell whether to start
     * location updates itself or leave that to the next onResume.
     */
    private boolean        resumed         = false;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The POI is taken from the clicked row view's tag, not looked up by position, so the
            // cast assumes every row view carries a POI tag.
            selectedPOIItem = (POI) view.getTag();
            POIInfo.updateInfoData(MobileHistory.this, selectedPOIItem);
        }
    };

    /**
     * Registered in onResume only when the compass preference is on, but onPause unregisters it
     * unconditionally.
     */
    private final SensorEventListener orientationListener = new POIInfo.WindroseOrientationListener(this);

    private View.OnClickListener purchaseDialogListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // Unchecking first undoes the toggle the click just applied, so a favorite or visited
            // box never stays checked in the limited version.
            if (v instanceof CheckBox) {
                ((CheckBox) v).setChecked(false);
            }
            POIInfo.showFullVersionDialog(MobileHistory.this, R.string.favorite_need_full_version);
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, and setFeatureInt for the
        // custom title must come after it, so these three calls cannot be reordered.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

        ListView listView = (ListView) findViewById(R.id.poi_list);
        nextPoiAdapter = new NextPOIAdapter(this);
        listView.setAdapter(nextPoiAdapter);
        listView.setOnItemClickListener(onItemClickListener);

        if (!POIDatabaseHelper.hasData(this)) {
            loadingData = true;
            String loadingDialogText = getResources().getString(R.string.import_message);
            // Indeterminate and not cancelable; the dialog is handed to importDBFile on the worker
            // thread.
            final ProgressDialog importDialog = ProgressDialog.show(this, loadingDialogText, loadingDialogText, true, false);
            // Created on the main thread, so the runnable posted after the import runs on the UI
            // thread, where the flags and the adapter are touched.
            final Handler handler = new Handler();
            (new Thread() {
                @Override
                public void run() {
                    new POIDatabaseHelper(MobileHistory.this).importDBFile(MobileHistory.this, importDialog);
                    handler.post(new Runnable() {
                        public void run() {
                            loadingData = false;
                            // Does here what onResume skipped while loadingData was true; while
                            // paused, the next onResume does it.
                            if (resumed) {
                                MyLocationListener.getLocationListener().register(MobileHistory.this);
                                nextPoiAdapter.setCurrentLocation(MHApplication.getOwnPosition());
                                nextPoiAdapter.triggerRefresh();
                            }
                        }
                    });
                }
            }).start();
        } else {
            // Intent data is only handled when the database already has data, so a POI link opened
            // during the first import selects nothing.
            setCurrentPOIFromIntent(getIntent().getData());
        }

        // The provider returns the field at click time, so the send action always uses the
        // currently selected POI, which may be null.
        showSendButton(this, new SendActionClickListener.CurrentPOIProvider() {
            public POI getCurrentPOI() {
                return selectedPOIItem;
            }
        });
    }

    /**
     * Shared with other activities; a layout without a send_button view leaves this a no-op.
     */
    public static void showSendButton(final Activity act, final SendActionClickListener.CurrentPOIProvider poiProvider) {
        View sendButton = act.findViewById(R.id.send_button);
        if (sendButton != null) {
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(new SendActionClickListener(act, poiProvider));
        }
    }

    /**
     * No parsable id means nothing happens. An id found in the database selects and shows that
     * POI. A parsable id with no matching row prompts the user to update, with a button that opens
     * the preferences.
     */
    private void setCurrentPOIFromIntent(final Uri intentData) {
        Integer id = getObjectIdFromUri(intentData);
        if (id != null) {
            POI poi = MHApplicationInfo.getPOIDatabase().selectPOI(id);
            if (poi != null) {
                selectedPOIItem = poi;
                POIInfo.updateInfoData(this, selectedPOIItem);
            } else {
                DialogHelper.showButtonsAlertDialog(this, R.string.need_update_label, R.string.need_update_for_poi, new Pair<Integer, DialogInterface.OnClickListener>(R.string.alert_update, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        startPreferences(MobileHistory.this);
                    }
                }));
            }
        }
    }

    private Integer getObjectIdFromUri(final Uri intentURI) {
        Integer retval = null;
        if (intentURI != null) {
            // The leading slash is stripped so that a path such as "/123" yields "123".
            String id = Strings.removePrefix("/", intentURI.getPath());
            try {
                if ("a2mobilehistory".equals(intentURI.getScheme())) {
                    if (Strings.isEmpty(id)) {
                        id = intentURI.getHost();
                    }
                } else if ("content".equals(intentURI.getScheme())) {
                    // This branch has no body, so content URIs fall through to parsing the path
                    // like any other scheme.
                    if ("de.prinorel.mh".equals(intentURI.getHost())) {
                    }
                }
                // The '/'-split part at index -1 must be an integer; otherwise the
                // NumberFormatException is logged and null is returned.
                retval = Integer.parseInt(Strings.splitAndGetPart(id, '/', -1));
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "invalid poi id: " + e.getMessage());
            }
        }
        return retval;
    }

    /**
     * MyLocationListener calls this only when a fix replaces its current location; the selected
     * POI's distance and direction are updated before the list is refreshed with the new position.
     */
    public void locationChanged(MyLocationListener.LocationInfo location) {
        if (Preferences.showCurrentLocation()) {
            showCurrentLocation(location);
        }
        if (selectedPOIItem != null) {
            POIInfo.updatePOIInfoDistanceAndDirection(this, location.getPosition(), selectedPOIItem.getPosition());
        }
        nextPoiAdapter.setCurrentLocation(location.getPosition());
        nextPoiAdapter.triggerRefresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        View.OnClickListener purchaseMsgListener = null;
        // In the full version the listener stays null, and passing null removes any purchase
        // prompt from both buttons.
        if (!ApplicationInfo.isFullVersion()) {
            purchaseMsgListener = purchaseDialogListener;
        }
        findViewById(R.id.poi_b_favorite).setOnClickListener(purchaseMsgListener);
        findViewById(R.id.poi_b_visited).setOnClickListener(purchaseMsgListener);

        // Refreshes the info panel on every start so it matches selectedPOIItem, including null.
        POIInfo.updateInfoData(this, selectedPOIItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        activateAdView(this);

        if (Preferences.useCompass()) {
            MHApplication.registerOrientationListener(orientationListener);
        } else {
            // With the compass off, the orientation is pinned at 0 instead of following the
            // sensor.
            POIInfo.updateOrientation(this, 0.0f);
        }
        View locationContainer = findViewById(R.id.current_location_container);
        if (Preferences.showCurrentLocation()) {
            locationContainer.setVisibility(View.VISIBLE);
            showCurrentLocation(MHApplication.getLocation());
        } else {
            locationContainer.setVisibility(View.GONE);
        }
        // Skipped during the import; the completion runnable performs these same three steps if
        // the activity is still resumed.
        if (!loadingData) {
            MyLocationListener.getLocationListener().register(this);
            nextPoiAdapter.setCurrentLocation(MHApplication.getOwnPosition());
            nextPoiAdapter.triggerRefresh();
        }
        MHApplication.getDownloader().checkForDownload();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // unregister calls removeUpdates for the whole shared listener, so updates stop for every
        // registered listener, not just this activity.
        MyLocationListener.getLocationListener().unregister(this);
        MHApplication.unregisterOrientationListener(orientationListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Persists the shared listener's current location as the last provider location each time
        // the screen stops.
        Preferences.saveLastProviderLocation(MyLocationListener.getLocationListener().getCurrentLocation());
        super.onStop();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // The search key opens the list activity, and the event is still passed on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            startListActivity(this);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A null location hides the provider icon and fills the text with an empty location. A MANUAL
     * location shows fixed text with no click action. GPS and network fixes get a toggle between
     * the position text and an accuracy/age text, and, when online, a reverse-geocoded address
     * replaces the main text.
     */
    private void showCurrentLocation(MyLocationListener.LocationInfo currentLocation) {
        ImageView locationImage = (ImageView) findViewById(R.id.current_location_indicator);
        final TextView locationTextView = (TextView) findViewById(R.id.current_location);
        // Final copy captured by the text creator and the geocoder task, both of which run after
        // this method returns.
        final MyLocationListener.LocationInfo finalLocation = currentLocation;
        if (currentLocation == null) {
            locationImage.setVisibility(View.GONE);
            locationTextView.setText(getString(R.string.own_location, Strings.emptyIfNull(null)));
        } else {
            switch (currentLocation.getProvider()) {
                case GPS:
                    locationImage.setImageResource(R.drawable.ic_locator_gps_clean);
                    locationImage.setVisibility(View.VISIBLE);
                    break;

                case NETWORK:
                    locationImage.setImageResource(R.drawable.ic_locator_wlan_clean);
                    locationImage.setVisibility(View.VISIBLE);
                    break;

                default:
                    locationImage.setVisibility(View.GONE);
            }
            String locationStr = currentLocation.getPosition().toString(Preferences.getPositionFormat());
            final String text = getString(R.string.own_location, locationStr);
            if (currentLocation.getProvider() == MyLocationListener.Provider.MANUAL) {
                locationTextView.setText(text);
                locationTextView.setOnClickListener(null);
            } else {
                final ToggleOnClickListener toggleListener = ToggleOnClickListener.registerToggleText(locationTextView, text, new ToggleOnClickListener.TextCreator() {
                    public String createText() {
                        int determinedAccuracy = (int) finalLocation.getDeterminedAccuracy();
                        // Age in seconds, clamped to 0 if the fix time lies in the future. For
                        // example, 3725 s gives "1:02 h", 75 s gives "1:15 min", and 86400 s or
                        // more gives "> 24 h".
                        long age = Math.max((System.currentTimeMillis() - finalLocation.getTime()) / 1000, 0);
                        StringBuilder ageInfo = new StringBuilder(10);
                        if (age >= 24 * 60 * 60) {
                            ageInfo.append("> 24 h");
                        } else if (age >= 60 * 60) {
                            ageInfo.append(age / (60 * 60)).append(':');
                            long min = age / 60 % 60;
                            if (min < 10) {
                                ageInfo.append('0');
                            }
                            ageInfo.append(min).append(" h");
                        } else {
                            ageInfo.append(age / 60).append(':');
                            long sec = age % 60;
                            if (sec < 10) {
                                ageInfo.append('0');
                            }
                            ageInfo.append(sec).append(" min");
                        }
                        return getString(R.string.location_accuracy_info, determinedAccuracy, ageInfo.toString());
                    }
                });
                if (NetworkHelper.isOnline(this)) {
                    AsyncGeocoder task = new AsyncGeocoder(this) {
                        @Override
                        protected void onPostExecute(Address address) {
                            if (address != null) {
                                // Joins the first two address lines with ", "; if the first line
                                // is null, nothing is shown even when a second line exists.
                                String addressText = address.getAddressLine(0);
                                if (addressText != null) {
                                    String addressLine = address.getAddressLine(1);
                                    if (addressLine != null) {
                                        addressText += ", " + addressLine;
                                    }
                                }
                                if (addressText != null) {
                                    // Updating through the toggle listener keeps the address as
                                    // the main text when the user toggles back from the accuracy
                                    // text.
                                    if (toggleListener != null) {
                                        toggleListener.updateMainText(addressText);
                                    } else {
                                        locationTextView.setText(addressText);
                                    }
                                }
                            }
                        }
                    };
                    task.execute(finalLocation.getPosition());
                }
            }
        }
    }

    @Override
    protected Integer getOwnMenuItemId() {
        return R.id.mi_home;
    }

    /**
     * Shared by several activities. The full version hides the ad layout and clears its interface;
     * otherwise the layout is shown and driven by CustomEvents.
     */
    public static void activateAdView(final Activity act) {
        AdWhirlLayout adWhirlLayout = (AdWhirlLayout) act.findViewById(R.id.adwhirl_layout);
        if (ApplicationInfo.isFullVersion()) {
            adWhirlLayout.setVisibility(View.GONE);
            adWhirlLayout.setAdWhirlInterface(null);
        } else {
            adWhirlLayout.setVisibility(View.VISIBLE);
            adWhirlLayout.setAdWhirlInterface(new CustomEvents(adWhirlLayout, act, act.getApplicationContext()));
        }
    }

}
