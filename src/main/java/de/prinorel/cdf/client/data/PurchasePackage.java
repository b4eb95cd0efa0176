/*
 * Wraps one purchase package map from the cached package list and reads its fields by key. Static
 * helpers read the id and product id from raw maps before wrapping, as PurchasePackageAccess does
 * when searching. The wrapped map is shared and is changed in place by updateIconData.
 */
package de.prinorel.cdf.client.data;

import de.obvetec.util.Numbers;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class PurchasePackage {

  public static final String ID = "id";
  public static final String PRODUCT_ID = "product_id";
  public static final String HEADLINE = "headline";
  public static final String SUBTITLE = "subtitle";
  public static final String TEXT = "text";
  
  public static final String PRICE_TIER = "price_tier";
  public static final String FREE = "free";
  public static final String ICON = "icon";
  public static final String DATA_SIZE = "data_size";
  public static final String APPCONTENT = "appcontent";
  
  public static final String UPDATE_TIME = "update_time";
  public static final String EXPIRES_TIME = "expires_time";
  public static final String IS_EXPIRED = "is_expired";
  
  public static final String PURCHASE_CONTENTS = "purchasecontents";
  
  private final Map itemData;
  
  public PurchasePackage(Map packageItemData) {
		this.itemData = packageItemData;
  }
  
  public Map getItemData() {
    return this.itemData;
  }
  
  public static int getDocumentId(Map packageItemData) {
    return ((Number)packageItemData.get(ID)).intValue();
  }
  
  public static String getProductId(Map packageItemData) {
    return (String)packageItemData.get(PRODUCT_ID);
  }
  
  public int getDocumentId() {
    return ((Number)itemData.get(ID)).intValue();
  }
  
  public String getProductId() {
    return (String)itemData.get(PRODUCT_ID);
  }
  
  public String getHeadline() {
    return (String)itemData.get(HEADLINE);
  }
  
  public String getSubtitle() {
    return (String)itemData.get(SUBTITLE);
  }
  
  public String getText() {
    return (String)itemData.get(TEXT);
  }
  
  /**
   * Returned as stored, so callers pick the numeric type.
   */
  public Number getDataSize() {
    return (Number)itemData.get(DATA_SIZE);
  }
  
  /**
   * @return true if the 'free' entry is present.
   */
  public boolean isFree() {
    Boolean free = (Boolean)itemData.get(FREE);
    return free != null;
  }
  
  /**
   * The price tier is held as a String and converted with Numbers.parseInteger, passing null as
   * the second argument.
   */
  public Integer getPriceTier() {
    return Numbers.parseInteger((String)itemData.get(PRICE_TIER), null);
  }
  
  /**
   * The map must hold Date objects here, because the value is cast, not parsed.
   */
  public Date getUpdateTime() {
    return (Date)this.itemData.get(UPDATE_TIME);
  }

  public Date getExpiresTime() {
    return (Date)this.itemData.get(EXPIRES_TIME);
  }
  
  /**
   * Only a Boolean TRUE counts, so a missing key means not expired.
   */
  public boolean isExpired() {
    Boolean expired = (Boolean)this.itemData.get(IS_EXPIRED);
    return Boolean.TRUE.equals(expired);
  }
  
  /**
   * Holds the server's file descriptor map until the icon is downloaded, then the File set by
   * updateIconData.
   */
  public Object getIconData() {
    return itemData.get(ICON);
  }
  
  /**
   * Writes into the wrapped map itself, so every holder of that map sees the File from then on.
   */
  public void updateIconData(File iconFile) {
    itemData.put(ICON, iconFile);
  }
  
}
