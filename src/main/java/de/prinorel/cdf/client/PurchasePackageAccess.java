/*
 * Manages the locally cached lists of purchase packages and bundles, and gives access to each
 * package's files. The lists are fetched from ContentServer and written through writeDataFile with
 * a final and a temporary file. They are read back with readDataListFromFile on every call rather
 * than kept in memory. Package directories are looked up first in the external packages directory,
 * then in the internal one, and a package counts as activated when one of them exists. Icons are
 * downloaded on first use, and content lists are either returned or streamed to a
 * ContentListHandler on a background thread.
 */
package de.prinorel.cdf.client;

import de.prinorel.cdf.client.data.AppContent;
import de.prinorel.cdf.client.data.AppContent.ContentListItem;
import de.prinorel.cdf.client.data.ContentListIterable;
import de.prinorel.cdf.client.data.FileData;
import de.prinorel.cdf.client.data.PurchasePackage;
import de.obvetec.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PurchasePackageAccess extends DataAccess {

  /**
   * Callbacks for loadContentList, all run on its background thread: setSize once with the count
   * from the stream header, then loadData for each item, then finished on success or error on any
   * Throwable, in which case finished is not called.
   */
  public interface ContentListHandler {
    void setSize(int size);
    void loadData(ContentListItem listItemData);
    void finished(Date packageUpdateTime);
    void error(Throwable error);
  }
  
  private static final String APP_CONTENT_FILE = "content_data";
  
  /**
   * The package list and the bundle list each have a final file and a temporary companion in the
   * internal packages directory, and both files are passed to writeDataFile.
   */
  private final File packagesListFile;
  private final File tempPackagesList;
  private final File bundlesListFile;
  private final File tempBundlesList;
  
  public PurchasePackageAccess(final DirectoryProvider dirProvider) {
    super(dirProvider);
    this.packagesListFile = new File(dirProvider.getInternalPackagesDir(), "package_list");
    this.tempPackagesList = new File(dirProvider.getInternalPackagesDir(), "package_list_tmp");
    this.bundlesListFile = new File(dirProvider.getInternalPackagesDir(), "bundle_list");
    this.tempBundlesList = new File(dirProvider.getInternalPackagesDir(), "bundle_list_tmp");
  }
  
  /**
   * Scans the cached package list for the first entry whose product id matches, ignoring case, and
   * returns null when the list cannot be read or nothing matches. productId must not be null,
   * because equalsIgnoreCase is called on it.
   */
  public PurchasePackage getPackageData(final String productId) {
    List<Map> packagesData = this.getPackagesData();
    if(packagesData != null) {
      for(Map itemData : packagesData) {
        if(productId.equalsIgnoreCase(PurchasePackage.getProductId(itemData))) {
          return new PurchasePackage(itemData);
        }
      }
    }
    
    return null;
  }
  
  /**
   * Any exception from reading the file is logged and turned into null, so callers see null both
   * for a missing list and for an unreadable one.
   */
  public List<Map> getPackagesData() {
    List<Map> list = null;
    try {
      list = readDataListFromFile(this.packagesListFile);
    } catch(Exception e) {
      logError(e);
    }
    return list;
  }
  
  public List<Map> getBundlesData() {
    List<Map> list = null;
    try {
      list = readDataListFromFile(this.bundlesListFile);
    } catch(Exception e) {
      logError(e);
    }
    return list;
  }
  
  /**
   * Packages are fetched and written before bundles, so if the package request throws, the bundle
   * list is left untouched.
   */
  public void updateAll() throws IOException {
    this.updatePackageData();
    this.updateBundleData();
  }

  /**
   * Downloads both lists only when the package list cannot be read, so an existing list is never
   * refreshed here. On failure the IOException goes to showPackageDownloadError and false is
   * returned.
   */
  public boolean assurePackageData() {
    if(this.getPackagesData() == null) {
      try {
        this.updateAll();
      } catch(IOException e) {
        this.showPackageDownloadError(e);
        return false; // error
      }
    }
    
    return true;
  }
  
  /**
   * Empty hook, called by assurePackageData when the download fails, that subclasses can override
   * to report the error.
   */
  protected void showPackageDownloadError(IOException e) {
  }
  
  /**
   * Copies the server's maps into a raw List<Map>, writes it as the package list and returns that
   * same list.
   */
  List<Map> updatePackageData() throws IOException {
    List<Map> packages = new ArrayList<Map>();
    final List<Map<String, Object>> maps = ContentServer.getInstance().requestAllPurchasePackages();
    packages.addAll(maps);
    this.writeDataFile(packages, this.packagesListFile, this.tempPackagesList);
    return packages;
  }
  
  private void updateBundleData() throws IOException {
    List<Map> bundles = new ArrayList<Map>();
    final List<Map<String, Object>> maps = ContentServer.getInstance().requestAllPurchaseBundles();
    bundles.addAll(maps);
    this.writeDataFile(bundles, this.bundlesListFile, this.tempBundlesList);
  }
  
  /**
   * Target directory for a package: under the external packages directory whenever the provider
   * offers one, otherwise under the internal one, with no check that it exists.
   */
  public File getPreferedPackageDir(PurchasePackage packageItemData) {
    final String productId = packageItemData.getProductId();
    final File externalPackagesDir = this.dirProvider.getExternalPackagesDir();
    return externalPackagesDir != null? new File(externalPackagesDir, productId) : this.buildInternalPackageDir(productId);
  }
  
  public File getAvailablePackageDir(PurchasePackage packageItemData) {
    final String productId = packageItemData.getProductId();
    return this.getAvailablePackageDir(productId);
  }
  
  /**
   * An existing external directory wins; otherwise the internal path is returned whether or not it
   * exists, which isActivated relies on. Example: with no external directory, product id "p1" maps
   * to internalPackagesDir/p1.
   */
  public File getAvailablePackageDir(final String productId) {
    final File externalPackagesDir = this.dirProvider.getExternalPackagesDir();
    File file;
    if(externalPackagesDir != null) {
      file = new File(externalPackagesDir, productId);
      if(file.exists()) {
        return file;
      }
    }
    
    file = this.buildInternalPackageDir(productId);
    return file;
  }
  
  protected final File buildInternalPackageDir(String productId) {
    File interPackagesDir = this.dirProvider.getInternalPackagesDir();
    return new File(interPackagesDir, productId);
  }
  
  public boolean isActivated(PurchasePackage packageItem) {
    final File packageDir = this.getAvailablePackageDir(packageItem);
    return packageDir.exists();
  }
  
  public boolean isActivated(String productId) {
    final File packageDir = this.getAvailablePackageDir(productId);
    return packageDir.exists();
  }
  
  /**
   * Icon data is a File once downloaded, a Map describing the server file before that, or anything
   * else for no icon. For a Map the file is fetched and written back into the package's map, so
   * later calls skip the download; an IOException is logged and yields null.
   */
  public File getPackageIcon(PurchasePackage packageItem) {
    Object iconData = packageItem.getIconData();
    final File result;
    if(iconData instanceof File) {
      result = (File)iconData;
    } else if(iconData instanceof Map) {
      File iconFile = null;
      try {
        final int packageId = packageItem.getDocumentId();
        final FileData fileData = new FileData((Map)iconData);
        iconFile = this.getBinaryFile(packageId, fileData, this.dirProvider.getInternalPackagesDir());
        packageItem.updateIconData(iconFile);
      } catch (IOException e) {
        logError(e.getMessage(), e);
      }
      result = iconFile;
    } else {
      result = null;
    }
    
    return result;
  }
  
  public InputStream getPackageIconStream(PurchasePackage packageItemData) throws FileNotFoundException {
    final File iconFile = this.getPackageIcon(packageItemData);
    return iconFile == null? null : new FileInputStream(iconFile);
  }
  
  /**
   * Reads the content_data file from the package's available directory and wraps each map as
   * AppContent; any failure, including a missing file, is logged and gives null.
   */
  public List<AppContent> getAppContent(PurchasePackage packageItem) {
    List<AppContent> list = null;
    try {
      final List<Map> dataList = readDataListFromFile(new File(this.getAvailablePackageDir(packageItem), APP_CONTENT_FILE));
      list = new ArrayList<AppContent>(dataList.size());
      for(Map dataMap : dataList) {
        list.add(new AppContent(dataMap));
      }
    } catch(Exception e) {
      logError(e);
    }
    return list;
  }
  
  /**
   * Returns the content list of the app content.
   * 
   * @return null if no content list is available.
   */
  public Iterable<ContentListItem> getContentList(PurchasePackage purchasePackage, AppContent appContent, Date lastUpdateTime) throws ContentForbiddenException, IOException {
    // The server is asked only when the app content declares a content list length.
    return !appContent.hasContentList()? null : ContentServer.getInstance().requestContentList(purchasePackage.getDocumentId(), appContent.getDocumentId(), lastUpdateTime);
  }
  
  /**
   * Loads the content list in a background thread and passes its items to the handler.
   * 
   * @return false if no content list is available.
   */
  public boolean loadContentList(
      final PurchasePackage purchasePackage, final AppContent appContent, final Date lastUpdateTime, final ContentListHandler handler) throws ContentForbiddenException, IOException {
    
    boolean result;
    
    if(!appContent.hasContentList()) {
      result = false;
    } else {

      // The request runs on the caller's thread, so ContentForbiddenException and IOException are
      // thrown before any thread starts; only the iteration runs in the background.
      final ContentListIterable contentListIterable = 
          ContentServer.getInstance().requestContentList(purchasePackage.getDocumentId(), appContent.getDocumentId(), lastUpdateTime);
    
      // thread!
      new Thread() {
        @Override
        public void run() {
          try {
            handler.setSize(contentListIterable.size());
            
            for(ContentListItem contentListItem : contentListIterable) {
              handler.loadData(contentListItem);
            }
            // On success the iterable is closed before finished is called; on any Throwable it is
            // closed through Streams.close and the error goes to the handler.
            contentListIterable.close();
            
            // finished receives the package's stored update time, not the lastUpdateTime passed
            // in.
            Date updateTime = purchasePackage.getUpdateTime();
            handler.finished(updateTime);
          } catch(Throwable e) {
            Streams.close(contentListIterable);
            handler.error(e);
          }
        }
      }.start();
      
      result = true;
    }
    
    return result;
  }
  
  /**
   * Files are named after the blob id inside targetDir and downloaded only when missing or empty.
   * Example: blob id 42 gives targetDir/42. A ContentForbiddenException is logged and the file is
   * returned anyway.
   */
  private File getBinaryFile(final int packageId, final FileData iconData, File targetDir) throws IOException {
    final int id = iconData.getBlobId();
    final File file = new File(targetDir, Integer.toString(id));
    if(!file.exists() || file.length() == 0) {
      try {
        ContentServer.getInstance().loadBinaryData(file, packageId, iconData, null, null);
      } catch (ContentForbiddenException e) {
        logError(e);
      }
    }
    
    return file;
  }
  
}
