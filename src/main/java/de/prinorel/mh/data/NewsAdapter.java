/*
 * Provides list items for news, ordered newest first. The initial items come from the news data
 * already held by NewsAccess; new items come from a network update, with each raw map wrapped in
 * News. Both lists are sorted by the shared timestamp comparator. The static helpers run a
 * background update that posts a status bar notification when news arrived, and cancel that
 * notification by the same fixed id.
 */
package de.prinorel.mh.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.prinorel.android.ChangeableArrayAdapter;
import de.prinorel.android.LayoutHelper;
import de.prinorel.android.MessageService;
import de.prinorel.cdf.client.data.News;
import de.prinorel.mh.ApplicationInfo;
import de.prinorel.mh.MHApplication;
import de.prinorel.mh.R;
import de.prinorel.mh.activities.NewsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * An array adapter for news items.
 */
public class NewsAdapter extends ChangeableArrayAdapter<News>
{
    private static final String LOG_TAG = "NewsAdapter";

    /**
     * One stateless comparator instance serves every sort.
     */
    private static final TimestampComparator TIMESTAMP_COMPARATOR = new TimestampComparator();

    public NewsAdapter(Context context)
    {
        super(context, R.layout.news_item);
    }

    /**
     * {@inheritDoc}
     */
    protected List<News> getInitialItems()
    {
        return sortNews(ApplicationInfo.getNewsAccess().getNews());
    }

    /**
     * {@inheritDoc}
     */
    protected List<News> getNewItems()
    {
        List<Map> newNewsData;
        try
        {
            newNewsData = ApplicationInfo.getNewsAccess().updateNewsData();
        }
        catch (IOException ioe)
        {
            // The error is shown only when no news data is held at all; a failed refresh over
            // existing data stays silent.
            if (ApplicationInfo.getNewsAccess().getNewsData() == null)
                MessageService.showToastMessage(ioe.getMessage());

            return null;
        }

        List<News> newNews = new ArrayList<News>(newNewsData.size());
        for (Map newsData : newNewsData)
            newNews.add(new News(newsData));

        return sortNews(newNews);
    }

    /**
     * Sorts the given list in place and returns the same list; null is returned unchanged.
     */
    public static List<News> sortNews(List<News> news)
    {
        if (news != null)
            Collections.sort(news, TIMESTAMP_COMPARATOR);

        return news;
    }

    /**
     * {@inheritDoc}
     */
    protected void setViewContent(int position, View newsView, News news)
    {
        LayoutHelper.setAlternatingRowColor(position, newsView);

        TextView titleView = (TextView)newsView.findViewById(R.id.news_title);
        TextView descriptionView = (TextView)newsView.findViewById(R.id.news_description);

        titleView.setText(news.getTitle());
        descriptionView.setText(news.getDescription());

        // The view's tag carries the news link, for code that reads it back from the view.
        newsView.setTag(news.getLink());
    }

    public static void checkForNews()
    {
        // Runs the network update off the calling thread; the task result is unused and always
        // null.
        new AsyncTask<Void, Void, Integer>()
        {
            protected Integer doInBackground(Void... voids)
            {
                try
                {
                    int newCount = ApplicationInfo.getNewsAccess().updateAll();
                    if (newCount > 0)
                    {
                        // After the newest-first sort, index 0 is the most recent news, and its
                        // title becomes the notification text.
                        News firstNews = sortNews(ApplicationInfo.getNewsAccess().getNews()).get(0);
                        showNewsNotification(firstNews, newCount);
                    }
                }
                catch (IOException ioe)
                {
                    // Failures are only logged; no notification is shown.
                    Log.w(LOG_TAG, ioe);
                }
                return null;
            }
        }.execute(new Void[]{null});
    }

    /**
     * Displays a notification in the status bar about new news.
     *
     * @param firstNews  the first news item
     * @param newCount the number of new news
     */
    public static void showNewsNotification(News firstNews, int newCount)
    {
        // The notification is timestamped with the newest news item, not with the current time.
        long when = firstNews.getTimestamp();

        String tickerText = ApplicationInfo.getResString(R.string.notify_news_ticker);
        Notification notification = new Notification(R.drawable.ic_stat_notify_news,
                                                     tickerText, when);

        Context context = ApplicationInfo.getAppContext();
        // One new item uses the singular title; for example, newCount 3 selects the plural string
        // with 3 filled in.
        String contentTitle = (newCount == 1? ApplicationInfo.getResString(R.string.notify_news_title_one) :
                               ApplicationInfo.getResString(R.string.notify_news_title_more, newCount));
        String contentText = firstNews.getTitle();
        Intent notificationIntent = new Intent(context, NewsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        final NotificationManager notificationManager =
                (NotificationManager) (ApplicationInfo.getApplication().getSystemService(
                                                            Context.NOTIFICATION_SERVICE));

        // The fixed id NEWS_ID means a later notification replaces an earlier one, and
        // removeNewsNotification cancels it.
        notificationManager.notify(MHApplication.NEWS_ID, notification);
    }

    public static void removeNewsNotification()
    {
        NotificationManager notificationManager =
                (NotificationManager) (ApplicationInfo.getAppContext().getSystemService(
                                                            Context.NOTIFICATION_SERVICE));

        notificationManager.cancel(MHApplication.NEWS_ID);
    }

    /**
     * Comparator to sort by date descending.
     */
    private static class TimestampComparator implements Comparator<News>
    {
        public int compare(News news1, News news2)
        {
            Long timestamp1 = news1.getTimestamp();
            Long timestamp2 = news2.getTimestamp();
            // Comparing the second timestamp to the first gives descending order; Long.compareTo
            // also avoids the overflow a subtraction could cause.
            return timestamp2.compareTo(timestamp1);
        }
    }
}
