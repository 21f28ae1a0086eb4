package com.lannetia.android.lib.util;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

public class BitmapUtils {

	private static final String TAG = BitmapUtils.class.getSimpleName();

	/**
	 * This method find the best inSampleSize according to target max width and
	 * max height
	 * 
	 * @param imageWidth
	 *            image original width
	 * @param imageHeight
	 *            image original height
	 * @param maxWidth
	 *            target max width
	 * @param maxHeight
	 *            target max height
	 * @return inSampleSize
	 */
	public static int calculateSampleSize(int imageWidth, int imageHeight, int maxWidth, int maxHeight) {
		int inSampleSize = 1;

		if (maxWidth <= 0 || maxHeight <= 0) {
			Log.e(TAG, "calculateSampleSize: maxWidth and maxHeight cannot be lower or equal to zero");
			return inSampleSize;
		}

		inSampleSize = Math.max(calculateSampleSize(imageWidth, maxWidth), calculateSampleSize(imageHeight, maxHeight));

		return inSampleSize;
	}

	/**
	 * This method finds the smallest power of two inSampleSize for which the
	 * image size divided by inSampleSize is not greater than maxSize.
	 * 
	 * @param imageSize
	 *            image size
	 * @param maxSize
	 *            max Size a smaller image size must be
	 * @return int the power of two inSampleSize
	 */
	public static int calculateSampleSize(float imageSize, float maxSize) {

		if (maxSize <= 0) {
			Log.e(TAG, "calculateSampleSize: maxSize cannot be lower or equal to zero");
			return 1;
		}

		int inSampleSize = 1;

		while ((imageSize / inSampleSize) > maxSize) {
			inSampleSize *= 2;
		}

		Log.i(TAG, String.format("calculateInSampleSize: imageSize:%f, maxSize%f, inSampleSize:%d", imageSize, maxSize,
				inSampleSize));

		return inSampleSize;
	}

	/**
	 * This method returns decoding options with a fitting inSampleSize, without
	 * creating the bitmap in memory
	 * 
	 * @param res
	 *            Resource
	 * @param imageResId 
	 *            Resources image resId
	 * @param maxWidth
	 *            max width
	 * @param maxHeight
	 *            max height
	 * @return Options
	 */
	public static Options createOptionsWithInSampleSize(Resources res, int imageResId, int maxWidth, int maxHeight) {
		Options opts = new Options();
		opts.inSampleSize = 1;

		// if maxWidth and maxHeight are the max possible the method doesn't
		// calculate inSampleSize
		if ((maxWidth != Integer.MAX_VALUE) || (maxHeight != Integer.MAX_VALUE)) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, imageResId, opts);

			// We have decoded the dimensions of images, now we decode it
			// according to our needs
			opts.inSampleSize = calculateSampleSize(opts.outWidth, opts.outHeight, maxWidth, maxHeight);

			Log.i(TAG, "setIslandAnin inSampleSize: " + opts.inSampleSize);
			opts.inJustDecodeBounds = false;
			opts.inScaled = false;
		}
		return opts;
	}

}
