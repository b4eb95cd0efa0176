/*
 * Shares the POI that the CurrentPOIProvider returns, through the system share chooser, or shows a
 * toast when that POI is null. The shared text puts the label, the city name, the position in the
 * preferred format and an a2mobilehistory link on separate lines, and the label is also sent as
 * the subject.
 */
package de.prinorel.mh;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import de.prinorel.mh.activities.Preferences;
import de.prinorel.mh.data.POI;

/**
 * Shares the current POI as plain text: label, city, position and its a2mobilehistory link. With
 * no POI selected a toast asks to select one.
 */
public class SendActionClickListener implements View.OnClickListener {

    /**
     * The listener asks for the POI on every click rather than holding one POI from construction.
     */
    public interface CurrentPOIProvider {
        POI getCurrentPOI();
    }

    private final Activity           activity;
    private final CurrentPOIProvider poiProvider;

    public SendActionClickListener(final Activity activity, final CurrentPOIProvider poiProvider) {
        this.activity = activity;
        this.poiProvider = poiProvider;
    }

    public void onClick(final View v) {
        POI poi = poiProvider.getCurrentPOI();
        if (poi == null) {
            Toast.makeText(activity, R.string.send_select_poi, Toast.LENGTH_LONG).show();
        } else {
            // The position format is read from the preferences at click time, so a changed setting
            // applies to the next share.
            String text = poi.getLabel() + "\n" + poi.getCity().getName() + "\n"
                    + poi.getPosition().toString(Preferences.getPositionFormat()) + "\na2mobilehistory://" + poi.getId();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, poi.getLabel());
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.send_chooser_title)));
        }
    }
}
