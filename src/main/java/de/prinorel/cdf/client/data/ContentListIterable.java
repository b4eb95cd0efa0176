/*
 * Streams a content list from an input stream of serialized Java objects. The constructor reads
 * the item count, and each iterator step deserializes one Map and wraps it as a ContentListItem.
 * Deserialization is limited to classes accepted by isPermittedClass. All iterators share one
 * stream, so the list can be walked only once, and close shuts the underlying stream.
 */
package de.prinorel.cdf.client.data;

import de.prinorel.cdf.client.data.AppContent.ContentListItem;
import de.obvetec.util.Streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Iterator;
import java.util.Map;

public class ContentListIterable implements Iterable<ContentListItem>, Closeable {
  
  private volatile boolean closed = false;
  
  private final InputStream inStream;
  private final ObjectInputStream objectInStream;
  private final int size;
  
  public ContentListIterable(InputStream inputStream) throws IOException {
    this.inStream = inputStream;
    this.objectInStream = new ObjectInputStream(inputStream) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Each class in the stream is checked by name before it is resolved; a rejected name
        // aborts the read with InvalidClassException.
        if(!isPermittedClass(desc.getName())) {
          throw new java.io.InvalidClassException(desc.getName(), "Unexpected class in content list");
        }
        return super.resolveClass(desc);
      }
    };
    this.size = this.objectInStream.readInt();
  }
  
  /**
   * Strips array brackets and an L...; wrapper, then accepts single-letter primitive codes and
   * names in the java.lang, java.util, java.math and java.sql packages. Example:
   * "[Ljava.lang.String;" becomes "java.lang.String" and passes, and "[I" becomes "I" and passes.
   */
  public static boolean isPermittedClass(String name) {
    String className = name;
    while(className.startsWith("[")) {
      className = className.substring(1);
    }
    if(className.length() == 1) {
      return true; // primitive array
    }
    if(className.startsWith("L") && className.endsWith(";")) {
      className = className.substring(1, className.length() - 1);
    }
    return className.startsWith("java.lang.") || className.startsWith("java.util.")
        || className.startsWith("java.math.") || className.startsWith("java.sql.");
  }
  
  public int size() {
    return this.size;
  }
  
  @Override
  public Iterator<ContentListItem> iterator() {
    return new ContentListIterator();
  }

  /**
   * The volatile flag makes every close after the first, including the one from finalize, do
   * nothing.
   */
  @Override
  public void close() throws IOException {
    if(!this.closed) {
      this.closed = true;
      Streams.close(this.inStream);
    }
  }
  
  @Override
  protected void finalize() throws Throwable {
    this.close();
    super.finalize();
  }
  
  private class ContentListIterator implements Iterator<ContentListItem> {
    
    private int count = 0;

    @Override
    public boolean hasNext() {
      return this.count < size;
    }

    @Override
    public ContentListItem next() {
      final Map itemMap = (Map)readNextObject();
      return new ContentListItem(itemMap);
    }

    private Object readNextObject() {
      try {
        return objectInStream.readObject();
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e.getMessage(), e);
      } catch (IOException e) {
        throw new RuntimeException(e.getMessage(), e);
      } finally {
        // Counting in finally means a failed read still uses up one slot, so hasNext turns false
        // after size attempts.
        this.count ++;
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
    
  }
  
}
