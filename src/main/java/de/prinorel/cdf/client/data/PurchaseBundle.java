/*
 * Static helpers that read fields straight from a bundle map; instances hold no state.
 */
package de.prinorel.cdf.client.data;

import de.obvetec.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PurchaseBundle {

  public static final String ID = "id";
  public static final String PRODUCT_ID = "product_id";
  public static final String HEADLINE = "headline";
  public static final String SUBTITLE = "subtitle";
  public static final String TEXT = "text";
  public static final String PRICE_TIER = "price_tier";
  
  public static final String PURCHASE_PACKAGES = "purchasepackages";
  
  public PurchaseBundle() {
  }
  
  public static int getDocumentId(Map bundleItemData) {
    return ((Number)bundleItemData.get(ID)).intValue();
  }
  
  /**
   * Each entry nests its package under "purchasepackage", and the ids found there are collected in
   * order, skipping entries without an id. Example: [{purchasepackage:{id:7}},
   * {purchasepackage:{}}] gives [7].
   */
  public static List<Integer> getPurchasePackages(Map bundleItemData) {
    final List<Map> packages = (List<Map>)bundleItemData.get(PURCHASE_PACKAGES);
    final List<Integer> result = new ArrayList<Integer>(packages.size());
    for(Map map : packages) {
      map = (Map)map.get("purchasepackage");
      Integer ppId = (Integer)map.get(ID);
      if(ppId != null) {
        result.add(ppId);
      }
    }
    return result;
  }
  
  /**
   * The tier is stored as a String and passed to Numbers.parseInteger with null as the second
   * argument.
   */
  public static Integer getPriceTier(Map bundleItemData) {
    return Numbers.parseInteger((String)bundleItemData.get(PRICE_TIER), null);
  }
  
}
