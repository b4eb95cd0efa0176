// Stand-in for JAI's javax.media.jai.Interpolation (JAI is served nowhere): names the Java 2D
// interpolation that JAI.create("scale", ...) uses.
package javax.media.jai;

import java.awt.RenderingHints;

public class Interpolation
{
  public static final int INTERP_NEAREST = 0;
  public static final int INTERP_BILINEAR = 1;
  public static final int INTERP_BICUBIC = 2;

  private static final Object[] HINTS = { RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
      RenderingHints.VALUE_INTERPOLATION_BILINEAR, RenderingHints.VALUE_INTERPOLATION_BICUBIC };

  /**
   * The RenderingHints.KEY_INTERPOLATION value.
   */
  final Object hint;

  private Interpolation(Object hint)
  {
    this.hint = hint;
  }

  public static Interpolation getInstance(int type)
  {
    return new Interpolation(HINTS[type]);
  }
}
