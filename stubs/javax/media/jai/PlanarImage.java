// Stand-in for JAI's javax.media.jai.PlanarImage (JAI is served nowhere): an image held whole in
// memory, its origin at 0,0.
package javax.media.jai;

import java.awt.image.BufferedImage;

public abstract class PlanarImage extends BufferedImage
{
  PlanarImage(BufferedImage image)
  {
    super(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), null);
  }

  /**
   * Lets go of the resources the image holds.
   */
  public void dispose()
  {
    flush();
  }
}
