package de.prinorel.cdf.client;

import de.prinorel.cdf.ActionRequestSignature;
import de.prinorel.cdf.client.data.ContentListIterable;
import de.prinorel.cdf.client.data.FileData;
import de.obvetec.util.DateFormatter;
import de.obvetec.util.Streams;
import de.obvetec.util.Strings;
import de.obvetec.util.io.ByteCountingInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Access to java content providing server.
 */
public class ContentServer {
   private static ContentServer instance = new ContentServer();

   public static ContentServer getInstance() {
      return instance;
   }

   private ContentServer() {
   }


   public List<Map<String, String>> requestNews() throws IOException {
      try {
         return (List<Map<String, String>>)requestObject("getNews", false, null);
      } catch (ContentForbiddenException e) {
         throw new IOException(e);
      }
   }


   public List<Map<String, Object>> requestAllPurchasePackages() throws IOException {
      try {
         Object result = requestObject("getPurchasePackages", false, null, "schema_version", ContentServerProperties.getSchemaVersion());
         return (List<Map<String, Object>>)result;
      } catch (ContentForbiddenException e) {
         throw new IOException(e);
      }
   }

   /**
    * Requests a list of all available purchase bundles.
    * For each bundle, a list of available applications can be requested via requestBundlePackages().
    * See {@link #requestBundlePackages(int, String, String)}
    *
    * @return a list with bundle information
    * @throws IOException if data request/transmission failed
    */
   public List<Map<String, Object>> requestAllPurchaseBundles() throws IOException {
      return requestPurchaseBundles(null);
   }

   /**
    * Requests a list of purchase bundles for a specific packageId.
    *
    * @see #requestAllPurchaseBundles()
    * @param packageId the id of a package
    * @return list of bundle info
    * @throws IOException if data request/transmission failed
    */
   public List<Map<String, Object>> requestPurchaseBundlesForPackage(int packageId) throws IOException {
      return requestPurchaseBundles(packageId);
   }

   private List<Map<String, Object>> requestPurchaseBundles(Integer packageId) throws IOException {
      try {
         Object result = requestObject("getPurchaseBundles", false, null, "purchase_package", Strings.toString(packageId));
         return (List<Map<String, Object>>)result;
      } catch (ContentForbiddenException e) {
         throw new IOException(e);
      }
   }

   public List<Map<String, Object>> requestPossiblePurchasePackages(String couponCode) throws IOException, ContentForbiddenException {
      Object result = requestObject("getPurchasePackages", false, null, "schema_version", ContentServerProperties.getSchemaVersion(), "coupon_code", couponCode);
      return (List<Map<String, Object>>)result;
   }

   /**
    * Requests the list of applications available in a given bundle.
    *
    * @param bundleId the bundle id as returned by getPurchaseBundles()
    * @param billingData as returned by the iab flow
    * @param billingSignature as returned by the iab flow
    * @return list of availble applications
    * @throws IOException if data request/transmission failed
    */
   public List<Map<String, Object>> requestBundlePackages(int bundleId, String billingData, String billingSignature) throws IOException, ContentForbiddenException {
      Object result = requestObject("getBundlePackages", false, null,
            "purchase_bundle", String.valueOf(bundleId), "billing_data", billingData, "billing_signature", billingSignature);
      return (List<Map<String, Object>>)result;
   }

   /**
    * Purchases content (or app) on the base of a coupon
    *
    * @param packageId package_id as received from values in requestContent
    * @param couponCode free or coupon code
    * @throws IOException if data request/transmission failed
    */
   public void purchaseAppContent(int packageId, String couponCode) throws IOException, ContentForbiddenException {
      purchaseAppContent(packageId, couponCode, null, null);
   }

   /**
    * Purchases content (or app) on the base of billing data
    *
    * @param packageId package_id as received from values in requestContent
    * @param billingData raw JSON data as return by iab plugin
    * @param billingSignature for the data string as return by iab plugin
    * @throws IOException if data request/transmission failed
    */
   public void purchaseAppContent(int packageId, String billingData, String billingSignature) throws IOException, ContentForbiddenException {
      purchaseAppContent(packageId, null, billingData, billingSignature);
   }

   /**
    * Purchases content (or app) on the base of a coupon or billing data
    *
    * @param packageId     package_id as received from values in requestContent
    * @param couponCode    free or coupon code
    * @param billingData   raw JSON data as returned by iab plugin
    * @param billingSignature  for the data string as returned by iab plugin
    * @throws IOException  if data request/transmission failed
    */
   private void purchaseAppContent(int packageId, String couponCode, String billingData, String billingSignature) throws IOException, ContentForbiddenException {
      executeVoidRequest("getAppContent", "schema_version", ContentServerProperties.getSchemaVersion(),
         "purchase_package", String.valueOf(packageId), "purchase_only", "true", "coupon_code", couponCode,
            "billing_data", billingData, "billing_signature", billingSignature);
   }

   /**
    * Refunds the application with the given package_id.
    * Returned list contains all packages that have actually been deleted.
    * 
    * @param packageId package_id as received from values in requestContent
    * @return list of deleted packages (may be empty)
    * @throws java.io.IOException if data request/transmission failed
    */
   public List<String> refundAppContent(int packageId) throws IOException, ContentForbiddenException {
      List<Map<String, String>> result = (List<Map<String, String>>)requestObject("getAppContent", false, null,
            "schema_version", ContentServerProperties.getSchemaVersion(),
            "purchase_package", String.valueOf(packageId), "refund", "true");

      return prepareDeletedPackagesResult(result);
   }

   /**
    * Refunds all applications that are contained in the given bundle.
    * Returned list contains all packages that have actually been deleted.
    *
    * @param bundleId the bundle id as returned by getPurchaseBundles()
    * @return list of deleted packages (may be empty)
    * @throws IOException if data request/transmission failed
    */
   public List<String> refundBundlePackages(int bundleId) throws IOException, ContentForbiddenException {
      List<Map<String, String>> result = (List<Map<String, String>>)requestObject("getBundlePackages", false, null,
            "purchase_bundle", String.valueOf(bundleId),
            "refund", String.valueOf(bundleId));

      return prepareDeletedPackagesResult(result);
   }

   private List<String> prepareDeletedPackagesResult(List<Map<String, String>> result) {
      // migrate List<Map<String, String>> to List<String>
      List<String> deletedList = new ArrayList<String>(result.size());
      for (Map<String, String> map : result) {
         deletedList.add(map.get("deleted_package"));
      }

      return deletedList;
   }

   /**
    * Requests whole content for the app with the given package_id as List<Map<String, Object>>.
    *
    * @param packageId  package_id as received from values in requestContent
    * @return all app content
    * @throws IOException if data request/transmission failed
    */
   public List<Map<String, Object>> requestAppContent(int packageId) throws IOException, ContentForbiddenException {
      return requestAppContent(packageId, null, null, null, null);
   }

   /**
    * Request whole content for the app with the given package_id as List<Map<String, Object>> using the given request properties.
    *
    * @param packageId requested package_id
    * @param properties the request parameter on gzip and ContentLength
    * @return requested content
    * @throws IOException if data request/transmission failed
    */
   public List<Map<String, Object>> requestAppContent(int packageId, RequestProperties properties) throws IOException, ContentForbiddenException {
      return requestAppContent(packageId, null, null, null, properties);
   }

   /**
    * Requests whole paid-version content for the app with the given package_id and coupon_code as List<Map<String, Object>>.
    *
    * @param packageId  package_id as received from values in requestContent
    * @param couponCode free or coupon code
    * @return all app content
    * @throws IOException if data request/transmission failed
    */
   public List<Map<String, Object>> requestAppContent(int packageId, String couponCode) throws IOException, ContentForbiddenException {
      return requestAppContent(packageId, couponCode, null, null, null);
   }

   /**
    * Requests whole content for the app with the given package_id and billing data as List<Map<String, Object>>.
    *
    * @param packageId  package_id as received from values in requestContent
    * @param billingData signed app content data
    * @param billingSignature signature for appContent data
    * @return all app content
    * @throws IOException if data request/transmission failed
    */
   public List<Map<String, Object>> requestAppContent(int packageId, String billingData, String billingSignature) throws IOException, ContentForbiddenException {
      return requestAppContent(packageId, null, billingData, billingSignature, null);
   }

   private List<Map<String, Object>> requestAppContent(int packageId,
                                                       String couponCode, String billingData, String billingSignature, RequestProperties properties) throws IOException, ContentForbiddenException {
      Object result = requestObject("getAppContent", ContentServerProperties.getInstance().isAcceptGZip(), null,
            "schema_version", ContentServerProperties.getSchemaVersion(),
            "list_mode", "java_objects", "purchase_package", String.valueOf(packageId), "coupon_code", couponCode,
            "billing_data", billingData, "billing_signature", billingSignature,
            "send_content_length", properties == null ? null : properties.getSendContentLengthAsString(),
            "use_gzip", properties == null ? null : properties.getForceGZipAsString());
      return (List<Map<String, Object>>)result;
   }

   /**
    * Requests only changes of the given package_id
    *
    * @param packageId  package_id as received from values in requestContent
    * @param lastUpdate only changes after that date will be included in response
    * @return possibly differential content only
    * @throws java.io.IOException if data request/transmission failed
    */
   public List<Map<String, Object>> requestAppContentUpdate(int packageId, Date lastUpdate) throws IOException, ContentForbiddenException {

      String lastUpdateStr = formatDatetime(lastUpdate);

      Object result = requestObject("getAppContent", ContentServerProperties.getInstance().isAcceptGZip(), null,
         "schema_version", ContentServerProperties.getSchemaVersion(),
         "list_mode", "java_objects", "purchase_package", String.valueOf(packageId), "last_update", lastUpdateStr);
      return (List<Map<String, Object>>)result;
   }

   /**
    * Requests only content of the given content id.
    *
    * @param packageId  package_id as received from values in requestContent
    * @param appContentId  the id of the content selected
    * @return iterable over the selected content
    * @throws IOException if data request/transmission failed
    * @throws ContentForbiddenException if the server refuses access to the content
    */
   public ContentListIterable requestContentList(int packageId, int appContentId) throws ContentForbiddenException, IOException {
      return requestContentList(packageId, appContentId, null, null);
   }

   /**
    * Requests only content of the given content id using the given request properties
    *
    * @param packageId  package_id as received from values in requestContent
    * @param appContentId  the id of the content selected
    * @param properties parameters forcing/controlling gzip or content length request
    * @return iterable over the selected content
    * @throws ContentForbiddenException if the server refuses access to the content
    * @throws IOException if data request/transmission failed
    */
   public ContentListIterable requestContentList(int packageId, int appContentId, RequestProperties properties) throws ContentForbiddenException, IOException {
      return requestContentList(packageId, appContentId, null, properties);
   }

   /**
    * Requests only changes of the given content_id
    *
    * @param packageId  package_id as received from values in requestContent
    * @param appContentId  the id of the content selected
    * @param lastUpdate only changes after that date will be included in response
    * @return possibly differential content only
    * @throws IOException if data request/transmission failed
    * @throws ContentForbiddenException if the server refuses access to the content
    */
   public ContentListIterable requestContentList(int packageId, int appContentId, Date lastUpdate) throws IOException, ContentForbiddenException {
      return requestContentList(packageId, appContentId, lastUpdate, null);
   }

   /**
    * Requests only changes of the given content_id and given request properties
    *
    * @param packageId  package_id as received from values in requestContent
    * @param appContentId  the id of the content selected
    * @param lastUpdate only changes after that date will be included in response
    * @param properties parameters forcing/controlling gzip or content length request
    * @return possibly differential content only
    * @throws IOException if data request/transmission failed
    * @throws ContentForbiddenException if the server refuses access to the content
    */
   public ContentListIterable requestContentList(int packageId, int appContentId, Date lastUpdate, RequestProperties properties) throws IOException, ContentForbiddenException {

      String lastUpdateStr = formatDatetime(lastUpdate);
      InputStream inputStream = openRequestStream("getAppContent", ContentServerProperties.getInstance().isAcceptGZip(), null,
            "schema_version", ContentServerProperties.getSchemaVersion(),
            "list_mode", "java_objects", "purchase_package", String.valueOf(packageId), "content_list", String.valueOf(appContentId), "last_update", lastUpdateStr,
            "send_content_length", properties == null ? null : properties.getSendContentLengthAsString(),
            "use_gzip", properties == null ? null : properties.getForceGZipAsString());
      return new ContentListIterable(inputStream);
   }

   public static String formatDatetime(Date datetime) {
      return  datetime == null ? null : DateFormatter.formatGMT("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK, datetime);
   }

   /**
    * Loads binary content with the given options and stores it as File
    *
    * @param targetFile the file to store the binary data in
    * @param packageId package_id as received from values in requestContent
    * @param fileData metadata as received with the content item referring to the binary item
    * @param byteCounter optional counter to observe processed bytes while downloading
    * @param binaryMode optional binary mode passed to the server
    * @throws IOException if data transmission/request failed
    * @throws ContentForbiddenException if the server refuses access to the content
    */
   public void loadBinaryData(File targetFile, int packageId, FileData fileData, ByteCountingInputStream.ByteCounter byteCounter, String binaryMode) throws IOException, ContentForbiddenException {
      loadBinaryData(targetFile, packageId, fileData, byteCounter, binaryMode, null, null);
   }
   
   /**
    * Loads binary content with the given options and stores it as File
    * To load a smaller image with width x height maximum, set maxWidth and maxHeight (optional)
    *
    * @param targetFile the file to store the binary data in
    * @param packageId package_id as received from values in requestContent
    * @param fileData metadata as received with the content item referring to the binary item
    * @param byteCounter optional counter to observe processed bytes while downloading
    * @param binaryMode optional binary mode passed to the server
    * @param maxWidth optional width maximum of the image
    * @param maxHeight optional height maximum of the image
    * @throws IOException if data transmission/request failed
    * @throws ContentForbiddenException if the server refuses access to the content
    */
   public void loadBinaryData(File targetFile, int packageId, FileData fileData, ByteCountingInputStream.ByteCounter byteCounter, String binaryMode, Integer maxWidth, Integer maxHeight) throws IOException, ContentForbiddenException {
      Map<String, String> paramMap = fileData.getQueryMap();
      paramMap.put("purchase_package", String.valueOf(packageId));
      if (binaryMode != null) {
         paramMap.put("mode", binaryMode);
      }
      if (maxWidth != null) {
         paramMap.put("max_width", Strings.toString(maxWidth));
      }
      if (maxHeight != null) {
         paramMap.put("max_height", Strings.toString(maxHeight));
      }


      InputStream inputStream = openRequestStream("getAppContent", false, null, paramMap);
      if (byteCounter != null) {
         inputStream = new ByteCountingInputStream(inputStream, byteCounter);
      }
      try {
         Streams.copyAndClose(inputStream, new FileOutputStream(targetFile));
      } finally {
         Streams.close(inputStream); // also when the target file cannot be made
      }
   }

   private void executeVoidRequest(String actionName, String... params) throws IOException, ContentForbiddenException {
      Map<String, String> parameters = varargsToMap(params);
      HttpURLConnection urlConnection = openConnection(buildRequestURL(actionName, parameters), false);
      InputStream inputStream = urlConnection.getInputStream();
      // just ignore stream content, get also throws exception on fail
      Streams.close(inputStream);
   }

   private Object requestObject(String actionName, boolean acceptGZip, ByteCountingInputStream.ByteCounter byteCounter, String... params) throws IOException, ContentForbiddenException {
      InputStream inputStream = openRequestStream(actionName, acceptGZip, byteCounter, params);
      Object responseObj;
      try {
         ObjectInputStream ois = new ObjectInputStream(inputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
               if (!ContentListIterable.isPermittedClass(desc.getName())) {
                  throw new InvalidClassException(desc.getName(), "Unexpected class in server response");
               }
               return super.resolveClass(desc);
            }
         };
         try {
            responseObj = ois.readObject();
         } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
         }
      } finally {
         inputStream.close();
      }
      return responseObj;
   }

   /**
    * Performs request and returns as InputStream
    *
    * @param actionName name of action
    * @param acceptGZip if true request gzipped response
    * @param byteCounter optional target for counting read bytes
    * @param params parameters (alternating key and value)
    * @return response stream
    * @throws IOException if data request/transmission failed
    * @throws ContentForbiddenException if the server refuses access to the content
    */
   private InputStream openRequestStream(String actionName, boolean acceptGZip, ByteCountingInputStream.ByteCounter byteCounter, String... params) throws IOException, ContentForbiddenException {
      Map<String, String> paramMap = varargsToMap(params);

      return openRequestStream(actionName, acceptGZip, byteCounter, paramMap);
   }

   /**
    * Executes a (standard) request and returns the response as InputStream
    * @param actionName name of action
    * @param acceptGZip if true request gzipped response
    * @param byteCounter optional target for counting read bytes
    * @param parameters map of parameters
    * @return response stream
    * @throws IOException if data request/transmission failed
    * @throws ContentForbiddenException if the server refuses access to the content
    */
   private InputStream openRequestStream(String actionName, boolean acceptGZip, ByteCountingInputStream.ByteCounter byteCounter, Map<String, String> parameters) throws IOException, ContentForbiddenException {
      URL url = buildRequestURL(actionName, parameters);
      HttpURLConnection urlConnection = openConnection(url, acceptGZip);
      urlConnection.getHeaderField("Content-Length");
      String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
      InputStream inputStream = urlConnection.getInputStream();
      if (byteCounter != null) {
         inputStream = new ByteCountingInputStream(inputStream, byteCounter);
      }
      if (acceptGZip) {
         if ("gzip".equals(contentEncoding)) {
            inputStream = new GZIPInputStream(inputStream);
         }
      }
      return inputStream;
   }

   private static Map<String, String> varargsToMap(String... params) {
      Map<String, String> paramMap = new HashMap<String, String>(8);
      int i=0;
      while (i < params.length) {
         String paramName = params[i++];
         String paramValue = params[i++];
         if (paramValue != null) {
            paramMap.put(paramName, paramValue);
         }
      }
      return paramMap;
   }

   private static URL buildRequestURL(String actionName, Map<String, String> parameters) throws MalformedURLException {
      ContentServerProperties contentServerProperties = ContentServerProperties.getInstance();
      Map<String,String> allParameters = contentServerProperties.getRequestBaseParameters();
      allParameters.putAll(parameters);

      String query = ActionRequestSignature.buildSignedQuery(allParameters, contentServerProperties.getAppSignature());

      StringBuilder fullURL = new StringBuilder(contentServerProperties.getServerBaseURL());
      fullURL.append("/CDFAction/");
      fullURL.append(actionName);
      fullURL.append("?");
      fullURL.append(query);

      return new URL(fullURL.toString());
   }

   private static HttpURLConnection openConnection(URL url, boolean acceptGZip) throws IOException, ContentForbiddenException {
      HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
      if (acceptGZip) {
         urlConnection.setRequestProperty("Accept-Encoding", "gzip");
      }
      int responseCode = urlConnection.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
         String type = urlConnection.getHeaderField("X-de.obvetec.cf-ERROR");
         String msg = urlConnection.getHeaderField("X-de.obvetec.cf-ERROR_MESSAGE");
         urlConnection.disconnect();
         throw new ContentForbiddenException(type, msg);
      } else {
         return urlConnection;
      }
   }
}
