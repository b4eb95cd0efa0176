package de.obvetec.i18n;

import java.util.Locale;

/**
 * Interface InternationalizableException dient zum Internationalisieren von 
 * Exceptions und RuntimeExceptions.
 * 
 * Implementierende Exceptions geben mehrsprachige Fehlermeldungen mit Hilfe ihrer
 * Bundles zurück.
 */
public interface InternationalizableException {

  /** Abfrage der mehrsprachigen Fehlermeldung. */
  public Message getI18nMessage();

  /**
   * Liefert die Fehlermeldung in der Sprache locale.
   */
  public String getMessage(Locale locale);

  /**
   * Prüft, ob eine mehrsprachige Fehlermeldung vorhanden ist.
   */
  public boolean hasI18nMessage();

}
