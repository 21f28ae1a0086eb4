/*
 * Frame layout that sets its own height to 58.9% of its parent's measured height whenever the
 * parent is shorter than 350 dp. It recomputes only when the parent height differs from the last
 * one it used.
 */
package com.talvevia.kia.ao2014.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * This class adjusts its height dynamically depending on the parent view height.
 */
public class ResultFrameLayout extends FrameLayout {

    private static final String TAG = ResultFrameLayout.class.getSimpleName();

    private int parentHeight = 0;

    /**
     * Basic constructor
     */
    public ResultFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Basic constructor
     */
    public ResultFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero-height pass is skipped, so no resize happens before the view is laid out.
        if (h == 0) return;

        // Adjust the height of upper part
        ViewParent parent = getParent();
        if (parent != null) {
            int height = ((View) parent).getMeasuredHeight();
            float heightOrigin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350f, getResources()
                    .getDisplayMetrics());
            // Parents of 350 dp or taller leave the layout params and parentHeight unchanged.
            if (height < heightOrigin) {
                // setLayoutParams requests a new layout, so remembering the last parent height
                // makes the resize run once per new height.
                if (height != parentHeight) {
                    parentHeight = height;
                    ViewGroup.LayoutParams params = getLayoutParams();
                    // Example: a parent 500 px tall gives 500 * 0.589 = 294.5, which is cut to 294
                    // px.
                    params.height = (int) (parentHeight * 0.589);
                    setLayoutParams(params);
                }
            }
        }
    }
}
