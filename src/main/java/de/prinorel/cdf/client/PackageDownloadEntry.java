/*
 * Turns one queued download record, a map keyed by the KEY_ constants, into typed fields that are
 * read once in the constructor and then only exposed through getters, with getProductId reading
 * product_id from the package item map.
 */
package de.prinorel.cdf.client;

import java.io.File;
import java.util.Map;

public class PackageDownloadEntry {
  static final String KEY_PACKAGE_ITEM="PACKAGE_ITEM";
  static final String KEY_OLD_DIR="OLD_DIR";
  static final String KEY_COUPON_CODE="COUPON_CODE";
  static final String KEY_BILLING_DATA="BILLING_DATA";
  static final String KEY_BILLING_SIGNATURE="BILLING_SIGNATURE";
  
  private Map<String, Object> packageItemData;
  private File oldPackageDir;
  private String couponCode;
  private String billingData;
  private String billingSignature;

  @SuppressWarnings("unchecked")
  public PackageDownloadEntry(Map<String, Object> entryData) {
    super();
    
    // Any key missing from entryData leaves its field null, and a value of the wrong type fails
    // here with a ClassCastException.
    this.packageItemData = (Map<String, Object>) entryData.get(KEY_PACKAGE_ITEM);
    this.oldPackageDir = (File)entryData.get(KEY_OLD_DIR);
    this.couponCode = (String)entryData.get(KEY_COUPON_CODE);
    this.billingData = (String)entryData.get(KEY_BILLING_DATA);
    this.billingSignature = (String)entryData.get(KEY_BILLING_SIGNATURE);
  }

  public Map<String, Object> getPackageItemData() {
    return packageItemData;
  }


  public String getCouponCode() {
    return couponCode;
  }


  public String getBillingData() {
    return billingData;
  }


  public String getBillingSignature() {
    return billingSignature;
  }


  public File getOldPackageDir() {
    return oldPackageDir;
  }

  public String getProductId() {
    // Throws NullPointerException when the record had no package item map.
    return (String) getPackageItemData().get("product_id");
  }

}
