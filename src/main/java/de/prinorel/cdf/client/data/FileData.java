/*
 * Reads the id, size, name and query of a file descriptor map, either through static helpers on a
 * raw map or through an instance wrapping one.
 */
package de.prinorel.cdf.client.data;

import de.obvetec.util.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileData {

  public static final String DATA_ID = "id";
  public static final String DATA_SIZE = "size";
  public static final String DATA_NAME = "name";
  public static final String DATA_QUERY = "query";
  
  private final Map itemData;
  
  public FileData(Map fileItemData) {
    this.itemData = fileItemData;
  }
  
  /**
   * The id and the size must be present and numeric, since both are unboxed through a Number cast.
   */
  public static int getBlobId(Map binaryItemData) {
    return ((Number)binaryItemData.get(DATA_ID)).intValue();
  }
  
  public static long getSize(Map binaryItemData) {
    return ((Number)binaryItemData.get(DATA_SIZE)).longValue();
  }
  
  public int getBlobId() {
    return getBlobId(this.itemData);
  }
  
  public long getSize() {
    return getSize(this.itemData);
  }
  
  public String getName() {
    return (String)this.itemData.get(DATA_NAME);
  }
  
  public String getQueryString() {
    return (String)this.itemData.get(DATA_QUERY);
  }
  
  public Map<String, String> getQueryMap() {
    return parseQueryAsParameterMap(this.getQueryString());
  }
  
  /**
   * Splits the query on '&', then each part with Strings.splitAtFirst on '=', using element 0 as
   * the key and element 1 as the value; a repeated key keeps its last value.
   */
  private static Map<String, String> parseQueryAsParameterMap(final String query) {
    final List<String> params = Strings.split(query, '&');
    Map<String, String> paramMap = new HashMap<String, String>(4);
    for(String s : params) {
      final String[] pair = Strings.splitAtFirst(s, '=');
      paramMap.put(pair[0], pair[1]);
    }
    return paramMap;
  }
  
}
