package com.lannetia.android.lib.util;

/**
 * Static wrapper around android.util.Log that can be switched off as a whole with init(false).
 */
public class Log {

	private static volatile boolean enabled = true;

	/**
	 * @param enable
	 *            true to forward the calls to android.util.Log, false to drop them
	 */
	public static void init(boolean enable) {
		enabled = enable;
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (enabled) {
			android.util.Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (enabled) {
			android.util.Log.e(tag, String.valueOf(msg));
		}
	}
}
