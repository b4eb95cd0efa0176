// Stand-in for JAI's com.sun.media.jai.codec.ImageEncoder (JAI is served nowhere): writes an image
// with ImageIO.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageEncoder
{
  private final String format;

  private final OutputStream dst;

  ImageEncoder(String format, OutputStream dst)
  {
    this.format = format;
    this.dst = dst;
  }

  /**
   * Fails when no writer of the format takes the image, as JPEG takes none with alpha.
   */
  public void encode(RenderedImage im) throws IOException
  {
    if (!ImageIO.write(im, format, dst))
    {
      throw new IOException("No " + format + " writer for this image");
    }
  }
}
