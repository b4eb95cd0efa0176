package de.prinorel.cdf.client;

import de.prinorel.cdf.client.data.AppContent;
import de.prinorel.cdf.client.data.FileData;
import de.prinorel.cdf.client.data.PurchasePackage;
import de.obvetec.util.Files;
import de.obvetec.util.Streams;
import de.obvetec.util.io.ByteCountingInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageDownloader {
  public static final String FILE_NAME_CONTENT_DATA="content_data";
  public static final String EMBEDDED_IMAGES_DIR="embedded_images";
  
  private final File downloadDir;

  private ErrorLogger errorLogger;

  private DownloadListener listener=null;

  private DownloadThread downloadThread=null;

  private FilenameFilter filenameFilter=null;

  private BinaryModeSelector binaryModeSelector=null;
  
  /**
   * Volatile because the download thread writes it while isCurrentDownload reads it from other
   * threads.
   */
  private volatile String currentDownloadPackage=null;
  
  /**
   * Each element is a raw map keyed by the PackageDownloadEntry KEY_ constants, so that
   * initDownloadList can read the list back through ObjectInputStream.
   */
  private final List<Map<String, Object>> downloadEntries;

  
  
  private class DownloadThread extends Thread {

    
    public DownloadThread() {
      super();
      setPriority(MIN_PRIORITY);
    }
    
    @SuppressWarnings("unchecked")
    public void run() {
      PackageDownloadEntry downloadEntry;
      // Index of the next entry, which only moves past failed entries, since a removed entry
      // shifts the next one into the same slot; for a queue A, B, C where A fails, pos becomes 1,
      // B succeeds and is removed, and C is then at 1.
      int pos=0;
      while (true) {
        Map<String, Object> entryData;
        synchronized (downloadEntries) {
          if (downloadEntries.size()>pos)
            entryData=downloadEntries.get(pos);
          else {
            // cleared while holding the lock, so an entry added afterwards starts a new thread
            downloadThread=null;
            break;
          }
        }
        downloadEntry = new PackageDownloadEntry(entryData);
        notifyStarted(downloadEntry);
        currentDownloadPackage=downloadEntry.getProductId();
        try {
          File downloadPackageDir=executeDownload(downloadEntry);
          if (downloadPackageDir!=null) {
            synchronized (downloadEntries) {
              // The shorter queue is saved at once so a restart does not fetch this package again;
              // saveDownloadEntries takes the same lock again, which Java allows.
              downloadEntries.remove(pos);
              saveDownloadEntries();
            }
            notifyFinished(downloadEntry, downloadPackageDir);
          }
        } catch (ContentForbiddenException fe) {
          // Forbidden content is dropped and not retried; only the content request in
          // executeDownload reaches this path, because downloadBinary rethrows its own as
          // IOException.
          synchronized (downloadEntries) {
            downloadEntries.remove(pos);
            saveDownloadEntries();
          }
          notifyError(fe);
        } catch (Throwable e) {
          // failed entries stay queued; continue with the next one
          pos++;
          // The message may be null, for example for a NullPointerException.
          notifyError(e.getMessage(), e);
          logError(e);
        } finally {
          // Cleared after every outcome, so isCurrentDownload turns false even when the download
          // failed.
          currentDownloadPackage=null;
        }
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  public PackageDownloader(File downloadDir) {
    this.downloadDir=downloadDir;
    // Only loads the saved queue; no thread starts until checkForDownload or addForDownload is
    // called.
    downloadEntries=initDownloadList();
  }
  
  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> initDownloadList() {
    File downloadEntriesFile=getDownloadsFile();
    if (downloadEntriesFile.exists()) {
      FileInputStream is=null;
      try {
        is=new FileInputStream(downloadEntriesFile);
        ObjectInputStream ois=new ObjectInputStream(is);
        // A missing class, a corrupt file or a non-list object lands in the catch, gets logged,
        // and yields an empty queue; the bad file stays until the next save overwrites it.
        return (List<Map<String, Object>>) ois.readObject();
      } catch (Throwable e) {
        logError(e);
      } finally {
        Streams.close(is);
      }
    }
    return new ArrayList<Map<String,Object>>(2);
  }

  private File getDownloadsFile() {
    return new File(downloadDir, "downloads.todo");
  }
  
  private void saveDownloadEntries() {
    File tmpFile = new File(downloadDir, "downloads.tmp");
    // Holding the lock stops other threads from changing the list during the write; a failed write
    // is only logged, and the queue in memory is kept.
    synchronized (downloadEntries) {
      try {
        ContentHelper.writeDataFile(downloadEntries, getDownloadsFile(), tmpFile);
      } catch (IOException e) {
        logError(e);
      }
    }
  }

  
  public boolean isQueued(Map<String, Object> packageItemData) {
      // A package item without a product_id is never reported as queued.
      String productId = (String) packageItemData.get("product_id");
      if (productId==null)
        return false;
      return isQueued(productId ,null);
  }

  public boolean isQueued(Integer packageId) {
    return isQueued(null, packageId);
  }

  @SuppressWarnings("unchecked")
  private boolean isQueued(String productId, Integer packageId) {
    synchronized (downloadEntries) {
      for (int i=downloadEntries.size()-1; i>=0; i--) {
        Map<String, Object> downloadData = downloadEntries.get(i);
        Map<String, Object> downloadPackageItem = (Map<String, Object>) downloadData.get(PackageDownloadEntry.KEY_PACKAGE_ITEM);
        if (productId!=null) {
          String downloadProductId=(String)downloadPackageItem.get("product_id");
          if (productId.equals(downloadProductId)) {
            return true;
          }
        }
        if (packageId!=null) {
          // The document id comes from a PurchasePackage built around each queued item map.
          int downloadPackageId=new PurchasePackage(downloadPackageItem).getDocumentId();
          if (packageId.intValue()==downloadPackageId) {
            return true;
          }
        }
      }
    }
    return false;
  }

  
  /**
   * True only while the download thread works on a package with this product id.
   */
  public boolean isCurrentDownload(Map<String, Object> packageItemData) {
    String productId = (String) packageItemData.get("product_id");
    if (productId!=null)
      return productId.equals(currentDownloadPackage);
    return false;
  }
  
  
  public void addForDownload(Map<String, Object> packageItemData, File oldContentDir) {
    // Only the package item and, when given, the old directory are stored, so records built here
    // make executeDownload take the plain requestAppContent branch.
    Map<String, Object> downloadData = new HashMap<String, Object>(2);
    downloadData.put(PackageDownloadEntry.KEY_PACKAGE_ITEM, packageItemData);
    if (oldContentDir!=null)
      downloadData.put(PackageDownloadEntry.KEY_OLD_DIR, oldContentDir);
    synchronized (downloadEntries) {
      downloadEntries.add(downloadData);
    }
    // Saved before the thread starts, so the new entry is on disk even if the download never runs.
    saveDownloadEntries();
    runDownload();
  }
  
  public void addForDownload(Map<String, Object> packageItemData, File oldContentDir, String couponCode) throws ContentForbiddenException, IOException {
      int pid=PurchasePackage.getDocumentId(packageItemData);
      // The purchase happens first; if it throws, nothing is queued.
      ContentServer.getInstance().purchaseAppContent(pid, couponCode);
      addForDownload(packageItemData, oldContentDir);
  }
  
  public void addForDownload(Map<String, Object> packageItemData, File oldContentDir, String billingData, String billingSignature) throws ContentForbiddenException, IOException {
      int pid=PurchasePackage.getDocumentId(packageItemData);
      ContentServer.getInstance().purchaseAppContent(pid, billingData, billingSignature);
      addForDownload(packageItemData, oldContentDir);
  }
  public void checkForDownload() {
    if (!downloadEntries.isEmpty())
      runDownload();
  }
  
  private void runDownload() {
    // The check and the start share the lock that run holds while clearing downloadThread, so a
    // new entry is either picked up by the running loop or starts a fresh thread.
    synchronized (downloadEntries) {
      if (downloadThread==null) {
        downloadThread = new DownloadThread();
        downloadThread.start();
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  private File executeDownload(PackageDownloadEntry downloadEntry) throws IOException, ContentForbiddenException {
    Map<String, Object> packageItemData = downloadEntry.getPackageItemData();
    int packageId=PurchasePackage.getDocumentId(packageItemData);
    String productId=PurchasePackage.getProductId(packageItemData);
    File downloadPackageDir = new File(downloadDir, productId);
    File contentDataFile = new File(downloadPackageDir, FILE_NAME_CONTENT_DATA);
    List<Map<String, Object>> appContent =null;
    // A saved listing from an earlier attempt is reused instead of asking the server again; if it
    // cannot be read, the code falls back to a new request.
    if (contentDataFile.exists()) {
      try {
        appContent = (List<Map<String, Object>>) ContentHelper.readDataFile(contentDataFile);
      } catch (Exception e) {
        logError(e);
      }
    }
    if (appContent==null) {
      if (downloadEntry.getCouponCode()!=null)
        appContent = ContentServer.getInstance().requestAppContent(packageId, downloadEntry.getCouponCode());
      else if (downloadEntry.getBillingData()!=null)
        appContent = ContentServer.getInstance().requestAppContent(packageId, downloadEntry.getBillingData(), downloadEntry.getBillingSignature());
      else
        appContent = ContentServer.getInstance().requestAppContent(packageId);
      // the package directory marks the package as activated, so it is made only once the server has answered
      downloadPackageDir.mkdirs();
      ContentHelper.writeDataFile(appContent, contentDataFile, new File(downloadPackageDir, "tmp_"+FILE_NAME_CONTENT_DATA));
    }
    // Runs even with a cached listing; binaries that are already complete are skipped in
    // downloadBinary, which lets an interrupted package resume.
    downloadBinaries(appContent, productId, packageId, downloadPackageDir, downloadEntry.getOldPackageDir());
    return downloadPackageDir;
  }
  
  @SuppressWarnings("unchecked")
  private void downloadBinaries(List<Map<String, Object>> appContent, final String productId, int packageId, File downloadPackageDir, File oldDownloadPackageDir) throws IOException {
    for (Map<String, Object> contentItem: appContent) {
      List<Map> sections = (List<Map>) contentItem.get(AppContent.SECTIONS);
      if (sections!=null) {
        for (Map sectionData: sections) {
          Map audioData = (Map) sectionData.get(AppContent.SECTION_AUDIO);
          downloadBinary(audioData, productId, packageId, downloadPackageDir, oldDownloadPackageDir);
          Map imageData = (Map) sectionData.get(AppContent.SECTION_IMAGE);
          downloadBinary(imageData, productId, packageId, downloadPackageDir, oldDownloadPackageDir);
          Map fileData = (Map) sectionData.get(AppContent.SECTION_FILE);
          downloadBinary(fileData, productId, packageId, downloadPackageDir, oldDownloadPackageDir);
        }
      }
      List<Map> embeddedImageList = (List<Map>) contentItem.get(AppContent.EMBEDDED_IMAGES);
      if (embeddedImageList!=null) {
        File embeddedImagesDir = new File(downloadPackageDir, EMBEDDED_IMAGES_DIR);
        embeddedImagesDir.mkdirs();
        for (Map imageData: embeddedImageList) {
          // The binary is stored under its blob id, and the copy gets DATA_NAME; the source is
          // null when the filter rejected it.
          File embeddedImageSource = downloadBinary(imageData, productId, packageId, downloadPackageDir, oldDownloadPackageDir);
          File embeddedImageDest=new File(embeddedImagesDir, (String) imageData.get(FileData.DATA_NAME));
          // A copy that already exists is not overwritten.
          if (!embeddedImageDest.exists() && embeddedImageSource!=null) {
            Files.copyFile(embeddedImageSource, embeddedImageDest);
          }
        }
      }
    }
  }

  private File downloadBinary(Map binaryItemData, final String productId, int packageId, File downloadPackageDir, File oldDownloadPackageDir) throws IOException {
    // Sections without audio, image or file data pass null and get null back.
    if (binaryItemData==null) return null;
    FileData binaryFileData = new FileData(binaryItemData);
    return downloadBinary(binaryFileData, productId, packageId, downloadPackageDir, oldDownloadPackageDir);
  }
  
  private File downloadBinary(FileData binaryFileData, final String productId, int packageId, File downloadPackageDir, File oldDownloadPackageDir) throws IOException {
    final String binaryName = binaryFileData.getName();
    long binarySize=binaryFileData.getSize();
    // The filter sees the binary's display name, not the blob id name it is stored under.
    if (filenameFilter!=null && !filenameFilter.accept(downloadPackageDir, binaryName)) {
      notifyIgnoreBinaryDownload(productId, binaryName, binarySize);
      return null;
    }
    // The stored name is the blob id, so blob 42 becomes the file 42 in the package directory.
    String binaryFileName = Integer.toString(binaryFileData.getBlobId());
    File download = new File(downloadPackageDir, binaryFileName);
    notifyStartBinaryDownload(productId, binaryName, binarySize);
    // A file whose length equals the expected size counts as complete, and startBinary has already
    // been reported for it.
    if (download.exists() && download.length()==binarySize)
      return download;
    download.delete(); // a file cut off by an interrupted download is loaded again
    File oldDownload = (oldDownloadPackageDir==null ? null : new File(oldDownloadPackageDir, binaryFileName));
    // A copy that fails is logged, and the binary is then fetched from the network.
    if (oldDownload!=null && oldDownload.exists() && oldDownload.length()==binarySize) {
      try {
        Files.copyFile(oldDownload, download);
        return download;
      } catch (IOException e) {
        logError(e);
      }
    }
    // reports progress to the listener roughly every 1024 bytes
    ByteCountingInputStream.ByteCounter counter = new ByteCountingInputStream.ByteCounter() {
      int modCount=0;
      int totalCount=0;
      @Override
      public void inc(int count) {
        totalCount+=count;
        modCount+=count;
        // Counts of 700 then 800 give a total of 1500, which sends one update with 1500 and keeps
        // a remainder of 476; one count of 3000 still sends only one update.
        if (modCount>=1024) {
          modCount%=1024;
          notifyBinaryByteCount(productId, binaryName, totalCount);
        }
      }
    };
    try {
      String mode = null;
      // With no selector, a null mode is passed on.
      if (binaryModeSelector!=null)
        mode = binaryModeSelector.getBinaryMode(binaryName);
      return ContentHelper.getBinaryFile(binaryFileData, packageId, downloadPackageDir, counter, mode);
    } catch (ContentForbiddenException fe) {
      // the package stays queued like any failed download
      throw new IOException(fe.getMessage(), fe);
    }
  }
  

  public void setFilenameFilter(FilenameFilter filenameFilter) {
    // Checked for each binary; while it is null, every binary is downloaded.
    this.filenameFilter = filenameFilter;
  }

  public void setBinaryModeSelector(BinaryModeSelector binaryModeSelector) {
    this.binaryModeSelector = binaryModeSelector;
  }

  public void registerDownloadListener(DownloadListener listener) {
    // Only one listener is kept, and a new registration replaces the old one.
    this.listener = listener;
  }
  
  private void notifyStartBinaryDownload(String productId, String file, long binarySize) {
    // Every notify method catches what the listener throws and only logs it, so a faulty listener
    // never stops a download.
    if (listener!=null) {
      try {
        listener.startBinary(productId, file, binarySize);
      } catch (Throwable e) {
        logError(e);
      }
    }
  }

  private void notifyIgnoreBinaryDownload(String productId, String file, long binarySize) {
    if (listener!=null) {
      try {
        listener.ignoreBinary(productId, file, binarySize);
      } catch (Throwable e) {
        logError(e);
      }
    }
  }
  
  private void notifyBinaryByteCount(String productId, String file, int byteCount) {
    if (listener!=null) {
      try {
        listener.currentBinaryState(productId, file, byteCount);
      } catch (Throwable e) {
        logError(e);
      }
    }
  }

  private void notifyError(ContentForbiddenException fe) {
    if (listener!=null) {
      try {
        listener.downloadForbidden(fe.getMessage());
      } catch (Throwable e) {
        logError(e);
      }
    }
  }

  private void notifyError(String message, Throwable t) {
    if (listener!=null) {
      try {
        listener.downloadError(message, t);
      } catch (Throwable e) {
        logError(e);
      }
    }
  }
  private void notifyStarted(PackageDownloadEntry downloadEntry) {
    if (listener!=null) {
      try {
        listener.downloadStarted(downloadEntry);
      } catch (Throwable e) {
        logError(e);
      }
    }
  }

  private void notifyFinished(PackageDownloadEntry downloadEntry, File downloadPackageDir) {
    if (listener!=null) {
      try {
        listener.downloadFinished(downloadEntry, downloadPackageDir);
      } catch (Throwable e) {
        logError(e);
      }
    }
  }

  public void setErrorLogger(ErrorLogger errorLogger) {
    this.errorLogger=errorLogger;
  }
  
  private void logError(Throwable t) {
    // With no logger, or a logger that throws, the trace goes to standard error; in the latter
    // case both traces are printed.
    if (errorLogger!=null) {
      try {
        errorLogger.error(t.getMessage(), t);
        return;
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    t.printStackTrace();
  }
  
  public static interface ErrorLogger {
    public void error(String message, Throwable t);
  }

  public static interface BinaryModeSelector {
    /**
     * The returned mode goes unchanged to ContentHelper.getBinaryFile.
     */
    public String getBinaryMode(String filename);
  }

  /**
   * Every callback is invoked on the download thread, never on the thread that queued the package.
   */
  public static interface DownloadListener {
    public void startBinary(String productId, String file, long binarySize);
    
    public void ignoreBinary(String productId, String file, long binarySize);
    
    public void currentBinaryState(String productId, String file, int byteCount);
    
    public void downloadError(String message, Throwable t);

    public void downloadForbidden(String message);
    
    public void downloadStarted(PackageDownloadEntry downloadEntry);
    
    public void downloadFinished(PackageDownloadEntry downloadEntry, File downloadPackageDir);
  }
}
