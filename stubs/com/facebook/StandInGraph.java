// Part of the Facebook Android SDK 3.x stand-in: the Graph API of one stand-in user, answering the requests the app
// makes: GET me, GET me/friends and POST me/feed. Fields and friends are given as far as the session's permissions
// allow; posts are kept in memory and can be read with getFeed().
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInGraph {

	public static final String USER_ID = "100000000000001";
	public static final String FIRST_NAME = "Sam";
	public static final String LAST_NAME = "Player";
	public static final String EMAIL = "sam.player@example.com";
	/** The user's friends: id, name pairs. */
	public static final String[][] FRIENDS = {
		{ "100000000000002", "Alex Court" },
		{ "100000000000003", "Kim Baseline" } };

	private static final List<Bundle> feed = Collections.synchronizedList(new ArrayList<Bundle>());

	private StandInGraph() {
	}

	/** The parameters of every post made to me/feed, oldest first. */
	public static List<Bundle> getFeed() {
		synchronized (feed) {
			return new ArrayList<Bundle>(feed);
		}
	}

	static Response answer(Session session, String graphPath, Bundle parameters, HttpMethod method) {
		if (session == null || !session.isOpened() || session.getAccessToken() == null) {
			return error("An active access token must be used to query information about the current user.");
		}
		String path = graphPath == null ? "" : graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		try {
			if (method == HttpMethod.GET && path.equals("me")) {
				JSONObject me = new JSONObject();
				me.put("id", USER_ID);
				me.put("name", FIRST_NAME + " " + LAST_NAME);
				me.put("first_name", FIRST_NAME);
				me.put("last_name", LAST_NAME);
				if (session.isPermissionGranted("email")) {
					me.put("email", EMAIL);
				}
				return new Response(me, null);
			}
			if (method == HttpMethod.GET && path.equals("me/friends")) {
				JSONArray data = new JSONArray();
				if (session.isPermissionGranted("user_friends")) {
					for (String[] friend : FRIENDS) {
						data.put(new JSONObject().put("id", friend[0]).put("name", friend[1]));
					}
				}
				return new Response(new JSONObject().put("data", data), null);
			}
			if (method == HttpMethod.POST && path.equals("me/feed")) {
				if (!session.isPermissionGranted("publish_actions")) {
					return error("(#200) The user hasn't authorized the application to perform this action");
				}
				int number;
				synchronized (feed) {
					feed.add(new Bundle(parameters));
					number = feed.size();
				}
				return new Response(new JSONObject().put("id", USER_ID + "_" + number), null);
			}
		} catch (JSONException e) {
			return error(e.getMessage());
		}
		return error("Unknown path components: /" + path);
	}

	private static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}
}
