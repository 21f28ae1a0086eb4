/*
 * Image view drawn as a dial. Only its top half is painted, rotated about the view centre by an
 * angle that doDial adds to and resetDial sets back to zero. Each change calls invalidate to
 * redraw.
 */
package com.talvevia.kia.ao2014.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResultDialView extends ImageView {

    private static final String TAG = ResultDialView.class.getSimpleName();

    private float rotateAngles = 0f;
    int mMeasuredWidth = 0;
    int mMeasuredHeight = 0;
    int px = 0;
    int py = 0;

    public ResultDialView(Context context) {
        super(context);
    }

    public ResultDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultDialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void doDial(float dialAngle) {
        // Angles add up, so calling doDial(30) twice draws the image at 60 degrees.
        rotateAngles += dialAngle;
        invalidate();
    }

    public void resetDial() {
        rotateAngles = 0f;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero width or height leaves the previous centre in place.
        if (w != 0 && h != 0) {
            mMeasuredWidth = w;
            mMeasuredHeight = h;
            px = mMeasuredWidth / 2;
            py = mMeasuredHeight / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The clip height is rounded up to an even number: a height of 101 gives ceil(50.5) = 51,
        // which becomes 52; a height of 100 stays at 50.
        int halfHeight = (int) Math.ceil(getHeight() / 2.0);
        if (halfHeight % 2 == 1)
            halfHeight++;
        canvas.clipRect(0, 0, getWidth(), halfHeight);
        canvas.rotate(rotateAngles, px, py);
        super.onDraw(canvas);
        canvas.restore();
    }

}
