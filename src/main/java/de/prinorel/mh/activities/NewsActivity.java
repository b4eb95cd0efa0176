/*
 * News screen: it fills a list from a NewsAdapter and opens a tapped entry's link with whatever
 * app handles ACTION_VIEW for it. It also removes the news notification once the screen is
 * created. The search key opens the POI list instead of searching here.
 */
package de.prinorel.mh.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import de.prinorel.mh.R;
import de.prinorel.mh.data.NewsAdapter;

public class NewsActivity extends Activity {

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    final Window window = getWindow();
    // Asks for a 32-bit RGBA window format once the window is attached.
    window.setFormat(PixelFormat.RGBA_8888);
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before setContentView. The custom title layout is then applied through
    // setFeatureInt after the content is set.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

    setContentView(R.layout.news_list);

    final Window window = getWindow();
    window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

    final ListView listView = (ListView) findViewById(R.id.news_list);
    final NewsAdapter newsAdapter = new NewsAdapter(this);
    listView.setAdapter(newsAdapter);
    // The adapter is attached to the list before triggerRefresh is called on it.
    newsAdapter.triggerRefresh();

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row's tag holds its link as a String. A row with a null tag does nothing when
        // tapped.
        final String link = (String) view.getTag();
        if (link != null) {
          final Intent menuIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
          startActivity(menuIntent);
        }
      }
    });

    NewsAdapter.removeNewsNotification();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      MenuActivity.startListActivity(this);
    }
    // The event is still passed on after starting the list, so default key handling runs as well.
    return super.onKeyUp(keyCode, event);
  }
}
