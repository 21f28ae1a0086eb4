/*
 * Plots timed values as a Path. While plotting, addPoint appends points with x as time elapsed
 * since the first point and y as the raw value, and onDraw draws nothing. endPlotting stretches
 * the whole path to fill the view and flips it vertically so larger values appear higher, after
 * which onDraw draws it. startPlotting clears the previous curve first.
 */
package com.talvevia.kia.ao2014.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MotionTestView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private final PathMeasure measure = new PathMeasure();
    /**
     * src receives the path bounds and dst the view size from onSizeChanged; together they define
     * the scaling in endPlotting.
     */
    final RectF src = new RectF();
    final RectF dst = new RectF();

    public MotionTestView(Context context) {
        this(context, null);
    }

    public MotionTestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MotionTestView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAlpha(255);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dst.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While plotting the path is still in raw time and value units, so it is drawn only after
        // endPlotting has transformed it.
        if (!path.isEmpty() && !plotting) {
            canvas.drawPath(path, paint);
        }
    }

    boolean plotting = false;
    private long lastPointTime = 0;
    private long lastXCoord = 0;

    public void addPoint(float value, long time) {
        if (path.isEmpty()) {
            lastPointTime = time;
            path.moveTo(0, value);
        } else {
            // x is the elapsed time since the first point (nanoseconds, so a long), e.g. times
            // 1000, 1500, 1700 give x 0, 500, 700.
            lastXCoord += (time - lastPointTime);
            lastPointTime = time;
            path.lineTo(lastXCoord, value);
        }
    }

    public void startPlotting() {
        resetGraph();
        plotting = true;
    }

    public void endPlotting() {
        plotting = false;

        path.computeBounds(src, true);
        // FILL scales x and y independently, e.g. bounds 0..2,000,000,000 by 0..20 map onto 0..w
        // by 0..h.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        path.transform(matrix);
        // Canvas y grows downward, so mirroring about the view centre puts larger values at the
        // top.
        matrix.setScale(1, -1, dst.width() / 2, dst.height() / 2);
        path.transform(matrix);
    }

    public void resetGraph() {
        path.reset();
        // lastPointTime needs no reset because the first point after path.reset() sets it.
        lastXCoord = 0;
    }

    public boolean started() {
        return plotting;
    }
}
