/*
 * Builds a map info balloon: the constructor inflates the balloon layout into an inner
 * LinearLayout and keeps references to its title and snippet text views. setData then fills those
 * views from an OverlayItem and hides whichever one has no text.
 */
package de.prinorel.mh.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import de.prinorel.mh.R;

public class POIBalloonView extends FrameLayout {
    private LinearLayout layout;
    private TextView title;

		private TextView snippet;

		public POIBalloonView(Context context, int bottomOffset) {
			super(context);
			
			// Bottom padding comes from the caller's bottomOffset, while both sides get a fixed
			// 10.
			setPadding(10, 0, 10, bottomOffset);
			layout = new LinearLayout(context);
			layout.setVisibility(VISIBLE);
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.poi_info_balloon, layout);
			
			
			title = (TextView) layout.findViewById(R.id.balloon_item_title);
			snippet = (TextView) layout.findViewById(R.id.balloon_item_snippet);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.NO_GRAVITY;
			
			addView(layout, params);
			
		}

		/**
		 * @param item
		 *            The OverlayItem from which to obtain the properties
		 */
		public void setData(OverlayItem item) {
			layout.setVisibility(VISIBLE);
			setText(item.getTitle(), title);
			setText(item.getSnippet(), snippet);
		}

		/**
		 * A null text hides the view with GONE so it takes no space. An empty string still shows
		 * the view.
		 */
		private void setText(String txt, TextView view) {
			if (txt != null) {
				view.setVisibility(VISIBLE);
				view.setText(txt);
			} else
				view.setVisibility(GONE);
		}
		
	}
