/*
 * Reads and writes serialized lists of maps in local data files for subclasses. Reads return null
 * when the file is missing or cannot be read. Errors on either path go to the logError hooks
 * instead of being thrown.
 */
package de.prinorel.cdf.client;

import de.obvetec.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

public class DataAccess {
   protected DirectoryProvider dirProvider;

   public DataAccess(DirectoryProvider dirProvider) {
      this.dirProvider = dirProvider;
   }

   protected List<Map> readDataListFromFile(File dataFile) {
      // The lock is on this File instance, so it only serializes callers that share the same File
      // object.
      synchronized (dataFile) {
         if (!dataFile.exists()) {
            return null;
         }
         List<Map> list = null;
         FileInputStream stream = null;
         try {
            stream = new FileInputStream(dataFile);
            ObjectInputStream objIn = new ObjectInputStream(stream);
            list = (List<Map>) objIn.readObject();
         } catch (Throwable e) {
            logError(e);
         } finally {
            Streams.close(stream);
         }
         return list;
      }
   }

   /**
    * With a non-null tempFile, the data is written there first and then moved over the target; an
    * IOException is logged, not rethrown.
    */
   protected void writeDataFile(List<Map> list, File targetDataFile, File tempFile) {
      try {
         ContentHelper.writeDataFile(list, targetDataFile, tempFile);
      } catch (IOException ioe) {
         logError(ioe.getMessage(), ioe);
      }
   }

   /**
    * Both hooks do nothing here; subclasses override them to report errors.
    */
   protected void logError(Throwable e) {
   }

   protected void logError(String msg, Throwable e) {
   }

   public interface DirectoryProvider {
      public File getExternalPackagesDir();

      public File getInternalPackagesDir();
   }
}
