package de.prinorel.android;

import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import de.prinorel.mh.R;
import de.obvetec.util.Strings;

public class LayoutHelper {

  public static void setAlternatingRowColor(int lineNum, View view) {
    // Row 0 and every other even row get the even background.
    if (lineNum % 2 == 0) {
      view.setBackgroundResource(R.drawable.row_item_even);
    }
    else {
      view.setBackgroundResource(R.drawable.row_item_odd);
    }
  }

  /**
   * Sets the html text on the WebView, escaping '%' characters.
   */
  public static void setHtmlText(WebView webView, String text) {
    webView.getSettings().setDefaultTextEncodingName("utf-8");
    // loadData treats '%' as the start of an escape, so a literal '%' is sent as "%25" to show
    // unchanged.
    webView.loadData(Strings.replace(text, "%", "%25"), "text/html", "utf-8"); //NON-NLS
  }

  /**
   * Sets the html text on the WebView using the given base url. loadDataWithBaseURL takes the text
   * as it is, so '%' characters are not escaped.
   */
  public static void setHtmlText(WebView webView, String text, String baseUrl) {
    webView.getSettings().setDefaultTextEncodingName("utf-8");
    webView.loadDataWithBaseURL(baseUrl, text, "text/html", "utf-8", null); //NON-NLS
  }
  
	public static void setImageButtonResource(
      final ImageButton imageButton, final int resourceId) {
		// getHandler is null while the button is not attached to a window, and then nothing
		// changes. Posting runs setImageResource on the view's UI thread.
		Handler handler = imageButton.getHandler();
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					imageButton.setImageResource(resourceId);
				}
			});
		}
	}
}
