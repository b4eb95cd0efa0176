package de.prinorel.cdf.client;

import de.prinorel.cdf.client.data.News;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsAccess extends DataAccess {
   private final File newsListFile;
   private final File tempNewsList;

   public NewsAccess(DirectoryProvider dirProvider) {
      super(dirProvider);
      newsListFile = new File(dirProvider.getInternalPackagesDir(), "news_list");
      tempNewsList = new File(dirProvider.getInternalPackagesDir(), "news_list_tmp");
   }

   public List<News> getNews() {
      List<Map> newsData = getNewsData();
      if (newsData == null) {
         return null;
      }
      List<News> newsList = new ArrayList<News>(newsData.size());
      for (Map newsMap : newsData) {
         newsList.add(new News(newsMap));
      }
      return newsList;
   }

   public List<Map> getNewsData() {
      List<Map> list;
      try {
         list = readDataListFromFile(newsListFile);
      } catch (Exception e) {
         logError(e);
         list = null;
      }
      return list;
   }

   /**
    * Loads all data from server and stores the content to internal memory
    *
    * @return difference in the number of news, 0 if no news were stored before
    * @throws java.io.IOException if data request/transmission failed
    */
   public int updateAll() throws IOException {
      List<Map> oldNews = getNewsData();
      List<Map> newNews = updateNewsData();
      return oldNews == null ? 0 : newNews.size() - oldNews.size();
   }

   /**
    * Loads all news from server and stores to internal memory
    *
    * @return the loaded news
    * @throws java.io.IOException if data request/transmission failed
    */
   public List<Map> updateNewsData() throws IOException {
      List<Map> news = new ArrayList<Map>();
      List<Map<String, String>> maps = ContentServer.getInstance().requestNews();
      news.addAll(maps);
      writeDataFile(news, newsListFile, tempNewsList);
      return news;
   }

}
