/*
 * Unchecked counterpart of InternationalizedException. A Message set by the constructors takes
 * precedence over the plain detail, both in getMessage(), which resolves through the default
 * bundle, and in getMessage(Locale), which asks for that locale.
 */
package de.obvetec.i18n;

import java.util.Locale;

/**
 * Implementierende Exceptions geben mehrsprachige Fehlermeldungen zurück.
 */
public abstract class InternationalizedRuntimeException extends RuntimeException implements InternationalizableException {

  private Message message;

  protected InternationalizedRuntimeException() {
    super();
  }

  protected InternationalizedRuntimeException(Throwable cause) {
    super(cause);
  }
  
  protected InternationalizedRuntimeException(String message) {
    super(message);
  }
  
  protected InternationalizedRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  protected InternationalizedRuntimeException(Message message) {
    super();
    this.message = message;
  }

  protected InternationalizedRuntimeException(Message message, Throwable cause) {
    super(cause);
    this.message = message;
  }

  @Override
  public final boolean hasI18nMessage() {
    return message != null;
  }

  @Override
  public Message getI18nMessage() {
    return message;
  }

  @Override
  public String getMessage() {
    return (message != null) ? message.toString() : super.getMessage();
  }

  @Override
  public String getMessage(Locale locale) {
    // Without a Message the locale is ignored and the plain detail is returned, which may be null.
    return (message != null) ? message.toString(locale) : super.getMessage();
  }

}
