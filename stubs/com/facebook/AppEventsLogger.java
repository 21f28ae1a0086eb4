// Stand-in for the Facebook Android SDK 3.x (com.facebook.AppEventsLogger): no events are sent; activating the app
// only records the application id, which stand-in sessions report.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	static volatile String applicationId;

	public static void activateApp(Context context, String applicationId) {
		AppEventsLogger.applicationId = applicationId;
	}
}
