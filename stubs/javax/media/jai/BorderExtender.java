// Stand-in for JAI's javax.media.jai.BorderExtender (JAI is served nowhere): fills the pixels
// beyond an image's edges.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public abstract class BorderExtender
{
  /**
   * Type 2 copies the nearest edge pixel, 3 mirrors the image at its edges and 4 repeats it.
   */
  public static BorderExtender createInstance(final int type)
  {
    if (type < 2 || type > 4)
    {
      throw new IllegalArgumentException("Border type " + type);
    }
    return new BorderExtender()
    {
      @Override
      double[] value(Raster src, int x, int y)
      {
        return src.getPixel(index(x, src.getWidth()), index(y, src.getHeight()), (double[]) null);
      }

      private int index(int i, int size)
      {
        if (type == 2)
        {
          return Math.max(0, Math.min(size - 1, i));
        }
        i = Math.floorMod(i, type == 3 ? 2 * size : size);
        return i < size ? i : 2 * size - 1 - i;
      }
    };
  }

  /**
   * The band values of the pixel at x, y, which lies beyond the edges of src.
   */
  abstract double[] value(Raster src, int x, int y);

  /**
   * The image grown by the given margins, which this extender fills.
   */
  BufferedImage extend(BufferedImage image, int left, int right, int top, int bottom)
  {
    Raster src = image.getRaster();
    WritableRaster dst = src.createCompatibleWritableRaster(src.getWidth() + left + right,
        src.getHeight() + top + bottom);
    dst.setRect(left, top, src);
    for (int y = 0; y < dst.getHeight(); y++)
    {
      for (int x = 0; x < dst.getWidth(); x++)
      {
        if (x < left || y < top || x >= left + src.getWidth() || y >= top + src.getHeight())
        {
          dst.setPixel(x, y, value(src, x - left, y - top));
        }
      }
    }
    return new BufferedImage(image.getColorModel(), dst, image.isAlphaPremultiplied(), null);
  }
}
