package de.prinorel.cdf.client;

import de.prinorel.cdf.client.data.FileData;
import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Files;
import de.obvetec.util.Streams;
import de.obvetec.util.io.ByteCountingInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Basic helper methods for standard actions on/with content data
 */
public class ContentHelper {
   private static final ErrorLogger logger = ErrorLogger.getLogger(ContentHelper.class);

   public static void writeDataFile(Object data, File targetDataFile, File tempFile) throws IOException {

      File writeFile;
      if (tempFile != null) {
         writeFile = tempFile;
      } else {
         writeFile = targetDataFile;
      }

      // write data to file
      FileOutputStream outputStream = null;
      try {
         outputStream = new FileOutputStream(writeFile);
         ObjectOutputStream objOut = new ObjectOutputStream(outputStream);
         objOut.writeObject(data);
         objOut.flush();
      } finally {
         Streams.close(outputStream);
      }

      if (tempFile != null) {
         // delete target files and rename temp files to target files
         moveAndReplace(targetDataFile, tempFile);
      }
   }

   /**
    * Moves srcFile to targetFile
    * If targetFile already exists, it is backed-up during operation and removed on success or
    * restored on error
    * @throws IOException If source could not be renamed to target
    */
   public static void moveAndReplace(File targetFile, File srcFile) throws IOException {
      // keep synchronized to avoid concurrent file operations
      synchronized (targetFile) {
         File tmp = null; // tmp marks status and back-up of original target file

         try {
            if (targetFile.exists()) {
               tmp = new File(targetFile.getParentFile(), targetFile.getName() + ".del");
               if (tmp.exists() && !Files.fullDelete(tmp)) {
                  logger.warn("Could not delete tmp file " + tmp);
               }
               if (!targetFile.renameTo(tmp)) {
                  Files.fullDelete(targetFile);
                  logger.warn("Could not delete target file " + targetFile);
                  tmp = null;
               }
            }

            if (!srcFile.renameTo(targetFile)) {
               // reset target to original state
               if (tmp != null) {
                  if (!tmp.renameTo(targetFile)) {
                     logger.warn("Could not restore target file from tmp file " + tmp);
                  }
                  // set old tmp to null to avoid "too much" cleanup
                  tmp = null;
               }
               // notify caller
               throw new IOException("Could not rename source file " +
                     srcFile + " to target file " + targetFile);
            }
         } finally {
            // remove a remaining back-up of the original target file
            if (tmp != null) {
               Files.fullDelete(tmp);
            }
         }
      }
   }

   public static Object readDataFile(File dataFile) throws ClassNotFoundException, IOException {
      synchronized (dataFile) {
         FileInputStream stream = null;
         try {
            stream = new FileInputStream(dataFile);
            ObjectInputStream objIn = new ObjectInputStream(stream);
            return objIn.readObject();
         } finally {
            Streams.close(stream);
         }
      }
   }


   public static File getBinaryFile(FileData binaryItem, int packageId, File targetDir, ByteCountingInputStream.ByteCounter byteCounter) throws IOException, ContentForbiddenException {
      return getBinaryFile(binaryItem, packageId, targetDir, byteCounter, null);
   }

   public static File getBinaryFile(FileData binaryItem, int packageId, File targetDir, ByteCountingInputStream.ByteCounter byteCounter, String binaryMode) throws IOException, ContentForbiddenException {
      int id = binaryItem.getBlobId();
      File file = new File(targetDir, Integer.toString(id));
      if (!file.exists()) {
         ContentServer.getInstance().loadBinaryData(file, packageId, binaryItem, byteCounter, binaryMode);
      }
      return file;
   }
}
