// Stand-in for Google Analytics v4 of Google Play services (com.google.android.gms.analytics.GoogleAnalytics): makes
// stand-in Trackers, which send nothing and keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** The tracker's configuration resource is not read: the stand-in sends nowhere. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
