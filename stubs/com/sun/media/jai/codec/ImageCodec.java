// Stand-in for JAI's com.sun.media.jai.codec.ImageCodec (JAI is served nowhere): hands out
// encoders that write with ImageIO.
package com.sun.media.jai.codec;

import java.io.OutputStream;

public final class ImageCodec
{
  private ImageCodec()
  {
  }

  /**
   * An encoder writing the ImageIO format name (such as "JPEG") to the stream, with the format's
   * default settings; param is not read.
   */
  public static ImageEncoder createImageEncoder(String name, OutputStream dst, Object param)
  {
    return new ImageEncoder(name, dst);
  }
}
