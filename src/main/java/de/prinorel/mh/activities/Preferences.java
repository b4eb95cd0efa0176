/*
 * Provides the app's settings screen and static helpers that read and write the default shared
 * preferences. onCreate loads the XML preference tree and wires listeners for the data update, the
 * navigation tool and the manual location. If the app is not the full version, it also fetches the
 * unlock price in the background and sets up buying and restoring. A purchase observer disables
 * those two entries once the unlock item is reported as purchased. The static getters return
 * defaults when a key is unset; dates are stored as epoch milliseconds, and the last provider
 * location is stored as one slash-separated string that saveLastProviderLocation writes and
 * getLastProviderLocation parses.
 */
package de.prinorel.mh.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import de.prinorel.android.DialogHelper;
import de.prinorel.android.MessageService;
import de.prinorel.android.NetworkHelper;
import de.prinorel.android.billing.BillingService;
import de.prinorel.android.billing.PriceTier;
import de.prinorel.android.billing.PurchaseObserver;
import de.prinorel.android.billing.PurchaseState;
import de.prinorel.android.billing.ResponseHandler;
import de.prinorel.cdf.client.data.PurchasePackage;
import de.prinorel.mh.ApplicationInfo;
import de.prinorel.mh.MHApplication;
import de.prinorel.mh.MyLocationListener;
import de.prinorel.mh.NavigationStarter;
import de.prinorel.mh.R;
import de.prinorel.mh.data.DownloadHandler;
import de.prinorel.mh.data.PurchasePackages;
import de.obvetec.geo.GlobalPosition;
import de.obvetec.util.Strings;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves both as the activity and as the single place where preference keys and their defaults are
 * defined, so screen and readers agree on names.
 */
public class Preferences extends PreferenceActivity {
	/**
	 * Keys written and read only through the static date and location helpers below, never through
	 * the XML screen.
	 */
	private static final String LAST_UPDATE_TIME = "last_update_time";
	private static final String LAST_NOTIFIED_UPDATE_TIME = "last_notified_update_time";
	private static final String LAST_PROVIDER_LOCATION = "last_provider_location";

	private static final String LOG_TAG = "Preferences";

	/**
	 * Public keys; NEXT_POI_COUNT, NAVIGATION_TOOL and MANUAL_LOCATION must match keys in the
	 * preferences XML because onCreate looks them up with findPreference.
	 */
	public static final String NEXT_POI_COUNT = "next_poi_count";
	public static final String POSITION_FORMAT = "position_format";
	public static final String USE_COMPASS = "use_compass";
	public static final String SHOW_LOCATION = "show_location";
	public static final String NAVIGATION_TOOL = "navigation_tool";
	public static final String MANUAL_LOCATION = "manual_location";
	public static final String USE_MANUAL_LOCATION = "use_manual_location";

	/**
	 * Kept as fields because the click listeners and the purchase observer change them after
	 * onCreate returns.
	 */
	private Preference buyFullVersionPrefs;
	private Preference restorePrefs;
	
	/**
	 * Mirrors the new value into the summary; returning true lets the preference framework persist
	 * the value.
	 */
	public static final Preference.OnPreferenceChangeListener VALUE_TO_SUMMARY_LISTENER = 
			new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			preference.setSummary(Strings.toString(newValue));
			return true;
		}
	};

	/**
	 * Shows the label for the chosen tool rather than its stored value, using
	 * setNavigationSummary.
	 */
	public static final Preference.OnPreferenceChangeListener NAVITOOL_TO_SUMMARY_LISTENER = 
			new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			setNavigationSummary(preference, Strings.toString(newValue));
			return true;
		}
	};

	/**
	 * Set in the static block; both stay null if parsing throws, since the catch only logs.
	 */
	public static MyLocationListener.LocationInfo TEST_LOCATION;
	public static MyLocationListener.LocationInfo DEFAULT_LOCATION;
	
	static {
		// A parse failure on the first string skips the second, so DEFAULT_LOCATION is then null
		// too.
		try {
			GlobalPosition TEST_POSITION = GlobalPosition.parseGlobalPosition(
					"N52°33'04,1 E013°07'36,7");
			TEST_LOCATION = 
					new MyLocationListener.LocationInfo(
							MyLocationListener.Provider.MANUAL, TEST_POSITION);

			GlobalPosition DEFAULT_POSITION = 
					GlobalPosition.parseGlobalPosition(
							"N52°30'59 E13°22'40");
			DEFAULT_LOCATION = 
					new MyLocationListener.LocationInfo(
							MyLocationListener.Provider.MANUAL, DEFAULT_POSITION);
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// load preferences from xml resource
		addPreferencesFromResource(R.xml.preferences);

		// set actions for preferences
		Preference updateDataPref = findPreference("update_data");
		// Clears any pending update notification first, then downloads only for the full version
		// and otherwise explains why no update is possible.
		updateDataPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						MHApplication.removeUpdateNotification();
						if (ApplicationInfo.isFullVersion()) {
							DownloadHandler.runDownload(Preferences.this);
						} else {
							DialogHelper.showButtonsAlertDialog(Preferences.this, 
									R.string.test_version_label, R.string.update_need_full_version);
						}

						return true;
					}
				});

		buyFullVersionPrefs = findPreference("buy_full_version");
		restorePrefs = findPreference("restore_full_version");
		
		// A full version has nothing to buy or restore, so both entries are removed from their
		// category; the fields still hold them.
		if (ApplicationInfo.isFullVersion()) {
			PreferenceCategory fullVersionCategory = (PreferenceCategory) findPreference("cat_full_version");
			fullVersionCategory.removePreference(buyFullVersionPrefs);
			fullVersionCategory.removePreference(restorePrefs);
		} else {
			final PurchasePackages purchasePackages = 
					ApplicationInfo.getPurchasePackages();
			
			// Refreshes package data off the UI thread only when online; an IOException is ignored
			// so previously loaded data is still used. onPostExecute runs on the UI thread and
			// changes the title only if the package was found.
			new AsyncTask<Void, Void, PurchasePackage>() {
				@Override
				protected PurchasePackage doInBackground(Void... params) {
					if (NetworkHelper.isOnline(Preferences.this)) {
						try {
							purchasePackages.updateAll();
						} catch (IOException e) {
							// nevermind
						}
					}
					return purchasePackages.getPackageData(
							"de.prinorel.MobileHistory.complete");
				}

				protected void onPostExecute(PurchasePackage packageData) {
					if (packageData != null) {
						showPriceInfo(buyFullVersionPrefs, 
								R.string.config_unlock_price, packageData);
					}
				}
			}.execute((Void) null);
			
			// Purchase starts only when online and when assurePackageData reports that package
			// data is available, so startPurchaseActivity can rely on it.
			buyFullVersionPrefs.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							NetworkHelper.runIfOnline(Preferences.this, new Runnable() {
								public void run() {
									if (purchasePackages.assurePackageData()) {
										startPurchaseActivity("de.prinorel.MobileHistory.complete");
									}
								}
							});
							return true;
						}
					});

			// Restoring asks for confirmation first; after OK it needs a connection, package data
			// and billing support, and otherwise shows the no-billing alert.
			restorePrefs.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							DialogHelper.showAlertDialog(Preferences.this, 
									getResources().getString(R.string.config_restore), 
									getResources().getString(R.string.config_restore_message), 
									new Pair<Integer, DialogInterface.OnClickListener>(R.string.alert_ok, 
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											NetworkHelper.runIfOnline(Preferences.this, new Runnable() {
												public void run() {
													if (purchasePackages.assurePackageData()) {
														BillingService.getBillingService();
														if (BillingService.isBillingSupported()) {
															BillingService.getBillingService().restoreTransactions();
														} else {
															DialogHelper.showButtonsAlertDialog(Preferences.this, 
																	R.string.alert_no_billing_label, R.string.alert_no_billing_message);
														}
													}
												}
											});
										}
									}),
									DialogHelper.DEFAULT_CANCEL_DIALOG_LISTENER);
							return true;
						}
					});
		}
		
		// Seeds the summary with the stored count because the change listener only fires on later
		// edits.
		Preference nextPOICountPref = findPreference(NEXT_POI_COUNT);
		nextPOICountPref.setSummary(Integer.toString(getNextPOICount()));
		nextPOICountPref.setOnPreferenceChangeListener(VALUE_TO_SUMMARY_LISTENER);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext());
		
		// With no stored choice the summary keeps whatever the XML defines.
		Preference naviPref = findPreference(NAVIGATION_TOOL);
		String naviChoice = preferences.getString(NAVIGATION_TOOL, null);
		setNavigationSummary(naviPref, naviChoice);
		naviPref.setOnPreferenceChangeListener(NAVITOOL_TO_SUMMARY_LISTENER);

		final Preference manualLocationPref = findPreference(MANUAL_LOCATION);
		// Rejects input that GlobalPosition cannot parse: returning false stops the value from
		// being saved, and the alert shows the rejected text.
		manualLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean valid = true;
				try {
					GlobalPosition.parseGlobalPosition(Strings.toString(newValue));
					preference.setSummary(Strings.toString(newValue));
				} catch (ParseException e) {
					valid = false;
					DialogHelper.showAlertDialog(
							preference.getContext(), 
							R.string.alert_invalid_position_format_label, 
							R.string.alert_invalid_position_format_msg, 
							newValue);
				} 
				return valid;
			}
		});
		String locationStr = preferences.getString(MANUAL_LOCATION, null);
		manualLocationPref.setSummary(locationStr);

		// The Handler is created on the UI thread here, so callbacks can touch preferences. Only
		// purchase state changes are handled; a PURCHASED state for the unlock item, matched
		// case-insensitively, disables buying and restoring.
		ResponseHandler.register(new PurchaseObserver(new Handler()) {
			@Override
			public void onRequestPurchaseResponse(
					BillingService.RequestPurchase request, BillingService.ResponseCode responseCode) {
			}
			
			@Override
			public void onRestoreTransactionsResponse(
					BillingService.RestoreTransactions request, BillingService.ResponseCode responseCode) {
			}
			
			@Override
			public void onPurchaseStateChange(PurchaseState state,
					String itemId, int quantity, long purchaseTime,
					Map developerPayload) {
				if (state == PurchaseState.PURCHASED &&
						"de.prinorel.MobileHistory.complete".equalsIgnoreCase(itemId)) {
					// lock buying and restoring
					buyFullVersionPrefs.setEnabled(false);
					restorePrefs.setEnabled(false);
				}
			}
		});
	}


	/**
	 * Value and label arrays are parallel: if the choice equals values[2], the summary becomes
	 * labels[2]. A null choice or no match leaves the summary unchanged.
	 */
	private static void setNavigationSummary(Preference naviPref, String naviChoice) {
		if (naviChoice != null) {
			String[] naviValueArray = ApplicationInfo.getResStringArray(
					R.array.config_navigation_tools);
			String[] naviLabelArray = ApplicationInfo.getResStringArray(
					R.array.config_navigation_tools_label);
			for (int i = 0; i < naviValueArray.length; ++i) {
				if (naviChoice.equals(naviValueArray[i])) {
					naviPref.setSummary(naviLabelArray[i]);
					break;
				}
			}
		}
	}

	/**
	 * Looks up the price for the package's price tier in the default locale and formats it into
	 * the title string; a null price keeps the existing title.
	 */
	private void showPriceInfo(Preference prefsItem, int titleId, PurchasePackage packageData) {
		String price = PriceTier.getPrice(packageData.getPriceTier(), Locale.getDefault());
		if (price != null) {
			prefsItem.setTitle(getResources().getString(titleId, price));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(null);
	}

	/**
	 * Needs billing support; otherwise the same alert as for restoring is shown. The product id is
	 * lowercased, and the device id goes into the developer payload under "D_ID".
	 */
	private void startPurchaseActivity(String packageName) {
		BillingService.getBillingService();
		if (!BillingService.isBillingSupported()) {
			DialogHelper.showButtonsAlertDialog(Preferences.this, 
					R.string.alert_no_billing_label, R.string.alert_no_billing_message);
		} else {
			PurchasePackages purchasePackages = ApplicationInfo.getPurchasePackages();
			PurchasePackage packageData = purchasePackages.getPackageData(packageName);
			String productId = packageData.getProductId().toLowerCase();
			String deviceId = MHApplication.assureDeviceId();

			Map developerPayload = new HashMap();
			developerPayload.put("D_ID", deviceId);

			BillingService.getBillingService().requestPurchase(this, productId, developerPayload);
		}
	}

	/**
	 * Defaults to "DECIMAL"; the stored string must exactly match a GlobalPosition.Format constant
	 * name, since valueOf accepts nothing else.
	 */
	public static GlobalPosition.Format getPositionFormat() {
		String format = PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext()).
				getString(POSITION_FORMAT, "DECIMAL");
		return GlobalPosition.Format.valueOf(format);
	}

	/**
	 * Stored as a string and parsed here; the default is 30 when unset.
	 */
	public static int getNextPOICount() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext()).
								getString(NEXT_POI_COUNT, "30"));
	}

	/**
	 * Returns null when no tool was chosen; otherwise the stored value must be an APP_CHOICE
	 * constant name.
	 */
	public static NavigationStarter.APP_CHOICE getNavigationTool() {
		String tool = PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext()).
				getString(NAVIGATION_TOOL, null);
		return (tool != null) ? NavigationStarter.APP_CHOICE.valueOf(tool) : null;
	}

	/**
	 * Defaults to true when unset.
	 */
	public static boolean useCompass() {
		return PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext()).
				getBoolean(USE_COMPASS, true);
	}

	/**
	 * Defaults to true when unset.
	 */
	public static boolean showCurrentLocation() {
		return PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext()).
				getBoolean(SHOW_LOCATION, true);
	}

	/**
	 * Defaults to false, so the device location is used unless the user opts in.
	 */
	public static boolean useManualLocation() {
		return PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext()).
				getBoolean(USE_MANUAL_LOCATION, false);
	}
	
	/**
	 * Reads the "full_version" key, default false; onCreate decides through
	 * ApplicationInfo.isFullVersion instead.
	 */
	public static boolean isFullVersion() {
		return PreferenceManager.getDefaultSharedPreferences(
				ApplicationInfo.getAppContext()).getBoolean("full_version", false);
	}

	/**
	 * Falls back to DEFAULT_LOCATION when the key is unset or unparsable; that fallback is null if
	 * the static parse failed.
	 */
	public static MyLocationListener.LocationInfo getManualPosition() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext());

		String locationStr = preferences.getString(MANUAL_LOCATION, null);
		
		if (locationStr != null) {
			try {
				return new MyLocationListener.LocationInfo(
						MyLocationListener.Provider.MANUAL,
						GlobalPosition.parseGlobalPosition(locationStr));
			} catch (ParseException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}

		// return DEFAULT_LOCATION
		return DEFAULT_LOCATION;
	}

	public static Date getLastUpdateTime() {
		return getDatePreferenceValue(LAST_UPDATE_TIME);
	}

	/**
	 * Zero means unset, so a stored value of 0 milliseconds also reads back as null.
	 */
	private static Date getDatePreferenceValue(String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext());
		long preferencesLong = preferences.getLong(key, 0);
		return (preferencesLong == 0) ? null : new Date(preferencesLong);
	}

	/**
	 * A failed commit is shown to the user as a long toast.
	 */
	public static void setLastUpdateTime(Date lastUpdateTime) {
		if (!setDatePreferenceValue(LAST_UPDATE_TIME, lastUpdateTime))
			MessageService.showToastMessage(Toast.LENGTH_LONG, R.string.update_error_update_time);
	}

	/**
	 * commit writes synchronously and returns false on failure; a null date throws from getTime
	 * before anything is written.
	 */
	private static boolean setDatePreferenceValue(String key, Date lastUpdateTime) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, lastUpdateTime.getTime());
		return editor.commit();
	}

	public static Date getLastNotifiedUpdateTime() {
		return getDatePreferenceValue(LAST_NOTIFIED_UPDATE_TIME);
	}

	/**
	 * Unlike setLastUpdateTime, a failure here is only logged.
	 */
	public static void setLastNotifiedUpdateTime(Date lastNotifiedUpdateTime) {
		if (!setDatePreferenceValue(LAST_NOTIFIED_UPDATE_TIME, lastNotifiedUpdateTime)) {
			Log.e(LOG_TAG, "last notified update time not saved");
		}
	}
	
	/**
	 * Parses "provider/time/accuracy/position": "P/1000//pos" gives provider P, time 1000, no
	 * accuracy (empty field skipped) and the parsed position. Only a ParseException from the
	 * position yields null.
	 */
	public static MyLocationListener.LocationInfo getLastProviderLocation() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext());
		String locationStr = preferences.getString(LAST_PROVIDER_LOCATION, null);
		MyLocationListener.LocationInfo location;
		if (locationStr == null) {
			location = null;
		} else {
			List<String> splitted = Strings.split(locationStr, '/');
			try {
				location = new MyLocationListener.LocationInfo(
						MyLocationListener.Provider.valueOf(splitted.get(0)),
						GlobalPosition.parseGlobalPosition(splitted.get(3)));
				location.setTime(Long.parseLong(splitted.get(1)));
				String accStr = splitted.get(2);
				if (!Strings.isEmpty(accStr)) {
					location.setAccuracy(Float.parseFloat(accStr));
				}
			} catch (ParseException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				location = null;
			}
		}
		
		return location;
	}
	
	/**
	 * MANUAL and null locations are not stored, so only real provider fixes persist. Accuracy is
	 * written as an empty field when null, giving "P/1000//pos", which getLastProviderLocation
	 * reads back.
	 */
	public static void saveLastProviderLocation(MyLocationListener.LocationInfo location) {
		if (location != null && location.getProvider() != 
				MyLocationListener.Provider.MANUAL) {
			StringBuilder locationStr = new StringBuilder();
			locationStr.append(location.getProvider());
			locationStr.append('/').append(location.getTime());
			locationStr.append('/');
			if (location.getAccuracy() != null)
				locationStr.append(location.getAccuracy());
			locationStr.append('/').append(location.getPosition().toString());
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationInfo.getAppContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(LAST_PROVIDER_LOCATION, locationStr.toString());
			if (!editor.commit())
				Log.e(LOG_TAG, "Could not save last provider location.");
		}
	}
}
