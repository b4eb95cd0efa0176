/*
 * Runs the client library's jobs over HTTP against a StandInContentServer started once on a free
 * local port: news, package lists, content updates, package downloads, purchases, refunds and
 * bundles. ContentServerProperties and ContentServer are singletons shared by every test. For that
 * reason setUp sets the URL, app id, signature and gzip flag again and gives each test a new
 * device id. Tests switch the signature to "wrong" to show which calls reach the server and which
 * are answered from files cached in the temporary folder. Download listeners and content handlers
 * report into blocking queues, which the tests poll with a ten second timeout.
 */
package de.prinorel.cdf.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.obvetec.geo.GlobalPosition;
import de.prinorel.cdf.client.data.AppContent;
import de.prinorel.cdf.client.data.AppContent.ContentListItem;
import de.prinorel.cdf.client.data.ContentListIterable;
import de.prinorel.cdf.client.data.News;
import de.prinorel.cdf.client.data.PurchaseBundle;
import de.prinorel.cdf.client.data.PurchasePackage;
import de.prinorel.cdf.server.StandInContentServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client library's jobs against the content server stand-in on a free local port.
 */
public class ContentServerJobsTest {

  /**
   * KEY is the app signature the server accepts; with "wrong" in its place, requests are refused.
   */
  private static final String APP = "de.prinorel.MobileHistory", KEY = "mobilehistory-app";
  private static final String COMPLETE = "de.prinorel.MobileHistory.complete", FREE_DATA = "de.prinorel.MobileHistory.freedata";
  /**
   * The server is started on the parent folder, and the expected binaries are read from
   * DATA/binaries.
   */
  private static final File DATA = new File("stubs/contentserver/" + APP);
  private static StandInContentServer server;
  /**
   * Static, so the counter keeps rising across tests and each test gets a device id of its own.
   * The server judges purchases per device, as the forbidden message further down shows.
   */
  private static int devices = 0;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private final ContentServerProperties properties = ContentServerProperties.getInstance();
  private final ContentServer contentServer = ContentServer.getInstance();
  /**
   * Collects the errors PurchasePackageAccess hands to showPackageDownloadError, so tests can
   * count failed downloads.
   */
  private final List<IOException> failures = new ArrayList<IOException>();
  private PurchasePackageAccess packages;

  @BeforeClass
  public static void startServer() throws IOException {
    // Port 0 lets the system choose a free port, which setUp reads back through getPort. The
    // coupon WINTER2012 is used later to buy the complete package without billing data.
    server = new StandInContentServer(0, DATA.getParentFile());
    server.addCoupon(APP, "WINTER2012", 1);
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void setUp() {
    // This URL ends with a slash, and later tests also set base URLs without one.
    this.properties.setServerBaseURL("http://localhost:" + server.getPort() + "/");
    this.properties.setAppId(APP);
    this.properties.setAppSignature(KEY);
    this.properties.setDeviceId("device-" + (++devices));
    this.properties.setAcceptGZip(true);
    // The anonymous subclass records download errors in failures instead of showing them.
    this.packages = new PurchasePackageAccess(directories(this.tmp.getRoot())) {
      @Override
      protected void showPackageDownloadError(IOException e) {
        failures.add(e);
      }
    };
  }

  /**
   * No external directory is given, so lists, icons and activation folders all land in the test's
   * temporary folder.
   */
  private static DataAccess.DirectoryProvider directories(final File internal) {
    return new DataAccess.DirectoryProvider() {
      public File getExternalPackagesDir() {
        return null;
      }

      public File getInternalPackagesDir() {
        return internal;
      }
    };
  }

  /**
   * Parses an ISO-8601 instant such as 2012-01-16T10:00:00Z into a Date.
   */
  private static Date date(String text) {
    return Date.from(Instant.parse(text));
  }

  @Test
  public void newsAreDownloadedCachedAndCounted() throws IOException {
    NewsAccess newsAccess = new NewsAccess(directories(this.tmp.getRoot()));
    assertNull(newsAccess.getNews());
    List<Map> oldNews = new ArrayList<Map>();
    oldNews.add(new HashMap<String, String>(Map.of(News.TITLE, "MobileHistory erschienen")));
    // The old list is written as news_list in the same folder that NewsAccess reads, so it acts as
    // the cached news.
    ContentHelper.writeDataFile(oldNews, new File(this.tmp.getRoot(), "news_list"), null);

    // updateAll reports 2, while the list afterwards holds 3 entries, the one written beforehand
    // among them.
    assertEquals(2, newsAccess.updateAll());

    List<News> news = newsAccess.getNews();
    assertEquals(3, news.size());
    assertEquals("Schloss Babelsberg aufgenommen", news.get(1).getTitle());
    assertEquals("http://www.site-de.example/news.php?id=2", news.get(1).getLink());
    // The timestamp is compared as epoch milliseconds in a Long.
    assertEquals(Long.valueOf(date("2012-01-16T10:00:00Z").getTime()), news.get(1).getTimestamp());
  }

  @Test
  public void purchasePackagesAreListedCachedAndActivatedByDirectory() throws IOException {
    this.properties.setAppSignature("wrong");
    // With the wrong signature, the first list download fails: assurePackageData returns false and
    // reports exactly one error.
    assertFalse(this.packages.assurePackageData());
    assertEquals(1, this.failures.size());
    this.properties.setAppSignature(KEY);
    assertTrue(this.packages.assurePackageData());
    assertTrue(new File(this.tmp.getRoot(), "package_list").exists() && new File(this.tmp.getRoot(), "bundle_list").exists());
    this.properties.setAppSignature("wrong");
    assertTrue(this.packages.assurePackageData()); // the list is there: no download
    // The error count is still 1, so the wrong signature caused no second request.
    assertEquals(1, this.failures.size());

    // The lookup by product id is expected to ignore case.
    PurchasePackage complete = this.packages.getPackageData(COMPLETE.toUpperCase());
    assertFalse(complete.isFree());
    assertEquals(Integer.valueOf(2), complete.getPriceTier());
    PurchasePackage freeData = this.packages.getPackageData(FREE_DATA);
    assertTrue(freeData.isFree());
    assertTrue(freeData.isExpired());
    assertEquals(date("2012-03-12T09:00:00Z"), freeData.getUpdateTime());

    this.properties.setAppSignature(KEY);
    // The icon is downloaded to a file whose bytes equal the served binary. With the wrong
    // signature the second call still returns the same file, so it comes from the cache.
    File icon = this.packages.getPackageIcon(complete);
    assertArrayEquals(Files.readAllBytes(new File(DATA, "binaries/complete.png").toPath()), Files.readAllBytes(icon.toPath()));
    this.properties.setAppSignature("wrong");
    assertEquals(icon, this.packages.getPackageIcon(complete));

    assertFalse(this.packages.isActivated(complete));
    // A package counts as activated once a directory named after its product id exists in the
    // internal folder, whether it is asked for by package or by product id.
    new File(this.tmp.getRoot(), COMPLETE).mkdir();
    assertTrue(this.packages.isActivated(COMPLETE));
  }

  @Test
  public void contentUpdatesHoldOnlyLaterChanges() throws Exception {
    // updateAll fills the package list so that getPackageData can find the free data package.
    this.packages.updateAll();
    final PurchasePackage freeData = this.packages.getPackageData(FREE_DATA);
    int packageId = freeData.getDocumentId();
    Date since = date("2012-02-15T00:00:00Z");
    // The change count depends on the since date: five items from 2011-12-19, none from the
    // package's own update time, and three from 2012-02-15.
    assertEquals(5, new AppContent(this.contentServer.requestAppContentUpdate(packageId, date("2011-12-19T00:00:00Z")).get(0)).getContentListSize());
    assertEquals(0, new AppContent(this.contentServer.requestAppContentUpdate(packageId, freeData.getUpdateTime()).get(0)).getContentListSize());
    AppContent appContent = new AppContent(this.contentServer.requestAppContentUpdate(packageId, since).get(0));
    assertEquals(3, appContent.getContentListSize());

    // Only items changed after since are listed. Deleted items still carry poi_id, and the other
    // fields are checked only on the items that were kept.
    ContentListIterable items = this.contentServer.requestContentList(packageId, appContent.getDocumentId(), since);
    List<String> poiIds = new ArrayList<String>();
    for(ContentListItem item : items) {
      Map poi = item.getListItemData();
      poiIds.add(poi.get("poi_id") + (item.isDeleted() ? " deleted" : ""));
      if(!item.isDeleted()) {
        // Parsing every position is part of the check, alongside the required label, city and
        // country fields.
        GlobalPosition.parseGlobalPosition((String)poi.get("position"));
        assertTrue(poi.get("label_en") != null && poi.get("city_en") != null && poi.get("country") != null);
      }
    }
    assertEquals(List.of("1", "2 deleted", "1003"), poiIds);

    // Handler calls are queued and polled with a timeout, so the assertions do not depend on which
    // thread makes them.
    final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    // A one-element array lets the anonymous handler read a flag that the test switches later.
    final boolean[] failing = {false};
    PurchasePackageAccess.ContentListHandler handler = new PurchasePackageAccess.ContentListHandler() {
      public void setSize(int size) {
        events.add(size);
      }

      public void loadData(ContentListItem item) {
        if(failing[0] && item.isDeleted()) {
          throw new IllegalStateException("handler failed");
        }
        events.add(item.getListItemData().get("poi_id"));
      }

      public void finished(Date packageUpdateTime) {
        events.add(packageUpdateTime);
      }

      public void error(Throwable error) {
        events.add(error.getMessage());
      }
    };
    // Expected order: setSize with 3, then the items 1, 2 and 1003, then finished with the
    // package's update time.
    assertTrue(this.packages.loadContentList(freeData, appContent, since, handler));
    for(Object expected : new Object[] {3, 1, 2, 1003, freeData.getUpdateTime()}) {
      assertEquals(expected, events.poll(10, TimeUnit.SECONDS));
    }
    // Now the handler throws on the deleted item. After 3 and 1, its message comes back through
    // error, and loadContentList still returns true.
    failing[0] = true;
    assertTrue(this.packages.loadContentList(freeData, appContent, since, handler));
    for(Object expected : new Object[] {3, 1, "handler failed"}) {
      assertEquals(expected, events.poll(10, TimeUnit.SECONDS));
    }
  }

  @Test
  public void packagesAreBoughtDownloadedQueuedAndRefused() throws Exception {
    this.packages.updateAll();
    Map<String, Object> complete = this.packages.getPackageData(COMPLETE).getItemData();
    Map<String, Object> freeData = this.packages.getPackageData(FREE_DATA).getItemData();
    File dir = this.tmp.newFolder("downloads");
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    PackageDownloader downloader = downloader(dir, events);

    // The free package downloads without any purchase and leaves content_data in its folder.
    downloader.addForDownload(freeData, null);
    assertEquals("finished " + FREE_DATA, events.poll(10, TimeUnit.SECONDS));
    assertTrue(new File(dir, FREE_DATA + "/content_data").exists());

    downloader.addForDownload(complete, null);
    // The complete package is not bought for this device: the download is refused, not left
    // queued, and no folder is made.
    assertEquals("forbidden " + COMPLETE + " is not purchased for this device", events.poll(10, TimeUnit.SECONDS));
    assertFalse(downloader.isQueued(complete));
    assertFalse(new File(dir, COMPLETE).exists());

    File packageDir = new File(dir, COMPLETE);
    packageDir.mkdir();
    Files.write(new File(packageDir, "112").toPath(), new byte[] {1, 2, 3}); // cut off by an interrupted download
    // With the coupon the download succeeds, and the loop below shows that file 112 now holds the
    // whole binary.
    downloader.addForDownload(complete, null, "WINTER2012");
    assertEquals("finished " + COMPLETE, events.poll(10, TimeUnit.SECONDS));
    // Each entry pairs a file name in the package folder with its source binary. The embedded
    // image is kept under embedded_images.
    for(String binary : new String[] {"111:tor.png", "112:fuehrung.wav", "113:quellen.txt", "114:karte.png", "embedded_images/karte.png:karte.png"}) {
      String[] names = binary.split(":");
      assertArrayEquals(Files.readAllBytes(new File(DATA, "binaries/" + names[1]).toPath()), Files.readAllBytes(new File(packageDir, names[0]).toPath()));
    }

    // a failed download stays queued and resumes
    File failingDir = this.tmp.newFolder("failing");
    this.properties.setServerBaseURL("http://localhost:" + server.getPort() + "/nowhere");
    downloader(failingDir, events).addForDownload(freeData, null);
    assertTrue(events.poll(10, TimeUnit.SECONDS).startsWith("error "));
    assertEquals(1, ((List)ContentHelper.readDataFile(new File(failingDir, "downloads.todo"))).size());
    this.properties.setServerBaseURL("http://localhost:" + server.getPort());
    downloader(failingDir, events).checkForDownload();
    assertEquals("finished " + FREE_DATA, events.poll(10, TimeUnit.SECONDS));
    assertEquals(0, ((List)ContentHelper.readDataFile(new File(failingDir, "downloads.todo"))).size());

    // another device buys with billing data
    this.properties.setDeviceId("billing-device");
    File billingDir = this.tmp.newFolder("billing");
    try {
      // Empty billing data is refused with INVALID_BILLING, thrown from addForDownload itself
      // rather than reported to the listener.
      downloader(billingDir, events).addForDownload(complete, null, "{}", "signature");
      fail();
    } catch(ContentForbiddenException e) {
      assertEquals("INVALID_BILLING", e.getType());
    }
    // Billing data naming the product id in lower case with purchaseState 0 is accepted.
    String billingData = "{\"orders\":[{\"productId\":\"de.prinorel.mobilehistory.complete\",\"purchaseState\":0}]}";
    downloader(billingDir, events).addForDownload(complete, null, billingData, "signature");
    assertEquals("finished " + COMPLETE, events.poll(10, TimeUnit.SECONDS));
    assertTrue(new File(billingDir, COMPLETE + "/112").exists());
  }

  /**
   * Builds a downloader with a silent error logger. Its error, forbidden and finished callbacks
   * become strings on the queue, and the remaining callbacks do nothing.
   */
  private PackageDownloader downloader(File dir, final BlockingQueue<String> events) {
    PackageDownloader downloader = new PackageDownloader(dir);
    downloader.setErrorLogger((message, t) -> { });
    downloader.registerDownloadListener(new PackageDownloader.DownloadListener() {
      public void startBinary(String productId, String file, long binarySize) {
      }

      public void ignoreBinary(String productId, String file, long binarySize) {
      }

      public void currentBinaryState(String productId, String file, int byteCount) {
      }

      public void downloadError(String message, Throwable t) {
        events.add("error " + message);
      }

      public void downloadForbidden(String message) {
        events.add("forbidden " + message);
      }

      public void downloadStarted(PackageDownloadEntry downloadEntry) {
      }

      public void downloadFinished(PackageDownloadEntry downloadEntry, File downloadPackageDir) {
        events.add("finished " + downloadPackageDir.getName());
      }
    });
    return downloader;
  }

  @Test
  public void refundsAndBundlesListTheirPackages() throws Exception {
    // Buying package 1 with the coupon and refunding it returns its product id. A second refund
    // returns an empty list.
    this.contentServer.purchaseAppContent(1, "WINTER2012");
    assertEquals(List.of(COMPLETE), this.contentServer.refundAppContent(1));
    assertEquals(List.of(), this.contentServer.refundAppContent(1));

    // The first bundle holding package 2 lists packages 1 and 2.
    List<Map<String, Object>> bundles = this.contentServer.requestPurchaseBundlesForPackage(2);
    assertEquals(List.of(1, 2), PurchaseBundle.getPurchasePackages(bundles.get(0)));
    List<String> productIds = new ArrayList<String>();
    // Listing a bundle's packages without billing data does not unlock them: package 1 stays
    // NOT_PURCHASED until the call with billing data for the bundle's product. Refunding the
    // bundle then returns both product ids.
    for(Map<String, Object> pkg : this.contentServer.requestBundlePackages(1, null, null)) {
      productIds.add(PurchasePackage.getProductId(pkg));
    }
    assertEquals(List.of(COMPLETE, FREE_DATA), productIds);
    try {
      this.contentServer.requestAppContent(1);
      fail();
    } catch(ContentForbiddenException e) {
      assertEquals("NOT_PURCHASED", e.getType());
    }
    this.contentServer.requestBundlePackages(1, "{\"productId\":\"de.prinorel.mobilehistory.bundle\"}", "signature");
    assertEquals("Vollversion", this.contentServer.requestAppContent(1).get(0).get(AppContent.HEADLINE));
    assertEquals(List.of(COMPLETE, FREE_DATA), this.contentServer.refundBundlePackages(1));
  }

  @Test
  public void wrongSignatureIsRefusedAndGzipChangesNothing() throws Exception {
    // A wrong signature is refused with the type INVALID_SIGNATURE and a readable message.
    this.properties.setAppSignature("wrong");
    try {
      this.contentServer.requestContentList(2, 21);
      fail();
    } catch(ContentForbiddenException e) {
      assertEquals("INVALID_SIGNATURE", e.getType());
      assertEquals("The request signature is wrong", e.getMessage());
    }
    this.properties.setAppSignature(KEY);
    List<Object> lists = new ArrayList<Object>();
    // The same app content and content list are fetched with and without gzip, and the two results
    // must match element for element.
    for(boolean gzip : new boolean[] {true, false}) {
      this.properties.setAcceptGZip(gzip);
      List<Object> list = new ArrayList<Object>(this.contentServer.requestAppContent(2, RequestProperties.CONTENT_LENGTH_WITH_GZIP));
      for(ContentListItem item : this.contentServer.requestContentList(2, 21)) {
        list.add(item.getListItemData());
      }
      lists.add(list);
    }
    assertEquals(6, ((List)lists.get(0)).size());
    assertEquals(lists.get(0), lists.get(1));
  }

  @Test
  public void answerOfAClassOutsideTheProtocolIsRefused() throws Exception {
    // A plain HttpServer answers with a serialized list holding a File. The client refuses it with
    // InvalidClassException naming java.io.File.
    HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    other.createContext("/", exchange -> {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(new ArrayList<Object>(List.of(new File("news"))));
      }
      exchange.sendResponseHeaders(200, bytes.size());
      exchange.getResponseBody().write(bytes.toByteArray());
      exchange.close();
    });
    other.start();
    this.properties.setServerBaseURL("http://localhost:" + other.getAddress().getPort());
    try {
      this.contentServer.requestNews();
      fail();
    } catch(InvalidClassException e) {
      assertEquals("java.io.File", e.classname);
    } finally {
      // Stopped in finally so the port is freed even when an assertion fails.
      other.stop(0);
    }
  }

}
