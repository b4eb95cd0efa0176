/*
 * Stand-in for the content server that de.prinorel.cdf.client.ContentServer talks to; the real one
 * can't be had. A small HTTP server (the JDK's HttpServer) on this machine that answers
 * GET /CDFAction/<action>?<params>&rsi=<signature> from the plain data files of a directory
 * (stubs/contentserver): one subdirectory per app id holding its signature key, news, packages,
 * bundles, app contents, sections, content lists and binaries. Purchases live in memory while it
 * runs.
 */
package de.prinorel.cdf.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Starts with: java -cp target/classes de.prinorel.cdf.server.StandInContentServer [port [data dir]]
 */
public class StandInContentServer {

  private final Map<String, App> apps = new HashMap<String, App>();
  private final HttpServer server;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
    File dataDir = new File(args.length > 1 ? args[1] : "stubs/contentserver");
    StandInContentServer server = new StandInContentServer(port, dataDir);
    System.out.println("Content server stand-in at http://localhost:" + server.getPort() + " serving " + dataDir);
  }

  /**
   * Reads the data and starts serving on the loopback interface; port 0 takes a free port.
   */
  public StandInContentServer(int port, File dataDir) throws IOException {
    for(File appDir : dataDir.listFiles(File::isDirectory)) {
      this.apps.put(appDir.getName(), new App(appDir));
    }
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    this.server.createContext("/CDFAction/", this::handle);
    this.server.setExecutor(Executors.newCachedThreadPool());
    this.server.start();
  }

  public int getPort() {
    return this.server.getAddress().getPort();
  }

  public void stop() {
    this.server.stop(0);
  }

  /**
   * Lets a coupon code buy the package. The data files hold no coupons: only tests add them.
   */
  public void addCoupon(String appId, String couponCode, int packageId) {
    this.apps.get(appId).coupons.put(couponCode, packageId);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
      App app = this.apps.get(params.get("app"));
      if(app == null) {
        throw new Refusal("UNKNOWN_APP", "Unknown app " + params.get("app"));
      }
      String signature = params.remove("rsi");
      if(!sign(params, app.signatureKey).equalsIgnoreCase(signature)) {
        throw new Refusal("INVALID_SIGNATURE", "The request signature is wrong");
      }
      Object answer = app.answer(exchange.getRequestURI().getPath().substring("/CDFAction/".length()), params);
      byte[] body = answer instanceof byte[] ? (byte[])answer : serialize(answer);
      String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
      if(acceptEncoding != null && acceptEncoding.contains("gzip")) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
          gzip.write(body);
        }
        body = bytes.toByteArray();
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
      }
      // chunked unless the client asks for the length
      exchange.sendResponseHeaders(200, "true".equals(params.get("send_content_length")) && body.length > 0 ? body.length : 0);
      try(OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } catch(Refusal refusal) {
      exchange.getResponseHeaders().set("X-de.obvetec.cf-ERROR", refusal.type);
      exchange.getResponseHeaders().set("X-de.obvetec.cf-ERROR_MESSAGE", refusal.getMessage());
      exchange.sendResponseHeaders(403, -1);
    } catch(RuntimeException e) {
      byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(e instanceof UnsupportedOperationException ? 404 : 400, message.length);
      exchange.getResponseBody().write(message);
    } finally {
      exchange.close();
    }
  }

  private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
    Map<String, String> params = new HashMap<String, String>();
    for(String part : query == null ? new String[0] : query.split("&")) {
      int eq = part.indexOf('=');
      String value = eq < 0 ? "" : part.substring(eq + 1);
      params.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"), URLDecoder.decode(value, "UTF-8"));
    }
    return params;
  }

  /**
   * MD5 hex of "k1=v1&k2=v2&...&rsikey=<key>" over the parameters sorted by name.
   */
  private static String sign(Map<String, String> params, String signatureKey) {
    StringBuilder text = new StringBuilder();
    for(Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
      text.append(param.getKey()).append('=').append(param.getValue()).append('&');
    }
    text.append("rsikey=").append(signatureKey);
    try {
      StringBuilder hex = new StringBuilder();
      for(byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch(NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] serialize(Object... objects) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      for(Object object : objects) {
        if(object instanceof Integer) {
          out.writeInt((Integer)object);
        } else {
          out.writeObject(object);
        }
      }
    }
    return bytes.toByteArray();
  }

  private static Date parseDate(String text) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    try {
      return format.parse(text);
    } catch(ParseException e) {
      throw new IllegalArgumentException("Not a date: " + text);
    }
  }

  /**
   * Reads a '|'-separated table whose first line names the keys; a key may end in ":int",
   * ":date" or ":flag" (any text gives Boolean.TRUE). Empty cells and '#' lines are left out.
   */
  private static List<Map<String, Object>> readTable(File file) throws IOException {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    String[] keys = null;
    for(String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      if(line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] cells = line.split("\\|", -1);
      if(keys == null) {
        keys = cells;
        continue;
      }
      Map<String, Object> row = new HashMap<String, Object>();
      for(int i = 0; i < keys.length && i < cells.length; i++) {
        String key = keys[i], type = key.substring(key.lastIndexOf(':') + 1), cell = cells[i];
        if(cell.isEmpty()) {
          continue;
        }
        boolean typed = type.matches("int|date|flag");
        Object value = !typed ? cell : type.equals("int") ? Integer.valueOf(cell) : type.equals("date") ? parseDate(cell) : Boolean.TRUE;
        row.put(typed ? key.substring(0, key.lastIndexOf(':')) : key, value);
      }
      rows.add(row);
    }
    return rows;
  }

  @SuppressWarnings("serial")
  private static class Refusal extends Exception {
    final String type;

    Refusal(String type, String message) {
      super(message);
      this.type = type;
    }
  }

  /**
   * One app's data and the purchases made for its devices.
   */
  private static class App {
    final File dir;
    final String signatureKey;
    final List<Map<String, Object>> news, packages, bundles, contents, sections, binaries;
    final Map<String, List<Map<String, Object>>> contentLists = new HashMap<String, List<Map<String, Object>>>();
    final Map<String, Integer> coupons = new HashMap<String, Integer>();
    final Map<String, Set<Integer>> purchases = new HashMap<String, Set<Integer>>();

    App(File dir) throws IOException {
      this.dir = dir;
      this.signatureKey = new String(Files.readAllBytes(new File(dir, "signature.txt").toPath()), StandardCharsets.UTF_8).trim();
      this.news = readTable(new File(dir, "news.txt"));
      this.packages = readTable(new File(dir, "packages.txt"));
      this.bundles = readTable(new File(dir, "bundles.txt"));
      this.contents = readTable(new File(dir, "contents.txt"));
      this.sections = readTable(new File(dir, "sections.txt"));
      this.binaries = readTable(new File(dir, "binaries.txt"));
      for(Map<String, Object> content : this.contents) {
        String list = (String)content.get("content_list");
        if(list != null) {
          this.contentLists.put(list, readTable(new File(dir, list)));
        }
      }
    }

    Object answer(String action, Map<String, String> params) throws Refusal, IOException {
      switch(action) {
        case "getNews":
          List<Map<String, Object>> newsList = new ArrayList<Map<String, Object>>();
          for(Map<String, Object> row : this.news) {
            Map<String, Object> item = new HashMap<String, Object>(row);
            item.put("timestamp", ((Date)row.get("timestamp")).getTime());
            newsList.add(item);
          }
          return newsList;
        case "getPurchasePackages":
          String couponCode = params.get("coupon_code");
          if(couponCode != null && !this.coupons.containsKey(couponCode)) {
            throw new Refusal("INVALID_COUPON", "Unknown coupon code " + couponCode);
          }
          List<Map<String, Object>> packageList = new ArrayList<Map<String, Object>>();
          for(Map<String, Object> row : this.packages) {
            if(couponCode == null || row.get("id").equals(this.coupons.get(couponCode))) {
              packageList.add(packageItem(row));
            }
          }
          return packageList;
        case "getPurchaseBundles":
          List<Map<String, Object>> bundleList = new ArrayList<Map<String, Object>>();
          for(Map<String, Object> row : this.bundles) {
            List<Integer> ids = bundlePackageIds(row);
            if(params.get("purchase_package") == null || ids.contains(Integer.valueOf(params.get("purchase_package")))) {
              Map<String, Object> bundle = new HashMap<String, Object>(row);
              bundle.remove("packages");
              List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
              for(Integer id : ids) {
                entries.add(new HashMap<String, Object>(Map.of("purchasepackage", packageItem(find(this.packages, id)))));
              }
              bundle.put("purchasepackages", entries);
              bundleList.add(bundle);
            }
          }
          return bundleList;
        case "getBundlePackages":
          Map<String, Object> bundle = find(this.bundles, Integer.valueOf(params.get("purchase_bundle")));
          if(params.get("refund") != null) {
            return refund(params.get("did"), bundlePackageIds(bundle));
          }
          if(params.get("billing_data") != null) {
            checkBilling(params, (String)bundle.get("product_id"));
            purchasesOf(params.get("did")).addAll(bundlePackageIds(bundle));
          }
          List<Map<String, Object>> bundlePackages = new ArrayList<Map<String, Object>>();
          for(Integer id : bundlePackageIds(bundle)) {
            bundlePackages.add(packageItem(find(this.packages, id)));
          }
          return bundlePackages;
        case "getAppContent":
          return appContent(params);
        default:
          throw new UnsupportedOperationException("Unknown action " + action);
      }
    }

    private Object appContent(Map<String, String> params) throws Refusal, IOException {
      Map<String, Object> pkg = find(this.packages, Integer.valueOf(params.get("purchase_package")));
      int packageId = (Integer)pkg.get("id");
      String did = params.get("did");
      if("true".equals(params.get("refund"))) {
        return refund(did, List.of(packageId));
      }
      if(params.get("binary") != null && params.get("binary").equals(String.valueOf(pkg.get("icon")))) {
        return binaryBytes((Integer)pkg.get("icon"));
      }
      if(params.get("coupon_code") != null || params.get("billing_data") != null) {
        if(pkg.get("free") == null) {
          if(params.get("coupon_code") == null) {
            checkBilling(params, (String)pkg.get("product_id"));
          } else if(!Integer.valueOf(packageId).equals(this.coupons.get(params.get("coupon_code")))) {
            throw new Refusal("INVALID_COUPON", "The coupon code is not valid for " + pkg.get("product_id"));
          }
        }
        purchasesOf(did).add(packageId);
      }
      if(pkg.get("free") == null && !purchasesOf(did).contains(packageId)) {
        throw new Refusal("NOT_PURCHASED", pkg.get("product_id") + " is not purchased for this device");
      }
      if("true".equals(params.get("purchase_only"))) {
        return new byte[0];
      }
      Date lastUpdate = params.get("last_update") == null ? null : parseDate(params.get("last_update"));
      List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
      for(Map<String, Object> content : this.contents) {
        if(!pkg.get("id").equals(content.get("package"))) {
          continue;
        }
        if(params.get("binary") != null) {
          if(binaryIds(content).contains(Integer.valueOf(params.get("binary")))) {
            return binaryBytes(Integer.valueOf(params.get("binary")));
          }
        } else if(params.get("content_list") != null) {
          if(content.get("id").toString().equals(params.get("content_list")) && content.get("content_list") != null) {
            List<Map<String, Object>> items = changedItems(content, lastUpdate);
            List<Object> stream = new ArrayList<Object>(items);
            stream.add(0, items.size());
            return serialize(stream.toArray());
          }
        } else {
          result.add(contentItem(content, lastUpdate));
        }
      }
      if(params.get("binary") != null || params.get("content_list") != null) {
        throw new IllegalArgumentException("Not in " + pkg.get("product_id") + ": " + params);
      }
      return result;
    }

    private Map<String, Object> contentItem(Map<String, Object> content, Date lastUpdate) {
      Map<String, Object> item = new HashMap<String, Object>(content);
      item.remove("package");
      item.remove("changed");
      item.remove("content_list");
      List<Map<String, Object>> sectionList = new ArrayList<Map<String, Object>>();
      for(Map<String, Object> row : this.sections) {
        if(content.get("id").equals(row.get("content"))) {
          Map<String, Object> section = new HashMap<String, Object>(row);
          section.remove("content");
          for(String key : new String[] {"image", "audio", "file"}) {
            if(row.get(key) != null) {
              section.put(key, fileData((Integer)row.get(key)));
            }
          }
          sectionList.add(section);
        }
      }
      item.put("sections", sectionList);
      if(content.get("embedded_images") != null) {
        List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
        for(String id : ((String)content.get("embedded_images")).split(",")) {
          images.add(fileData(Integer.valueOf(id)));
        }
        item.put("embedded_images", images);
      }
      if(content.get("content_list") != null) {
        item.put("content_list_length", changedItems(content, lastUpdate).size());
      }
      return item;
    }

    /**
     * The content list's items changed after lastUpdate (all when null), without their date.
     */
    private List<Map<String, Object>> changedItems(Map<String, Object> content, Date lastUpdate) {
      List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
      for(Map<String, Object> row : this.contentLists.get(content.get("content_list"))) {
        if(lastUpdate == null || ((Date)row.get("changed")).after(lastUpdate)) {
          Map<String, Object> item = new HashMap<String, Object>(row);
          item.remove("changed");
          items.add(item);
        }
      }
      return items;
    }

    private List<Integer> binaryIds(Map<String, Object> content) {
      List<Integer> ids = new ArrayList<Integer>();
      for(Map<String, Object> row : this.sections) {
        if(content.get("id").equals(row.get("content"))) {
          for(String key : new String[] {"image", "audio", "file"}) {
            if(row.get(key) != null) {
              ids.add((Integer)row.get(key));
            }
          }
        }
      }
      if(content.get("embedded_images") != null) {
        for(String id : ((String)content.get("embedded_images")).split(",")) {
          ids.add(Integer.valueOf(id));
        }
      }
      return ids;
    }

    /**
     * The package row with its update time (latest change of its contents and their lists), data
     * size (its binaries and serialized contents), expiry state and icon as file data.
     */
    private Map<String, Object> packageItem(Map<String, Object> row) throws IOException {
      Map<String, Object> item = new HashMap<String, Object>(row);
      Date updateTime = null;
      long dataSize = 0;
      for(Map<String, Object> content : this.contents) {
        if(row.get("id").equals(content.get("package"))) {
          List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>(List.of(content));
          if(content.get("content_list") != null) {
            changes.addAll(this.contentLists.get(content.get("content_list")));
            dataSize += serialize(changedItems(content, null).toArray()).length;
          }
          for(Map<String, Object> change : changes) {
            Date changed = (Date)change.get("changed");
            updateTime = updateTime == null || changed.after(updateTime) ? changed : updateTime;
          }
          for(Integer id : binaryIds(content)) {
            dataSize += binaryFile(id).length();
          }
          dataSize += serialize(contentItem(content, null)).length;
        }
      }
      item.put("update_time", updateTime);
      item.put("data_size", dataSize);
      Date expires = (Date)row.get("expires_time");
      item.put("is_expired", expires != null && expires.before(new Date()));
      if(row.get("icon") != null) {
        item.put("icon", fileData((Integer)row.get("icon")));
      }
      return item;
    }

    private List<Integer> bundlePackageIds(Map<String, Object> bundle) {
      List<Integer> ids = new ArrayList<Integer>();
      for(String id : ((String)bundle.get("packages")).split(",")) {
        ids.add(Integer.valueOf(id));
      }
      return ids;
    }

    private Map<String, Object> fileData(int binaryId) {
      Map<String, Object> fileData = new HashMap<String, Object>();
      fileData.put("id", binaryId);
      fileData.put("name", find(this.binaries, binaryId).get("name"));
      fileData.put("size", binaryFile(binaryId).length());
      fileData.put("query", "binary=" + binaryId);
      return fileData;
    }

    private File binaryFile(int binaryId) {
      return new File(this.dir, "binaries/" + find(this.binaries, binaryId).get("name"));
    }

    private byte[] binaryBytes(int binaryId) throws IOException {
      return Files.readAllBytes(binaryFile(binaryId).toPath());
    }

    private Set<Integer> purchasesOf(String did) throws Refusal {
      if(did == null) {
        throw new Refusal("NO_DEVICE", "Purchases need a device id");
      }
      synchronized(this.purchases) {
        return this.purchases.computeIfAbsent(did, key -> Collections.synchronizedSet(new HashSet<Integer>()));
      }
    }

    /**
     * Drops the device's purchases of the packages; answers the product ids actually dropped.
     */
    private List<Map<String, String>> refund(String did, List<Integer> packageIds) throws Refusal {
      List<Map<String, String>> deleted = new ArrayList<Map<String, String>>();
      for(Integer id : packageIds) {
        if(purchasesOf(did).remove(id)) {
          deleted.add(new HashMap<String, String>(Map.of("deleted_package", (String)find(this.packages, id).get("product_id"))));
        }
      }
      return deleted;
    }

    /**
     * Billing data count as a purchase when they name the product (in any case) and come signed.
     */
    private static void checkBilling(Map<String, String> params, String productId) throws Refusal {
      String data = params.get("billing_data"), signature = params.get("billing_signature");
      if(data == null || signature == null || signature.isEmpty() || !data.toLowerCase().contains(productId.toLowerCase())) {
        throw new Refusal("INVALID_BILLING", "The billing data confirm no purchase of " + productId);
      }
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, Integer id) {
      for(Map<String, Object> row : rows) {
        if(row.get("id").equals(id)) {
          return row;
        }
      }
      throw new IllegalArgumentException("No item " + id);
    }
  }

}
