// Stand-in for PanoramaGL (com.panoramagl.utils.PLUtils): the bitmap loading the app uses.
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PLUtils {

	/** Decodes the image resource (drawable or raw); null when it is no image. */
	public static Bitmap getBitmap(Context context, int resourceId) {
		return BitmapFactory.decodeResource(context.getResources(), resourceId);
	}
}
