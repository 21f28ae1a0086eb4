/*
 * Facebook permissions the app can request. toString gives the lowercase name that the login code
 * passes to the SDK, and asList converts several permissions at once.
 */
package com.talvevia.kia.ao2014.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum FacebookPermission {
	PUBLIC_PROFILE, // default permission
	USER_FRIENDS, // default permission
	EMAIL, // default permission
	USER_ABOUT_ME,
	USER_ACTIVITIES,
	USER_BIRTHDAY,
	USER_EDUCATION_HISTORY,
	USER_EVENTS,
	USER_GAMES_ACTIVITY,
	USER_GROUPS,
	USER_HOMETOWN,
	USER_INTERESTS,
	USER_LIKES,
	USER_LOCATION,
	USER_PHOTOS,
	USER_RELATIONSHIPS,
	USER_RELATIONSHIP_DETAILS,
	USER_RELIGION_POLITICS,
	USER_STATUS,
	USER_TAGGED_PLACES,
	USER_VIDEOS,
	USER_WEBSITE,
	USER_WORK_HISTORY,
	
	READ_FRIENDLISTS,
	READ_INSIGHTS,
	READ_MAILBOX,
	READ_PAGE_MAILBOXES,
	READ_STREAM,
	MANAGE_NOTIFICATIONS,
	MANAGE_PAGES,
	PUBLISH_ACTIONS,
	RSVP_EVENT,

	;
	@Override
	public String toString() {
		// Locale.ROOT keeps the result the same under every device locale; USER_FRIENDS becomes
		// "user_friends".
		return name().toLowerCase(Locale.ROOT);
	}
	
	/**
	 * A null argument gives an empty list instead of failing.
	 */
	public static List<String> asList(FacebookPermission... permissions) {
		List<String> perms = new ArrayList<String>();
		if (permissions != null) {
			for (FacebookPermission p : permissions) {
				perms.add(p.toString());
			}
		}
		return perms;
	}
}
