/*
 * Plays a frame-by-frame animation from an array of drawable resource IDs. An ObjectAnimator steps
 * an int property named "frame" and reaches setFrame through it. Each step decodes one bitmap and
 * recycles the previous one, so only one frame bitmap is held at a time. create must run before
 * startAnimation. The decode options are computed once, from the first frame and the display
 * width.
 */
package com.talvevia.kia.ao2014.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.lannetia.android.lib.util.BitmapUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimatingImageView extends ImageView {

    private static final String TAG = AnimatingImageView.class.getSimpleName();

    private int[] frames;
    private Bitmap frameBitmap;
    private ObjectAnimator frameAnimation;
    private BitmapFactory.Options frameOptions;

    public AnimatingImageView(Context context) {
        super(context);
    }

    public AnimatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void create(int[] frames, int duration, boolean repeat, Animator.AnimatorListener listener) {

        if (frames != null && frames.length != 0) {
            // Set animation frames
            this.frames = frames;

            // Create animation
            frameAnimation = ObjectAnimator.ofInt(this, "frame", 0, this.frames.length - 1);
            // The animator finds setFrame through the property name "frame", so renaming that
            // method stops the animation; the linear interpolator spreads the frame indices evenly
            // over the duration.
            frameAnimation.setDuration(duration);
            frameAnimation.setInterpolator(new LinearInterpolator());
            if (repeat)
                frameAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            frameAnimation.addListener(listener);

            WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // The sample size is fitted to the display width with no height limit and is reused to
            // decode every frame.
            frameOptions = BitmapUtils.createOptionsWithInSampleSize(getResources(), frames[0],
                    manager.getDefaultDisplay().getWidth(), Integer.MAX_VALUE);
        }
    }

    public void startAnimation() {
        // Does nothing when create was never called or was given a null or empty array.
        if (frames != null && frames.length != 0 && frameAnimation != null)
            frameAnimation.start();
    }

    public void stopAnimation() {
        if (frameAnimation != null)
            frameAnimation.cancel();
    }

    /**
     * frame must be a valid index into frames; the old bitmap is recycled before the next decode
     * to keep memory use to one frame.
     */
    public void setFrame(int frame) {
        if (frameBitmap != null)
            frameBitmap.recycle();

        frameBitmap = BitmapFactory.decodeResource(getResources(), frames[frame], frameOptions);
        setImageBitmap(frameBitmap);
    }
}
