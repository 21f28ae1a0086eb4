// Stand-in for the Urban Airship SDK (com.urbanairship.push.PushManager): keeps the push and user-notification flags
// as set, and one channel id made for this installation.
package com.urbanairship.push;

import java.util.UUID;

public class PushManager {

	private final String channelId = UUID.randomUUID().toString();
	private volatile boolean pushEnabled;
	private volatile boolean userNotificationsEnabled;

	public PushManager() {
	}

	public void setPushEnabled(boolean enabled) {
		pushEnabled = enabled;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}

	public boolean getUserNotificationsEnabled() {
		return userNotificationsEnabled;
	}

	public String getChannelId() {
		return channelId;
	}
}
