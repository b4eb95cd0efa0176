// Stand-in for JAI's javax.media.jai.operator.TransposeDescriptor (JAI is served nowhere): the
// seven ways of turning an image over, as ImageManipulationParameter describes them. Rotations are
// clockwise, as the Rotate operation turns by a positive angle.
package javax.media.jai.operator;

public final class TransposeDescriptor
{
  /**
   * Flips around the vertical center axis: left and right change places.
   */
  public static final TransposeType FLIP_VERTICAL = new TransposeType(2);
  /**
   * Flips around the horizontal center axis: top and bottom change places.
   */
  public static final TransposeType FLIP_HORIZONTAL = new TransposeType(1);
  /**
   * Flips around the diagonal from the top left corner.
   */
  public static final TransposeType FLIP_DIAGONAL = new TransposeType(4);
  /**
   * Flips around the diagonal from the top right corner.
   */
  public static final TransposeType FLIP_ANTIDIAGONAL = new TransposeType(7);
  public static final TransposeType ROTATE_90 = new TransposeType(6);
  public static final TransposeType ROTATE_180 = new TransposeType(3);
  public static final TransposeType ROTATE_270 = new TransposeType(5);

  private TransposeDescriptor()
  {
  }
}
