/*
 * Base for the app's themed dialogs: once shown, it lowers the window's y offset by half the
 * action bar height, lets subclasses edit the window attributes through changeLayoutParams,
 * applies them, and sizes the window to 80% of screen width with wrapped height.
 */
package com.talvevia.kia.ao2014.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.R;

public class BaseDialog extends Dialog {

	private final String TAG = BaseDialog.class.getSimpleName();

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void show() {
		super.show();

		int actionBarHight = (int) getContext().getResources().getDimension(R.dimen.actionbar_height);

		final WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
		int currentY = windowAttributes.y;
		Log.i(TAG, "current y: " + currentY);

		// Integer halving: a 97-pixel action bar and a current y of 0 give y = -48.
		windowAttributes.y = currentY - (actionBarHight / 2);

		// Must run before setAttributes, which is what applies the edits made there.
		changeLayoutParams();

		// apply the changed values
		getWindow().setAttributes(windowAttributes);

		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// A 1080-pixel-wide display, for example, gives a width of 864.
		final int screenWidth = (int) (metrics.widthPixels * WIDTH_PERCENT);
		getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	protected void changeLayoutParams() {
		final WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
		float currentDim = windowAttributes.dimAmount;
		Log.i(TAG, "current dim: " + currentDim);

		windowAttributes.dimAmount = 0.8f;
	}

	/**
	 * Only works after setContentView, since resId must name an ImageView in that layout.
	 */
	protected void setImage(int resId, int imageResId) {
		ImageView image = (ImageView) findViewById(resId);
		image.setImageResource(imageResId);
	}

	private final float WIDTH_PERCENT = 0.8f;

}
