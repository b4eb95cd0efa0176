// Stand-in for JAI's com.sun.media.jai.codec.FileCacheSeekableStream (JAI is served nowhere): a
// stream over another one for JAI.create("stream", ...); ImageIO does the caching.
package com.sun.media.jai.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

public class FileCacheSeekableStream extends FilterInputStream
{
  public FileCacheSeekableStream(InputStream stream)
  {
    super(stream);
  }

  /**
   * Leaves the stream below open: it stays its owner's to close.
   */
  @Override
  public void close()
  {
  }
}
