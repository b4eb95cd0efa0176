package de.prinorel.mh;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The compass rose of the info panel. It is drawn turned against the device's heading, so its
 * north points north.
 */
public class WindroseImageView extends ImageView {
    private float orientation = 0f;

    public WindroseImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public float getOrientation() {
        return orientation;
    }

    /**
     * @param orientation the device's heading in degrees from north
     */
    public void setOrientation(final float orientation) {
        this.orientation = orientation;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.save();
        canvas.rotate(-orientation, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
