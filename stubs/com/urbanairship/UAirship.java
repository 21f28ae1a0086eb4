// Stand-in for the Urban Airship SDK (com.urbanairship.UAirship): no push service; takeOff makes the one instance, with
// a stand-in PushManager, and calls back ready on the main thread.
package com.urbanairship;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.push.PushManager;

public class UAirship {

	public interface OnReadyCallback {
		void onAirshipReady(UAirship airship);
	}

	private static volatile UAirship sharedAirship;

	private final PushManager pushManager = new PushManager();

	private UAirship() {
	}

	public static void takeOff(Application application, AirshipConfigOptions options, final OnReadyCallback readyCallback) {
		final UAirship airship = new UAirship();
		sharedAirship = airship;
		if (readyCallback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					readyCallback.onAirshipReady(airship);
				}
			});
		}
	}

	/** The instance made by takeOff. */
	public static UAirship shared() {
		if (sharedAirship == null) {
			throw new IllegalStateException("UAirship.takeOff must be called before UAirship.shared()");
		}
		return sharedAirship;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
