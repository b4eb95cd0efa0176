/*
 * Wraps one app content entry from a package's content file as a raw map, with the key names used
 * for it and for its content list entries.
 */
package de.prinorel.cdf.client.data;

import java.util.Map;

public class AppContent {

  public static final String ID = "id";
  public static final String CATEGORY = "category";
  public static final String HEADLINE = "headline";
  public static final String SUBTITLE = "subtitle";
  
  public static final String DELETED_PACKAGE = "deleted_package";
  
  public static final String SECTIONS = "sections";
  public static final String SECTION_TEXT = "text";
  public static final String SECTION_IMAGE = "image";
  public static final String SECTION_AUDIO = "audio";
  public static final String SECTION_FILE = "file";
  
  public static final String CONTENT = "content";
  public static final String EMBEDDED_IMAGES = "embedded_images";
  
  /** Number of items in content list. */
  public static final String CONTENT_LIST_LENGTH = "content_list_length";
  public static final String CONTENT_LIST = "content_list";
  /** Entry is deleted (Boolean)*/
  public static final String CONTENT_LIST_ENTRY__ATTR_DELETED = "attr:entry_deleted";
  
  private final Map itemData;
  
  public AppContent(Map appContentItemData) {
    this.itemData = appContentItemData;
  }
  
  public int getDocumentId() {
    // The id must be present and numeric, since it is unboxed through a Number cast.
    return ((Number)this.itemData.get(ID)).intValue();
  }
  
  /**
   * A content list exists exactly when content_list_length is present, whatever its value.
   * getContentListSize needs this to be true, because it unboxes that value through a Number cast.
   */
  public boolean hasContentList() {
    return this.itemData.get(CONTENT_LIST_LENGTH) != null;
  }
  
  /**
   * @return Size as value of 'content_list_length' in appcontent definition.
   */
  public int getContentListSize() {
    return ((Number)this.itemData.get(CONTENT_LIST_LENGTH)).intValue();
  }
  
  /**
   * One entry read from a content list stream, keeping the deserialized map as it is.
   */
  public static class ContentListItem {
    
    private final Map listItemData;
    
    public ContentListItem(Map itemData) {
      this.listItemData = itemData;
    }
    
    public Map getListItemData() {
      return this.listItemData;
    }
    
    /**
     * Only a Boolean TRUE under attr:entry_deleted marks deletion; a missing key or any other
     * value counts as not deleted.
     */
    public boolean isDeleted() {
      return Boolean.TRUE.equals(this.listItemData.get(AppContent.CONTENT_LIST_ENTRY__ATTR_DELETED));
    }
    
  }
  
}
