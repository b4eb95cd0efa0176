/*
 * Class loader passed to ResourceBundle.getBundle so that a bundle can be read from a properties
 * file on disk. Each class name it is asked for is turned into a file path, which is stored in a
 * per-thread field, and the request is answered with ReloadingFileResourceBundle.
 */
package de.obvetec.i18n;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;

class ReloadingFileResourceLoader extends ClassLoader {

  static final String PROPERTIES_SUFFIX = ".properties";

  private static final ClassLoader INSTANCE = new ReloadingFileResourceLoader();

  static final ThreadLocal<File> bundleFile = new ThreadLocal<>();

  static ClassLoader getInstance() {
    return INSTANCE;
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    // Der Bundle-Name wird als Dateipfad gemerkt; geladen wird stets ReloadingFileResourceBundle.
    File bundleFile = new File(name + PROPERTIES_SUFFIX);
    ReloadingFileResourceLoader.bundleFile.set(bundleFile);
    return ReloadingFileResourceBundle.class;
  }

  @Override
  public InputStream getResourceAsStream(String name) {
    return super.getResourceAsStream(name);
  }

  static ResourceBundle getReloadingFileBundle(String bundleName, Locale locale) {
    try {
      return ResourceBundle.getBundle(bundleName, locale, getInstance());
    } finally {
      // Cleared after each lookup so that a later call on the same thread never sees a path left
      // over from this one.
      bundleFile.remove();
    }
  }

}
