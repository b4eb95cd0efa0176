// Stand-in for JAI's com.sun.media.jai.codec.ByteArraySeekableStream (JAI is served nowhere): a
// stream over a byte array for JAI.create("stream", ...).
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;

public class ByteArraySeekableStream extends ByteArrayInputStream
{
  public ByteArraySeekableStream(byte[] src)
  {
    super(src);
  }
}
