/*
 * Checked exception whose text can come from a localized Message instead of a fixed string. When a
 * Message is set, it wins over the plain detail message in both getMessage variants; otherwise the
 * inherited text is returned.
 */
package de.obvetec.i18n;

import java.util.Locale;

/**
 * Implementierende Exceptions geben mehrsprachige Fehlermeldungen zurück.
 */
public abstract class InternationalizedException extends Exception implements InternationalizableException {

  private Message message;

  protected InternationalizedException() {
    super();
  }

  protected InternationalizedException(String message) {
    super(message);
  }

  protected InternationalizedException(Throwable cause) {
    super(cause);
  }
  
  protected InternationalizedException(String message, Throwable cause) {
    super(message, cause);
  }

  protected InternationalizedException(Message message) {
    super();
    this.message = message;
  }

  /**
   * Passing only the cause makes the inherited detail the cause's toString, which getMessage hides
   * because the Message is set.
   */
  protected InternationalizedException(Message message, Throwable cause) {
    super(cause);
    this.message = message;
  }

  @Override
  public Message getI18nMessage() {
    return message;
  }

  @Override
  public final boolean hasI18nMessage() {
    return message != null;
  }

  @Override
  public String getMessage() {
    return (message != null) ? message.toString() : super.getMessage();
  }

  @Override
  public String getMessage(Locale locale) {
    return (message != null) ? message.toString(locale) : super.getMessage();
  }

  /**
   * throwable must not be null. Throwables that don't implement InternationalizableException give
   * their plain getMessage and ignore the locale.
   */
  public static String getMessage(Throwable throwable, Locale locale) {
    return (throwable instanceof InternationalizableException) ? ((InternationalizableException) throwable).getMessage(locale)
                                                               : throwable.getMessage();
  }
  
}
