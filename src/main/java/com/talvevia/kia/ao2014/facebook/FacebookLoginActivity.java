/*
 * Base activity that ties the Facebook SDK session to the activity lifecycle, signs the user in
 * and registers their Facebook account with the app server. Every login overload funnels into
 * login(callback, List), which opens the active session, asks it for more read permissions, or
 * reports at once if nothing is missing. Session changes arrive through call() and go to the
 * onSessionStateChange hook. PostRegisterTask reads the user's Facebook id and friend ids in the
 * background and posts them to the server. When that post succeeds and friends were sent,
 * FriendLeagueCheck polls the server until the friends league appears. Both tasks report through
 * onPostRegisterComplete, and the tied Facebook id in Preferences decides which branches run.
 */
package com.talvevia.kia.ao2014.facebook;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.Preferences;
import com.talvevia.kia.ao2014.R;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.ServerResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookLoginActivity extends FacebookActivity implements Session.StatusCallback {

	private static final String TAG = FacebookLoginActivity.class.getSimpleName();

	/**
	 * Intent extra; when true, onCreate schedules a login with the default permissions.
	 */
	public static final String EXTRA_LOGIN_ON_CREATE = "login_on_create";

	/**
	 * Intent extra; when true, cancelling the SDK login screen ends this activity with
	 * RESULT_CANCELED.
	 */
	public static final String EXTRA_REQUIRES_FACEBOOK = "requires_facebook";
	
	protected boolean requiresFacebook;

	/**
	 * Created in onCreate, so every other lifecycle override depends on onCreate having run first.
	 */
	private UiLifecycleHelper uiHelper;

	private boolean loginOnCreate = false;

	/**
	 * Used by the no-argument login(); each entry is sent as its lowercase name, such as
	 * "user_friends".
	 */
	public static final FacebookPermission[] DEFAULT_PERMISSIONS = new FacebookPermission[] { 
		FacebookPermission.PUBLIC_PROFILE,
		FacebookPermission.EMAIL,
		FacebookPermission.USER_FRIENDS };


	public static boolean checkPermissionsGranted(Session session, FacebookPermission[] permissions) {
		List<String> perms = new ArrayList<String>();
		for (FacebookPermission p : permissions) {
			perms.add(p.toString());
		}
		return checkPermissionsGranted(session, perms);
	}

	/**
	 * Returns false for a null session and true for a null or empty list; otherwise it returns
	 * true only if the session grants every name, and it stops at the first missing one. For
	 * example, with ["email", "user_friends"] and only email granted, the result is false.
	 */
	public static boolean checkPermissionsGranted(Session session, List<String> permissions) {
		boolean granted = false;

		if (session != null) {
			granted = true;

			if (permissions != null && !permissions.isEmpty()) {
				for (String p : permissions) {
					if (!session.isPermissionGranted(p)) {
						granted = false;
						break;
					}
				}
			}
		}

		return granted;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This activity is both the host and the status callback, so SDK session changes come back
		// through call().
		uiHelper = new UiLifecycleHelper(this, this);
		uiHelper.onCreate(savedInstanceState);

		loginOnCreate = getIntent().getBooleanExtra(
				FacebookLoginActivity.EXTRA_LOGIN_ON_CREATE, false);
		
		requiresFacebook = getIntent().getBooleanExtra(
				FacebookLoginActivity.EXTRA_REQUIRES_FACEBOOK, false);

		// The login is posted to a Handler, so it runs after onCreate returns. The flag is cleared
		// first, so loginOnCreate() reads false once the login is under way.
		if (loginOnCreate) {
			new Handler().post(new Runnable() {
				public void run() {
					loginOnCreate = false;
					login();
				}
			});
		}
	}

	protected UiLifecycleHelper getUiHelper() {
		return uiHelper;
	}

	/**
	 * Lets subclasses see whether the login requested at launch is still waiting to run.
	 */
	protected boolean loginOnCreate() {
		return loginOnCreate;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// test if fb login failed
		if (requestCode == com.facebook.Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			// handle RESULT_CANCELED
			if (resultCode == RESULT_CANCELED) {
				// A cancelled SDK login closes this screen only when Facebook is required; in both
				// cases the code then logs out.
				if (requiresFacebook) {
					setResult(RESULT_CANCELED);
					finish();
				}
				logoutFromFacebook();
			}
		}
		// The result still reaches the helper after finish(), so the session can complete its own
		// handling of the request.
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// For scenarios where the main activity is launched and user
		// session is not null, the session state change notification
		// may not be triggered. Trigger it if it's open/closed.
		Session session = Session.getActiveSession();
		// Only settled states are replayed; a session still opening is left to report through the
		// callback.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}

		uiHelper.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * The SDK status callback; it forwards every notification unchanged, so subclasses override
	 * onSessionStateChange rather than this.
	 */
	public void call(Session session, SessionState state, Exception exception) {
		onSessionStateChange(session, state, exception);
	}

	/**
	 * Empty hook; it receives both SDK callbacks and the replay from onResume, where the exception
	 * is null.
	 */
	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// override to handle session state changes
	}

	public boolean login() { // DEFAULT_PERMISSIONS
		return login(this, DEFAULT_PERMISSIONS);
	}

	public boolean login(String... permissions) {
		return login(this, permissions);
	}

	public boolean login(FacebookPermission... permissions) {
		return login(this, permissions);
	}

	public boolean login(Session.StatusCallback callback, FacebookPermission... permissions) {
		List<String> perms = new ArrayList<String>();
		for (FacebookPermission p : permissions) {
			perms.add(p.toString());
		}
		return login(callback, perms);
	}

	/**
	 * Arrays.asList wraps the array as a fixed-size list without copying the names.
	 */
	public boolean login(Session.StatusCallback callback, String... permissions) {
		return login(callback, Arrays.asList(permissions));
	}

	/**
	 * Returns true only when an open active session already holds every requested permission; the
	 * callback is then called at once with the current state. Otherwise login starts and false is
	 * returned, and the callback reports the outcome later. A missing or closed session is
	 * replaced by a new active session with login UI allowed; an open one is asked for the
	 * requested read permissions, and any other is opened for read with them.
	 */
	public boolean login(Session.StatusCallback callback, List<String> permissions) {
		// return false: async login
		boolean loginComplete = true;

		Session session = Session.getActiveSession();

		// Starts a login when the session is missing, is not opened, or lacks any requested
		// permission. For example, an open session holding email but not user_friends takes the
		// requestNewReadPermissions branch.
		if (session == null || !checkPermissionsGranted(session, permissions) || !session.isOpened()) {
			if (session == null || session.isClosed()) {
				Session.openActiveSession(this, true, permissions, callback);
				loginComplete = false;
			} else if (session.isOpened()) {
				session.requestNewReadPermissions(new Session.NewPermissionsRequest(this, permissions).setCallback(callback));
				loginComplete = false;
			} else {
				session.openForRead(new Session.OpenRequest(this).setPermissions(permissions).setCallback(callback));
				loginComplete = false;
			}
		} else {
			// With a null callback, an already complete login returns true and notifies no one.
			if (callback != null) {
				callback.call(session, session.getState(), null);
			}
		}

		return loginComplete;
	}
	
	/**
	 * Called by both background tasks with the outcome; msg may be null, even on failure.
	 */
	protected void onPostRegisterComplete(boolean success, String msg) {
		// should be overridden
	}
	
	/**
	 * An inner, non-static task, so it can use the activity's getString, getUsername and
	 * addFailedTask. Execute it with the session as the first argument. Both SDK requests use
	 * executeAndWait, so they block only this background thread.
	 */
	public class PostRegisterTask extends AsyncTask<Session, Void, HashMap<String, Object>> {

		/**
		 * Map keys shared between doInBackground and onPostExecute.
		 */
		private static final String POST_REGISTER_RESPONSE = "response";
		private static final String POST_REGISTER_FACEBOOK_ID = "facebook_social_id";
		private static final String POST_REGISTER_MESSAGE = "message";

		/**
		 * Read when the task is constructed. The tied id decides whether friends are fetched and
		 * how the result is judged.
		 */
		private final Preferences prefs = Preferences.getInstance(getApplicationContext());
		
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs these two in order.
		 */
		private boolean hasFriends;
		
		/**
		 * Kept so that a failed run can be queued again through CallableTask with the same
		 * session.
		 */
		private Session[] params;

		@Override
		protected HashMap<String, Object> doInBackground(Session... params) {
			this.params = params;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Session session = params[0];
			
			// A null map tells onPostExecute that the session or its token is unusable.
			if (session == null || 
					session.getAccessToken() == null ||
					session.getAccessToken().length() == 0) {
				map = null;
			} else {
				// GET FACEBOOK ID
				
				final HashMap<String, Object> results = map;
				final StringBuilder friendIds = new StringBuilder();

				// Because of executeAndWait, the callback has finished before the next step reads
				// the map. If the response has no graph object, the id is left out.
				new Request (session, "/me", null, HttpMethod.GET, new Request.Callback() {
					public void onCompleted(Response response) {
						GraphObject go = response.getGraphObject();
						if(go != null){
							JSONObject jso = go.getInnerJSONObject();
							// optString yields a blank value when the id is absent, and
							// onPostExecute rejects a blank id as an invalid session.
							results.put(POST_REGISTER_FACEBOOK_ID, jso.optString("id"));
						}
					}		
				}).executeAndWait();


				// GET FRIEND IDS

				if (!prefs.hasTiedFacebookId()) {

					new Request(session, "/me/friends", null, HttpMethod.GET, new Request.Callback() {
						public void onCompleted(Response response) {
							
							GraphObject go = response.getGraphObject();
							if(go != null){
								JSONObject jso = go.getInnerJSONObject();
								try {
									JSONArray friends = jso.getJSONArray("data");
									String fbFriendIds = "";
									// Builds a comma-separated list; friends with ids 11 and 22
									// give "11,22".
									for (int i = 0; i < friends.length(); i++) {
										if (!fbFriendIds.isEmpty())
											fbFriendIds += ",";
										JSONObject f = friends.getJSONObject(i);
										String id = f.optString("id");
										if (!id.isEmpty())
											fbFriendIds += id;
										// getString throws if a friend lacks an id or a name,
										// which sends the whole list to the catch and leaves no
										// friend ids.
										Log.i(TAG, String.format("Friend ID:%s, Name:%s", f.getString("id"), f.getString("name")));
									}
									Log.i(TAG, String.format("Friend IDs:%s", fbFriendIds));
									// The list is appended only after the loop completes, so a
									// partial list never reaches the server.
									friendIds.append(fbFriendIds);
								} catch (JSONException e) {
									e.printStackTrace();
									// This message is shown only when no server response is
									// stored; otherwise the response decides the outcome.
									results.put(POST_REGISTER_MESSAGE,
											getString(R.string.post_register_cannot_get_friends));
								}
							}
						}
					}).executeAndWait();
					
				}

				if (map.get(POST_REGISTER_FACEBOOK_ID) == null) {
					// without a Facebook id onPostExecute reports an invalid session
					return map;
				}

				// POST REGISTER
				List<NameValuePair> p = new ArrayList<NameValuePair>();
				p.add(new BasicNameValuePair("username", getUsername()));
				p.add(new BasicNameValuePair("socialId", map.get(POST_REGISTER_FACEBOOK_ID).toString()));
				p.add(new BasicNameValuePair("friends", friendIds.toString()));

				// Decides whether onPostExecute starts FriendLeagueCheck after a successful
				// registration.
				hasFriends = friendIds.length() > 0;
				
				// A blocking post; onPostExecute treats a null response as a failure.
				ServerResponse r = RestApi.doPost(Services.Api.POST_REGISTER, p);
				map.put(POST_REGISTER_RESPONSE, r);
			}
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> map) {

			// RESPONSE FOR POST_REGISTER
			if (map == null) {
				onPostRegisterComplete(false, getString(R.string.post_register_invalid_session));
			} else {

				String fbId = (String) map.get(POST_REGISTER_FACEBOOK_ID);
				
				if (fbId == null || fbId.trim().length() == 0) {
					onPostRegisterComplete(false, getString(R.string.post_register_invalid_session));
				} else if (prefs.hasTiedFacebookId()) {
					Log.i(TAG, "hasTiedFacebookId");
					if (fbId.equals(prefs.getTiedFacebookId())) {
						Log.i(TAG, "ID equals tied Facebook ID");
						onPostRegisterComplete(true, null);
					} else {
						onPostRegisterComplete(false, getString(R.string.post_register_incorrect_facebook));
					}
				} else {
	
					ServerResponse r = (ServerResponse) map.get(POST_REGISTER_RESPONSE);
	
					// With no response and no message, the task is queued to run again and fails
					// without a message. A friend-list message is reported instead, without
					// queuing a retry.
					if (r == null) {
						String msg = (String) map.get(POST_REGISTER_MESSAGE);
						if (msg == null || msg.trim().length() == 0) {
							addFailedTask(new CallableTask<>(new PostRegisterTask(), params));
							onPostRegisterComplete(false, null);
						} else {
							onPostRegisterComplete(false, msg);
						}
					} else {
						// A server error queues the same session for another run and passes the
						// server's message to the hook.
						if (r.isErrorMessageReturned()) {
							addFailedTask(new CallableTask<>(new PostRegisterTask(), params));
							onPostRegisterComplete(false, r.getErrorMessage());
						} else {
							// The id is stored before the league check, so later runs take the
							// tied-id branch.
							prefs.setTiedFacebookId(fbId);
							if (hasFriends) {
								Log.i(TAG, "execute FriendLeagueCheck()");
								// Starts the poll with a count of zero.
								new FriendLeagueCheck(0).execute("");
							} else {
								onPostRegisterComplete(true, null);
							}
						}
					}
				}
			}

		}
	} // END CLASS: PostRegisterTask

	// ----------------------------------------------------------------------------------------------
	// CHECK FOR FRIENDS LEAGUE

	private class FriendLeagueCheck extends AsyncTask<String, Void, ServerResponse> {

		/**
		 * The number of requests made so far. It is passed on to each retry, so the whole chain
		 * stops at MAX_TRY.
		 */
		private int count;
		/**
		 * With 15, requests with counts 1 to 15 are made; after the fifteenth unfinished answer,
		 * the poll gives up.
		 */
		private final int MAX_TRY = 15;
		/**
		 * Milliseconds for postDelayed: 1000 is one second. That gives up
		 * to 15 requests about a second apart.
		 */
		private final int RETRY_DELAY_MS = 1000;

		private FriendLeagueCheck(int count) {
			this.count = count;
		}

		@Override
		protected ServerResponse doInBackground(String... params) {
			// Incremented on the background thread before the request; onPostExecute then reads
			// the new value.
			count++;
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("username", getUsername()));
			return RestApi.doPost(Services.Api.FRIENDS, postParams);
		}

		@Override
		protected void onPostExecute(ServerResponse r) {
			Log.i(TAG, "FriendLeagueCheck.doPostExecute(), count: " + count);
			super.onPostExecute(r);
			// A null or unsuccessful response ends the chain as a failure, with the server's error
			// if it sent one. The league counts as created once the array has more than one entry.
			if (r != null && r.isSuccessful()) {
				JSONArray ja = r.getJsonArrayResponse();
				if (ja.length() > 1) {
					Log.i(TAG, "friends league has been created");
					onPostRegisterComplete(true, null);
				} else {
					if (count < MAX_TRY) {
						Log.i(TAG, "friends league is NOT YET created");
						// The Handler is created in onPostExecute on the main thread, so each
						// retry is also executed from there.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.i(TAG, "execute FriendLeagueCheck() AGAIN");
								new FriendLeagueCheck(count).execute("");
							}
						}, RETRY_DELAY_MS);
					} else {
						Log.i(TAG, "exceeded MAX TRY");
						// Giving up still reports success, because registration already succeeded
						// and the id is tied.
						onPostRegisterComplete(true, null);
					}
				}
			} else {
				onPostRegisterComplete(false, r != null ? r.getErrorMessage() : null);
			}
		} // end method
	} // end class

}
