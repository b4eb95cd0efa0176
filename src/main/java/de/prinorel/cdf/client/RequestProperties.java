/*
 * Holds two request flags, whether to send a content length and whether to force gzip, plus shared
 * preset instances.
 */
package de.prinorel.cdf.client;

public class RequestProperties {

  /**
   * Constructor order is (sendContentLength, forceGZip), so both presets send the length and only
   * the first forces gzip. The presets have setters, so changing one changes it for all users.
   */
  public static final RequestProperties CONTENT_LENGTH_WITH_GZIP = new RequestProperties(true, true);
  public static final RequestProperties CONTENT_LENGTH = new RequestProperties(true, false);

  private boolean forceGZip = false;
  private boolean sendContentLength = false;
  
  public RequestProperties(boolean sendContentLength, boolean forceGZip) {
    this.forceGZip = forceGZip;
    this.sendContentLength = sendContentLength;
  }
  
  public void setForceGZip(boolean forceGZip) {
    this.forceGZip = forceGZip;
  }
  
  public void setSendContentLength(boolean sendContentLength) {
    this.sendContentLength = sendContentLength;
  }
  
  public boolean isForceGZip() {
    return forceGZip;
  }
  
  public boolean isSendContentLength() {
    return sendContentLength;
  }
  
  /**
   * Returns "true" or null, never "false".
   */
  public String getForceGZipAsString() {
    return forceGZip? "true" : null;
  }
  
  public String getSendContentLengthAsString() {
    return sendContentLength? "true" : null;
  }
  
}
