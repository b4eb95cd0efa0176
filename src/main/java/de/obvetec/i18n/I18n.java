/*
 * Looks up localized message strings and hands them out as Message objects. Instances are cached
 * per class and bundle name, per "prefix#bundle" string, or per properties file, and each cache is
 * guarded by its own lock. The class-based constructor looks for a bundle next to the class, then
 * in each enclosing package, then under a plain or default-prefixed name; the file-based one loads
 * through ReloadingFileResourceLoader. Message later calls getString or getStringOrKey, which try
 * a key relative to the found bundle's package before the full class-qualified key.
 */
package de.obvetec.i18n;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;
import de.obvetec.util.TwoKeyMap;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18n {

  private static final String DEFAULT_BUNDLE_NAME   = "messages";
  private static final String DEFAULT_BUNDLE_PREFIX = "de.obvetec.i18n.";

  
  private static final ErrorLogger logger = ErrorLogger.getLogger(I18n.class);
  
  
  private static final TwoKeyMap<Class, String, I18n> class2instance;

  private static final Map<String, I18n> name2instance;

  private static final Map<File,   I18n> file2instance;
  
  
  static {
    class2instance = new TwoKeyMap<>();
    name2instance  = new HashMap<>(4);
    file2instance  = new HashMap<>(4);
  }

  
  private String bundleName;
  
  private transient ResourceBundle defaultBundle;
  
  private File bundleFile;
  
  private I18n fallbackI18n;

  private String smallKeyPrefix, fullKeyPrefix;

  /**
   * The path loses ".properties" because the loader appends the suffix again. Both key prefixes
   * stay null, so keys are looked up unchanged.
   */
  private I18n(File bundleFile) {
    bundleName = bundleFile.getAbsolutePath();
    bundleName = Strings.removeSuffix(bundleName, ReloadingFileResourceLoader.PROPERTIES_SUFFIX);
    defaultBundle = ReloadingFileResourceLoader.getReloadingFileBundle(bundleName, Locale.getDefault());
    this.bundleFile = bundleFile;
    smallKeyPrefix = null;
    fullKeyPrefix = null;
  }
  
  private I18n(String keyPrefix, String localName) {
    int index;
    if(keyPrefix != null) {
      fullKeyPrefix = keyPrefix + '.';

      index = keyPrefix.length();
      bundleName = fullKeyPrefix + localName;

      // For keyPrefix "de.obvetec.geo.UTMParser" and localName "messages", this tries
      // "de.obvetec.geo.UTMParser.messages", then "de.obvetec.geo.messages", "de.obvetec.messages"
      // and "de.messages", stopping at the first that exists. When no dot is left, the loop ends
      // with defaultBundle still null.
      while(true) {
        try {
          defaultBundle = ResourceBundle.getBundle(bundleName);
          break;
        } catch(MissingResourceException e) {
          index = keyPrefix.lastIndexOf('.', index - 1);
          if(index > 0) {
            bundleName = keyPrefix.substring(0,index + 1) + localName;
          } else {
            break;
          }
        }
      }
      if(defaultBundle != null) {
        // index is the dot the found bundle follows, so the short prefix is the part of the class
        // name below that package. A bundle found at "de.obvetec.geo.messages" gives "UTMParser.",
        // and the class's own bundle gives "".
        smallKeyPrefix = fullKeyPrefix.substring(index+1);
      }
    } else {
      fullKeyPrefix = "";
    }

    // Reached for a null key prefix or when no package-level bundle exists. If neither localName
    // nor DEFAULT_BUNDLE_PREFIX plus localName resolves, the second failure is logged and the
    // first is thrown, so nothing is cached. A null smallKeyPrefix then means only the full key is
    // tried.
    if(defaultBundle == null) {
      // Versuche direkte Suche im ClassPath...
      try {
        defaultBundle  = ResourceBundle.getBundle(localName);
        bundleName = localName;
      } catch(MissingResourceException mre) {
        bundleName = DEFAULT_BUNDLE_PREFIX + localName;
        try {
          defaultBundle  = ResourceBundle.getBundle(bundleName);
        } catch(MissingResourceException mre2) {
          logger.error(mre2.getMessage(), mre2);
          throw mre;
        }
      }
      smallKeyPrefix = null;
    }
  }

  public static I18n getInstance(Class aClass) {
    return getInstance(aClass, DEFAULT_BUNDLE_NAME);
  }

  public static I18n getInstance(String fullName) {
    synchronized (name2instance) {
      I18n instance = name2instance.get(fullName);
      if(instance == null) {
        // The text after the last '#' names the bundle, and the part before it serves as key
        // prefix, as a class name would.
        String[] parts = Strings.splitAtLast(fullName, '#');
        instance = new I18n(parts[0], parts[1]);
        name2instance.put(fullName, instance);
      }
      return instance;
    }
  }

  public static I18n getInstance(Class aClass, String bundleName) {
    synchronized (class2instance) {
      I18n instance = class2instance.get(aClass, bundleName);
      if(instance == null) {
        // A null class leaves an empty full key prefix, so keys are looked up as given.
        instance = new I18n((aClass == null) ? null : aClass.getName(), bundleName);
        class2instance.put(aClass, bundleName, instance);
      }
      return instance;
    }
  }

  public static I18n getInstance(File bundleFile) {
    synchronized (file2instance) {
      I18n instance = file2instance.get(bundleFile);
      if(instance == null) {
        instance = new I18n(bundleFile);
        file2instance.put(bundleFile, instance);
      }
      return instance;
    }
  }
  
  
  @Override
  public int hashCode() {
    return bundleName.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if(obj instanceof I18n) {
      I18n i18n = (I18n) obj;
      // File-based instances compare by file and the others by bundle name, so a file-based
      // instance never equals a name-based one. Equal files share a bundleName, since it comes
      // from the absolute path, which keeps hashCode consistent.
      return (bundleFile != null) ? bundleFile.equals(i18n.bundleFile) : 
                                    ((i18n.bundleFile == null) ? bundleName.equals(i18n.bundleName) : false);
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return getClass().getName() + '@' + bundleName;
  }

  private String fullKey(String key) {
    return (fullKeyPrefix != null) ? (fullKeyPrefix + key) : key;
  }

  private String smallKey(String key) {
    return smallKeyPrefix + key;
  }
  
  public Message message(String key, Object... parameters) {
    return new Message(this, key, parameters);
  }
  
  private ResourceBundle getBundle(Locale locale) {
    return (bundleFile != null) ? ReloadingFileResourceLoader.getReloadingFileBundle(bundleName, locale)
                                : ResourceBundle.getBundle(bundleName, locale);
  }

  String getString(Locale locale, String key) {
    // A null locale uses the bundle loaded at construction instead of a new lookup.
    return getStringFromBundle((locale == null) ? defaultBundle : getBundle(locale), key, locale, false);
  }

  String getStringOrKey(Locale locale, String key) {
    return getStringFromBundle((locale == null) ? defaultBundle : getBundle(locale), key, locale, true);
  }
  
  private String getStringFromBundle(ResourceBundle bundle, String key, Locale locale, boolean ignoreUndefined) {
    // A missing short key is ignored so the full key is tried next.
    if(smallKeyPrefix != null) {
      try {
        return bundle.getString(smallKey(key));
      } catch (MissingResourceException e) {
      }
    }
    try {
      return bundle.getString(fullKey(key));
    } catch (MissingResourceException mre) {
      if(fallbackI18n != null) {
        return (ignoreUndefined) ? fallbackI18n.getStringOrKey(locale, key)
                                 : fallbackI18n.getString(locale, key);
      }
      // A missing key gives a logged error and "##<full key>##", so key "title" in the UTMParser
      // instance shows as "##de.obvetec.geo.UTMParser.title##". With ignoreUndefined set, the bare
      // key is returned instead.
      if(!ignoreUndefined) {
        ErrorLogger.logError(mre.getMessage(), mre);
        return "##" + fullKey(key) + "##";
      } else {
        return key;
      }
    }
  }

}
