package de.prinorel.mh;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The arrow of the info panel pointing toward the POI. The direction is a bearing from north; the
 * arrow is drawn relative to the compass rose's orientation, and hidden without a direction.
 */
public class DirectionImageView extends ImageView {
    private float  windroseOrientation = 0f;
    private double direction           = 0d;

    public DirectionImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWindroseOrientation(final float windroseOrientation) {
        this.windroseOrientation = windroseOrientation;
    }

    public void setDirection(final double direction) {
        this.direction = direction;
        setVisibility(VISIBLE);
    }

    public void setNoDirection() {
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.save();
        canvas.rotate((float) (direction - windroseOrientation), getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
