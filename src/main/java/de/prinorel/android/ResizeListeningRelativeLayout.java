/*
 * Reports each measure pass of a RelativeLayout to two optional listeners before normal measuring
 * runs: the keyboard listener gets a visibility guess, the measure listener gets the raw measure
 * specs.
 */
package de.prinorel.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout which allows to add a KeyboardListener which gets informed if the keyboard is shown.
 * It compares the proposed height on measuring with the current height of the layout.
 */
public class ResizeListeningRelativeLayout extends RelativeLayout {

  public interface MeasureChangedListener {
    void onMeasureChanged(int widthMesureSpec, int heightMeasureSpec);
  }

  private KeyboardChangedListener keyboardListener;

  private MeasureChangedListener measureListener;

  public interface KeyboardChangedListener {
    void onKeyBoardChanged(boolean visible);
  }

  public ResizeListeningRelativeLayout(Context context) {
    super(context);
  }

  public ResizeListeningRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ResizeListeningRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setKeyboardListener(KeyboardChangedListener keyboardListener) {
    this.keyboardListener = keyboardListener;
  }

  public void setMeasureListener(MeasureChangedListener measureListener) {
    this.measureListener = measureListener;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (keyboardListener != null) {
      final int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
      final int actualHeight = getHeight();
      // Reports visible when the proposed height is not larger than the current one, as when the
      // window shrinks for a keyboard. Example: current 1200 and proposed 700 gives true, proposed
      // 1200 also gives true, and proposed 1300 gives false.
      keyboardListener.onKeyBoardChanged(actualHeight >= proposedheight);
    }
    if (measureListener != null) {
      measureListener.onMeasureChanged(widthMeasureSpec, heightMeasureSpec);
    }
    // The listeners run before super.onMeasure, so getHeight still returns the height from the
    // previous layout.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
