package de.prinorel.cdf.client;

import de.obvetec.util.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic request mode properties (e.g. app related and platform related query parameters) of content server
 */
public class ContentServerProperties {

   private static ContentServerProperties instance = new ContentServerProperties();

   /**
    * Schema version of the server response, sent as request parameter schema_version
    */
   private static String schemaVersion = "1";

   /**
    * Unique ID of the device (can be random)
    */
   private String deviceId;
   /**
    * Whether gzipped responses are accepted
    */
   private boolean acceptGZip = true;

   /**
    * Id of the app at the content server
    */
   private String appId = "your.app.id";
   /**
    * Base URL of the content server
    */
   private String serverBaseURL = "http://www.content-server.example";
   /**
    * The app specific custom signature as defined in customer admin
    */
   private String appSignature = null;
   /**
    * The language code of the current language, e.g. "de"
    */
   private String languageCode = "de";


   private ContentServerProperties() {
   }

   public static ContentServerProperties getInstance() {
      return instance;
   }

   /**
    * Returns a map with standard parameters to be inserted in each/any request to the content server.
    * The map is mutable to allow further custom parameters to be added
    * @return a map with standard request parameters
    */
   public Map<String, String> getRequestBaseParameters() {
      Map<String, String> params = new HashMap<String, String>(8);
      params.put("app", appId);
      params.put("mode", "java");
      if (deviceId != null) {
         params.put("did", deviceId);
      }
      if (languageCode != null) {
         params.put("locale", languageCode);
      }
      return params;
   }

   public void setAppId(String appId) {
      this.appId = appId;
   }

   public void setDeviceId(String deviceId) {
      this.deviceId = deviceId;
   }

   public String getDeviceId() {
      return deviceId;
   }

   public void setLanguageCode(String languageCode) {
      this.languageCode = languageCode;
   }

   public void setServerBaseURL(String serverBaseURL) {
      // remove trailing slash to avoid double slashes in request urls
      this.serverBaseURL = Strings.removeSuffix(serverBaseURL, "/");
   }

   public String getServerBaseURL() {
      return serverBaseURL;
   }

   public void setAppSignature(String appSignature) {
      this.appSignature = appSignature;
   }

   public String getAppSignature() {
      return appSignature;
   }

   public static String getSchemaVersion() {
      return schemaVersion;
   }

   public void setAcceptGZip(boolean acceptGZip) {
      this.acceptGZip = acceptGZip;
   }

   public boolean isAcceptGZip() {
      return acceptGZip;
   }
}
