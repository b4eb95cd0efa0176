package de.prinorel.cdf.client;

/**
 * Exception thrown, if content server refuses access to content for some reason
 */
@SuppressWarnings("serial")
public class ContentForbiddenException extends Exception {
   private final String type;
   private final String msg;

   public ContentForbiddenException(String errorType, String errorMessage) {
      type = errorType;
      msg = errorMessage;
   }


   @Override
   public String getMessage() {
      return msg;
   }

   @Override
   public String getLocalizedMessage() {
      return msg;
   }

   public String getType() {
      return type;
   }

}
