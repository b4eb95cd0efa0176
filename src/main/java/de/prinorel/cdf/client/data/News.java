/*
 * Wraps one news item map and reads its title, description, link and timestamp.
 */
package de.prinorel.cdf.client.data;

import java.util.Map;

public class News {

  public static final String TITLE = "title";
  public static final String DESCRIPTION = "description";
  public static final String TIMESTAMP = "timestamp";
  public static final String LINK = "link";
  
  private final Map itemData;
  
  public News(Map newsItemData) {
		this.itemData = newsItemData;
  }
  
  public String getTitle() {
    return (String)this.itemData.get(TITLE);
  }
  
  public String getDescription() {
    return (String)this.itemData.get(DESCRIPTION);
  }
  
  public String getLink() {
    return (String)this.itemData.get(LINK);
  }
  
  /**
   * Accepts a Number, or any value whose text parses as a long. Example: the string "1500" gives
   * 1500L, a missing value gives null, and non-numeric text throws NumberFormatException.
   */
  public Long getTimestamp() {
    Object timestamp = this.itemData.get(TIMESTAMP);
    if(timestamp instanceof Number) {
      timestamp = ((Number)timestamp).longValue();
    } else if(timestamp != null) {
      timestamp = Long.valueOf(timestamp.toString());
    }
    return (Long)timestamp;
  }
  
}
