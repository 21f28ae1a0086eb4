package com.lannetia.android.lib.system;

import android.content.Context;
import android.os.Vibrator;

/**
 * Short vibrations as feedback to the user; needs the VIBRATE permission.
 */
public class HapticFeedback {

	/**
	 * @param milliseconds
	 *            how long the device vibrates
	 */
	public static void vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}
}
