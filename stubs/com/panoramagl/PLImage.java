// Stand-in for PanoramaGL (com.panoramagl.PLImage): an image for a panorama face, holding its bitmap (a copy of it
// when asked).
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {

	private final Bitmap bitmap;

	public PLImage(Bitmap bitmap, boolean copy) {
		this.bitmap = copy && bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
