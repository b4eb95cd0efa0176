package de.prinorel.mh;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;

import de.prinorel.mh.activities.MenuActivity;

/**
 * AdWhirl's custom events. The generic event shows the app's own banner for the full version; a
 * click on it opens the preferences, where the full version is bought.
 */
public class CustomEvents implements AdWhirlLayout.AdWhirlInterface {
    private final AdWhirlLayout adWhirlLayout;
    private final Activity      activity;
    private final Context       context;

    public CustomEvents(final AdWhirlLayout adWhirlLayout, final Activity activity, final Context context) {
        this.adWhirlLayout = adWhirlLayout;
        this.activity = activity;
        this.context = context;
    }

    public void adWhirlGeneric() {
        TextView banner = new TextView(context);
        banner.setText(R.string.ad_full_version_banner);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(4, 8, 4, 8);
        banner.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                MenuActivity.startPreferences(activity);
            }
        });
        adWhirlLayout.removeAllViews();
        adWhirlLayout.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
