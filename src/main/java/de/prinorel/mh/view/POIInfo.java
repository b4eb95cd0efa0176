/*
 * Fills a POI detail panel inside a given activity. refreshOrHidePOIInfo shows or hides the
 * container. When showing, it registers the compass listener (or fixes the orientation at 0)
 * before updateInfoData writes the name, position and distance and wires the favorite, visited,
 * note, link, map and navigation buttons. Heading events flow from WindroseOrientationListener
 * through updateOrientation to the windrose and direction views, while
 * updatePOIInfoDistanceAndDirection recomputes the distance text and arrow. Per-POI private data
 * is read and written through short-lived PrivateDatabase instances, each closed in a finally
 * block. Without the full version, the link and navigation buttons show a purchase dialog instead.
 */
package de.prinorel.mh.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import de.prinorel.android.DialogHelper;
import de.prinorel.android.ToggleOnClickListener;
import de.prinorel.mh.ApplicationInfo;
import de.prinorel.mh.DirectionImageView;
import de.prinorel.mh.MHApplication;
import de.prinorel.mh.NavigationStarter;
import de.prinorel.mh.R;
import de.prinorel.mh.WindroseImageView;
import de.prinorel.mh.activities.MenuActivity;
import de.prinorel.mh.activities.POIMapActivity;
import de.prinorel.mh.activities.Preferences;
import de.prinorel.mh.data.NextPOIAdapter;
import de.prinorel.mh.data.POI;
import de.prinorel.mh.data.PrivateDatabase;
import de.obvetec.geo.GlobalPosition;
import de.obvetec.util.Strings;

public class POIInfo {
	public static void updateInfoData(final Activity activity, 
			final POI poiItem) {
		// A null POI leaves every view of the panel unchanged.
		if (poiItem == null) {
			return;
		}

		// ////////////////////
		// Info data
		View nameSwitch = activity.findViewById(R.id.poi_name_switch);
		nameSwitch.setVisibility(View.VISIBLE);
		
		TextView nameView = (TextView) activity.findViewById(R.id.poi_name);
		
		String label = poiItem.getLabel();
		// Builds the alternate name text as "City (Country, State, District)", which the name
		// switch toggles to from the label.
		StringBuilder locationStr = new StringBuilder(poiItem.getCity().getName());
		POI.DistrictName district = poiItem.getDistrict();
		POI.FederalStateName federalState = district.getFederalState();
		locationStr.append(" (").append(federalState.getCountry().getName());
		locationStr.append(", ").append(federalState.getName());
		locationStr.append(", ").append(district.getName()).append(')');
		
		View.OnClickListener toggleNameListener = ToggleOnClickListener.registerToggleText(
				nameView, label, locationStr.toString());
		// registerToggleText may return null; then the switch keeps whatever click listener it
		// already had.
		if (toggleNameListener != null) {
			nameSwitch.setOnClickListener(toggleNameListener);
		}

		TextView positionView = (TextView) activity.findViewById(R.id.poi_position);
		GlobalPosition position = poiItem.getPosition();
		GlobalPosition.Format format = Preferences.getPositionFormat();
		String positionText = position.toString(format, "\n");
		// UTM text is split at its last space into two lines and right-aligned. Other formats keep
		// the newline separator given to toString and are left-aligned.
		if (format == GlobalPosition.Format.UTM) {
			String[] splitted = Strings.splitAtLast(positionText, ' ');
			positionText = splitted[0] + "\n" + splitted[1];
			positionView.setGravity(Gravity.RIGHT);
		} else {
			positionView.setGravity(Gravity.LEFT);
		}
		positionView.setText(positionText);

		GlobalPosition ownPosition = MHApplication.getOwnPosition();
		updatePOIInfoDistanceAndDirection(activity, ownPosition, position);

		boolean fullVersion = ApplicationInfo.isFullVersion();
		if (fullVersion) {
			CheckBox favoriteButton = (CheckBox) activity
					.findViewById(R.id.poi_b_favorite);
			CheckBox visitedButton = (CheckBox) activity
					.findViewById(R.id.poi_b_visited);

			favoriteButton.setOnClickListener(null);
			visitedButton.setOnClickListener(null);

			// Reading paths here pass false as the second argument, and the writing listeners
			// below pass true.
			PrivateDatabase privateDatabase = new PrivateDatabase(activity, false);
			try {
				// Listeners are detached before setChecked, so loading the stored state for a new
				// POI cannot fire the previous POI's listener and write that state back.
				favoriteButton.setOnCheckedChangeListener(null);
				visitedButton.setOnCheckedChangeListener(null);
				favoriteButton.setChecked(privateDatabase.isFavorite(poiItem.getId()));
				visitedButton.setChecked(privateDatabase.isVisited(poiItem.getId()));
			} finally {
				privateDatabase.close();
			}

			// Each toggle opens its own database instance, stores the new state under this POI's
			// id and closes the instance even if the write throws.
			favoriteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					PrivateDatabase pDatabase = new PrivateDatabase(activity, true);
					try {
						pDatabase.setFavorite(poiItem.getId(), isChecked);
					} finally {
						pDatabase.close();
					}
				}
			});

			visitedButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					PrivateDatabase pDatabase = new PrivateDatabase(activity, true);
					try {
						pDatabase.setVisited(poiItem.getId(), isChecked);
					} finally {
						pDatabase.close();
					}
				}
			});
		}

		// Poi note
		final ImageButton noteButton = (ImageButton) activity.findViewById(R.id.poi_b_note);
		// The icon only shows whether a note exists. The click handler re-reads the note, so the
		// dialog starts from the last saved text rather than the text loaded here.
		String noticeText = getNoticeText(activity, poiItem);
		setNoteButtonImage(noteButton, noticeText);

		noteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String noticeText = getNoticeText(activity, poiItem);

				DialogHelper.OnTextInputListener onTextInputListener = new DialogHelper.OnTextInputListener() {
					@Override
					public void onTextInput(final String result) {
						PrivateDatabase pDatabase = new PrivateDatabase(activity, true);
						try {
							pDatabase.setNotice(poiItem.getId(), result);
							// The icon follows the entered text, so saving an empty note switches
							// back to the empty-note icon.
							setNoteButtonImage(noteButton, result);
						} finally {
							pDatabase.close();
						}
					}
				};

				DialogHelper.showEditTextAlert(activity,
						R.string.notice_label, null,
						noticeText, onTextInputListener);
			}

		});

		ImageButton infoButton = (ImageButton) activity.findViewById(R.id.poi_b_link);
		if (fullVersion) {
			final String infoUri = poiItem.getWeb();
			if (infoUri != null) {
				infoButton.setVisibility(View.VISIBLE);
				infoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(infoUri + "&type=mobile"));
						activity.startActivity(browserIntent);
					}
				});
			} else {
				// INVISIBLE keeps the button's space in the layout, unlike GONE.
				infoButton.setVisibility(View.INVISIBLE);
			}
		} else {
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFullVersionDialog(activity, R.string.info_need_full_version);
				}
			});
			infoButton.setVisibility(View.VISIBLE);
		}

		ImageButton mapButton = (ImageButton) activity.findViewById(R.id.poi_b_map);
		mapButton.setVisibility(View.VISIBLE);
		// Inside the map activity the map is moved to the POI; from any other activity a map
		// activity is started for it.
		if (activity instanceof POIMapActivity) {
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final POIMapActivity mapActivity = (POIMapActivity) activity;
					mapActivity.moveTo(poiItem);
				}
			});
		} else {
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuActivity.startMapActivity(activity, poiItem);
				}
			});
		}

		ImageButton naviButton = (ImageButton) activity.findViewById(R.id.poi_b_navigation);
		naviButton.setVisibility(View.VISIBLE);
		if (fullVersion) {
			naviButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						// The navigation tool preference is read at click time, so a changed
						// setting applies without refreshing the panel.
						NavigationStarter.startNavigationActivity(activity, poiItem, 
								Preferences.getNavigationTool());
				}
			});
		} else {
			naviButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFullVersionDialog(activity, R.string.navi_need_full_version);
				}
			});
		}
	}

	private static String getNoticeText(Activity activity, final POI poiItem) {
		PrivateDatabase pDatabase = new PrivateDatabase(activity, false);
		try {
			return pDatabase.getNotice(poiItem.getId());
		} finally {
			pDatabase.close();
		}
	}

	private static void setNoteButtonImage(ImageButton noteButton, String noticeText) {
		if (Strings.isEmpty(noticeText)) {
			noteButton.setImageDrawable(
					noteButton.getResources().getDrawable(R.drawable.toggle_empty_note));
		} else {
			noteButton.setImageDrawable(
					noteButton.getResources().getDrawable(R.drawable.toggle_filled_note));
		}
	}

	/**
	 * The purchase button opens the preferences screen; cancel uses the shared default listener.
	 */
	public static void showFullVersionDialog(final Activity activity, int messageId) {
        DialogHelper.showButtonsAlertDialog(activity, R.string.test_version_label, messageId,
            new Pair<Integer, DialogInterface.OnClickListener>(R.string.alert_purchase,
		    new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            MenuActivity.startPreferences(activity);
		        }
		    }
		), DialogHelper.DEFAULT_CANCEL_DIALOG_LISTENER);
	}

	/**
	 * Forwards the first sensor value as the heading to updateOrientation for the activity given
	 * at construction. Accuracy changes are ignored.
	 */
	public static class WindroseOrientationListener implements SensorEventListener {

		private final Activity activity;
		public WindroseOrientationListener(final Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			 float[] sensorValues = event.values;
			 updateOrientation(activity, sensorValues[0]);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	public static void updateOrientation(Activity activity, float orientation) {
		WindroseImageView windroseView = (WindroseImageView) activity.findViewById(R.id.poi_compass);
		DirectionImageView directionView = (DirectionImageView) activity.findViewById(R.id.poi_direction);

		if (windroseView != null) {
			float oldOrientation = windroseView.getOrientation();

			// Changes of 0.6 or less are skipped, so small sensor fluctuations cause no redraw.
			// For example, 10.0 to 10.5 keeps the old value, while 10.0 to 10.7 redraws both
			// views.
			if (Math.abs(oldOrientation - orientation) > 0.6f) {
				windroseView.setOrientation(orientation);
				windroseView.invalidate();

				// The arrow receives the same heading, so both views are redrawn from one value.
				directionView.setWindroseOrientation(orientation);
				directionView.invalidate();
			}
		}
	}

	/**
	 * Update distance info field and direction arrow in info view
	 * @param activity
	 * @param currentPosition
	 * @param poiPosition
	 */
	public static void updatePOIInfoDistanceAndDirection(Activity activity,
			GlobalPosition currentPosition, GlobalPosition poiPosition) {
		TextView distanceView = (TextView) activity.findViewById(R.id.poi_distance);

		// setDistanceText writes the distance text and returns the distance, which may be null.
		Double distance = NextPOIAdapter.setDistanceText(distanceView, currentPosition, poiPosition);

		// The arrow is cleared when the distance is null, at most 0.05, or NaN, because the
		// negated comparison is also true for NaN. For example, 0.03 shows no direction, while 0.2
		// points along the bearing to the POI.
		if (distance == null || !(distance > 0.05)) {
			updateDirectionArrow(activity, null);
		} else {
			updateDirectionArrow(activity, currentPosition.direction(poiPosition));
		}
	}

	/**
	 * Update direction arrow in info view
	 * @param activity
	 * @param direction Degree direction
	 */
	private static void updateDirectionArrow(Activity activity, Double direction) {
		WindroseImageView windroseView = (WindroseImageView) activity.findViewById(R.id.poi_compass);
		DirectionImageView directionView = (DirectionImageView) activity.findViewById(R.id.poi_direction);
		if (directionView != null) {
			// The arrow first takes the rose's current orientation, so a new bearing is drawn
			// consistently even before any further sensor event arrives.
			float windroseOrientation = windroseView.getOrientation();
			directionView.setWindroseOrientation(windroseOrientation);
			if (direction != null) {
				directionView.setDirection(direction);
			} else {
				directionView.setNoDirection();
			}
			directionView.invalidate();
		}
	}

	/**
	 * A null POI unregisters the compass listener (when the compass is in use) and hides the
	 * container. Otherwise the panel is shown and refilled.
	 */
	public static void refreshOrHidePOIInfo(final Activity activity, final View infoContainer, 
			final POI poiInfoItem, final SensorEventListener orientationListener) {
	    if (poiInfoItem == null) {
	        if (Preferences.useCompass()) {
	        	MHApplication.unregisterOrientationListener(orientationListener);
	        }
	        infoContainer.setVisibility(View.GONE);
	    } else {
	    	if (Preferences.useCompass()) {
	    		MHApplication.registerOrientationListener(orientationListener);
	    	} else {
	    		// Without the compass, orientation 0 is applied once. It only takes effect if the
	    		// rose's current orientation differs from 0 by more than 0.6.
	    		updateOrientation(activity, 0f);
	    	}
	        
	        infoContainer.setVisibility(View.VISIBLE);
	        // updateInfoData rewires every button, so each refresh replaces the listeners bound to
	        // the previous POI.
	        updateInfoData(activity, poiInfoItem);
	    }
	}
}
