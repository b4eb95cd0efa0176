// Stand-in for AdWhirl's com.adwhirl.AdWhirlLayout (served nowhere): a plain layout that fetches
// no ads. When an interface is set, it asks it for its generic event, which fills the layout.
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {

	/** The app's handler of AdWhirl's custom events. */
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
		if (adWhirlInterface != null) {
			adWhirlInterface.adWhirlGeneric();
		}
	}
}
