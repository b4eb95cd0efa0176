package de.obvetec.i18n;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The bundle of one properties file, whose path ReloadingFileResourceLoader leaves in its
 * thread-local. A missing file gives an empty bundle. The file is read again when it changes.
 */
public class ReloadingFileResourceBundle extends ResourceBundle {

  private static final ErrorLogger logger = ErrorLogger.getLogger(ReloadingFileResourceBundle.class);

  private final File file;

  private Properties properties = new Properties();

  private long lastModified = 0;

  public ReloadingFileResourceBundle() {
    file = ReloadingFileResourceLoader.bundleFile.get();
    checkFile();
  }

  /**
   * Reads the file when its modification time differs from that of the last read.
   */
  private synchronized Properties checkFile() {
    long modified = file.lastModified();
    if(modified != lastModified) {
      Properties loaded = new Properties();
      if(modified != 0) {
        InputStream in = null;
        try {
          in = new FileInputStream(file);
          loaded.load(in);
        } catch(IOException e) {
          logger.error("cannot read " + file, e);
          return properties;
        } finally {
          Streams.close(in);
        }
      }
      properties = loaded;
      lastModified = modified;
    }
    return properties;
  }

  @Override
  protected Object handleGetObject(String key) {
    return checkFile().getProperty(key);
  }

  @Override
  public Enumeration<String> getKeys() {
    return Collections.enumeration(checkFile().stringPropertyNames());
  }

}
