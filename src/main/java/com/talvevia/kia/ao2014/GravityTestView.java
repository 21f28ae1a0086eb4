/*
 * Draws a blue line from the view's center that follows the gravity vector passed to setGravity.
 * onSizeChanged fixes the center and the pixel scale, and setGravity scales the vector and
 * requests a redraw.
 */
package com.talvevia.kia.ao2014;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lannetia.android.lib.input.MotionDetector;

public class GravityTestView extends View {
	
	final Paint paint = new Paint();

	float xgrav;
	float ygrav;
	float zgrav;
	float scale;
	int xcenter;
	int ycenter;
	
	public GravityTestView(Context context,
			AttributeSet attrs, int defStyle)
        {
          super(context, attrs, defStyle);
          paint.setColor(Color.BLUE);
          paint.setAlpha(255);
          paint.setStrokeWidth(5F);
        }
	
	public GravityTestView(Context context)
	{
		this(context, null);
	}
	
	public GravityTestView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
          super.onSizeChanged(w, h, oldw, oldh);
          xcenter = w / 2;
          ycenter = h / 2;
          // In a 400x600 view, size is 200, so scale is about 20.4 px per m/s² and 1 g draws a 200
          // px line.
          int size = Math.min(w, h) / 2;
          // Pixels per m/s^2, so that 1 g spans half the smaller side
          scale = size / 9.81F;
        }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// x is negated and y added because screen y grows downward.
		canvas.drawLine(xcenter, ycenter, xcenter - xgrav, ycenter + ygrav, paint);
	}
	
	public void setGravity(MotionDetector.AccelerationValues gravity)
	{
		xgrav = gravity.x * scale;
		ygrav = gravity.y * scale;
		zgrav = gravity.z * scale;
		invalidate();
	}
}
