// Stand-in for JAI's javax.media.jai.BorderExtenderConstant (JAI is served nowhere): fills beyond
// an image's edges with one value per band.
package javax.media.jai;

import java.awt.image.Raster;
import java.util.Arrays;

public class BorderExtenderConstant extends BorderExtender
{
  private final double[] constants;

  public BorderExtenderConstant(double[] constants)
  {
    this.constants = constants;
  }

  /**
   * Bands beyond the constants, such as alpha after three colours, get 0.
   */
  @Override
  double[] value(Raster src, int x, int y)
  {
    return Arrays.copyOf(constants, src.getNumBands());
  }
}
