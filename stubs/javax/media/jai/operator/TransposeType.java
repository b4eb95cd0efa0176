// Stand-in for JAI's javax.media.jai.operator.TransposeType (JAI is served nowhere): one way of
// turning an image over, for JAI.create("Transpose", ...).
package javax.media.jai.operator;

public final class TransposeType
{
  /**
   * Bits: 4 swaps x and y, then 2 mirrors the result's columns and 1 its rows.
   */
  private final int value;

  TransposeType(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }
}
