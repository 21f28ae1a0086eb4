// Stand-in for Google Analytics v4 of Google Play services (com.google.android.gms.analytics.Tracker): sends nothing;
// keeps each hit it was sent, with the screen name set at the time, for getSentHits().
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** The hit key of the screen name, as HitBuilders' keys are hit parameters. */
	public static final String SCREEN_NAME = "&cd";

	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
	private String screenName;

	Tracker() {
	}

	/** Advertising ids are not collected by the stand-in. */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> copy = new HashMap<String, String>(hit);
		if (screenName != null && !copy.containsKey(SCREEN_NAME)) {
			copy.put(SCREEN_NAME, screenName);
		}
		sentHits.add(copy);
	}

	/** Every hit sent so far, oldest first. */
	public synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(sentHits);
	}
}
