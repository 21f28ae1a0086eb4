// Stand-in for the Facebook Android SDK 3.x (com.facebook.UiLifecycleHelper): keeps an active stand-in Session and,
// while its activity is resumed, lets the activity's callback hear that session's changes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		if (activity == null) {
			throw new IllegalArgumentException("activity must not be null");
		}
		this.callback = callback;
	}

	/** A missing or closed active session is replaced by a new one, not yet opened. */
	public void onCreate(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			Session.setActiveSession(new Session());
		}
	}

	public void onResume() {
		if (callback != null) {
			Session.addActiveSessionCallback(callback);
		}
	}

	public void onPause() {
		if (callback != null) {
			Session.removeActiveSessionCallback(callback);
		}
	}

	public void onDestroy() {
		if (callback != null) {
			Session.removeActiveSessionCallback(callback);
		}
	}

	/** The stand-in session lives in memory only, so nothing is saved. */
	public void onSaveInstanceState(Bundle outState) {
	}

	/** The stand-in starts no login activity, so no result is its own. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
