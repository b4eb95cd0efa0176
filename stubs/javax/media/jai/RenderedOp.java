// Stand-in for JAI's javax.media.jai.RenderedOp (JAI is served nowhere): the result of a
// JAI.create operation, computed at once.
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends PlanarImage
{
  RenderedOp(BufferedImage image)
  {
    super(image);
  }
}
