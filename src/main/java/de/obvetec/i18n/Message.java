/*
 * Holds an I18n source, a key and format arguments, and resolves the text only when toString is
 * called, so one Message can be rendered in several locales.
 */
package de.obvetec.i18n;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Message zur Speicherung einer mehrsprachigen Fehlermeldung.
 */
public class Message {

  private final I18n     i18n;
  private final String   key;
  private final Object[] parameters;

  Message(final I18n i18n, final String key, final Object... parameters) {
    this.i18n = i18n;
    this.key = key;
    this.parameters = parameters;
  }

  /**
   * Liefert die Meldung aus dem Standard-Bundle.
   */
  @Override
  public String toString() {
    return toString(null);
  }

  public String toString(Locale locale) {
    return toString(locale, false);
  }

  public String toString(Locale locale, boolean keyIfUnavailable) {
    final String pattern = keyIfUnavailable ? i18n.getStringOrKey(locale, this.key) : i18n.getString(locale, this.key);
    // Without arguments the pattern is returned raw, so quotes and braces are not processed.
    // Otherwise MessageFormat fills it in, so "Zone {0}" with 32 gives "Zone 32".
    return (parameters == null || parameters.length == 0) ? pattern : new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(parameters);
  }

}
