// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session): no Facebook login screen and no network. Opening a
// session succeeds as after a user's login, granting the permissions asked (with public_profile) and a fresh access
// token, unless setUserDeclines(true) is on: then a login ends CLOSED_LOGIN_FAILED with an exception, and a request for
// new permissions ends OPENED_TOKEN_UPDATED with those permissions declined. Callbacks come on the main thread, posted.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the access token only in memory, unlike the SDK, which caches it between runs, so each new
 * process needs a new login before requests succeed.
 */
public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static final String PUBLIC_PROFILE = "public_profile";

	private static volatile boolean userDeclines;

	private static volatile Session activeSession;

	/** Callbacks of the resumed UiLifecycleHelpers; they hear every change of the active session. */
	private static final List<StatusCallback> activeSessionCallbacks = new CopyOnWriteArrayList<StatusCallback>();

	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private volatile SessionState state = SessionState.CREATED;
	private volatile String accessToken;
	private volatile List<String> permissions = Collections.emptyList();
	private volatile List<String> declinedPermissions = Collections.emptyList();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private List<String> permissions = Collections.emptyList();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this(activity, Arrays.asList(permissions));
		}

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/**
	 * The stand-in's switch for the user's answer: while true, logins are cancelled and new permissions declined.
	 */
	public static void setUserDeclines(boolean declines) {
		userDeclines = declines;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	static void addActiveSessionCallback(StatusCallback callback) {
		if (!activeSessionCallbacks.contains(callback)) {
			activeSessionCallbacks.add(callback);
		}
	}

	static void removeActiveSessionCallback(StatusCallback callback) {
		activeSessionCallbacks.remove(callback);
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, Collections.<String>emptyList(), callback);
	}

	/**
	 * Makes a new session the active one and opens it. Without the login UI only a cached token could open it, and
	 * the stand-in caches none, so null is returned.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session();
		activeSession = session;
		session.openForRead(new OpenRequest(activity).setPermissions(permissions).setCallback(callback));
		return session;
	}

	public final void openForRead(OpenRequest request) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: cannot open a session in state " + state);
		}
		if (request.callback != null && !callbacks.contains(request.callback)) {
			callbacks.add(request.callback);
		}
		state = SessionState.OPENING;
		final List<String> asked = request.permissions;
		post(new Runnable() {
			public void run() {
				if (state != SessionState.OPENING) {
					return; // closed meanwhile
				}
				if (userDeclines) {
					state = SessionState.CLOSED_LOGIN_FAILED;
					notifyCallbacks(state, new Exception("User canceled log in."));
				} else {
					List<String> granted = new ArrayList<String>(asked);
					if (!granted.contains(PUBLIC_PROFILE)) {
						granted.add(0, PUBLIC_PROFILE);
					}
					permissions = granted;
					declinedPermissions = Collections.emptyList();
					accessToken = newToken();
					state = SessionState.OPENED;
					notifyCallbacks(state, null);
				}
			}
		});
	}

	/**
	 * Read and publish requests are handled alike here, with no check of the permissions' kind,
	 * whereas the SDK rejects publish permissions in a read request and read permissions in a
	 * publish request.
	 */
	public final void requestNewReadPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	private void requestNewPermissions(final NewPermissionsRequest request) {
		if (!state.isOpened()) {
			throw new UnsupportedOperationException("Session: cannot ask new permissions in state " + state);
		}
		if (request.callback != null && !callbacks.contains(request.callback)) {
			callbacks.add(request.callback);
		}
		post(new Runnable() {
			public void run() {
				if (!state.isOpened()) {
					return;
				}
				List<String> granted = new ArrayList<String>(permissions);
				List<String> declined = new ArrayList<String>(declinedPermissions);
				for (String p : request.permissions) {
					granted.remove(p);
					declined.remove(p);
					(userDeclines ? declined : granted).add(p);
				}
				permissions = granted;
				declinedPermissions = declined;
				accessToken = newToken();
				state = SessionState.OPENED_TOKEN_UPDATED;
				notifyCallbacks(state, null);
			}
		});
	}

	public final void closeAndClearTokenInformation() {
		if (state.isClosed()) {
			return;
		}
		state = state.isOpened() ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED;
		accessToken = null;
		permissions = Collections.emptyList();
		declinedPermissions = Collections.emptyList();
		final SessionState closed = state;
		post(new Runnable() {
			public void run() {
				notifyCallbacks(closed, null);
			}
		});
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final SessionState getState() {
		return state;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	/**
	 * Gives null until AppEventsLogger.activateApp has run, unlike the SDK, which takes the
	 * application id from the app's manifest metadata.
	 */
	public final String getApplicationId() {
		return AppEventsLogger.applicationId;
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	public final List<String> getDeclinedPermissions() {
		return Collections.unmodifiableList(declinedPermissions);
	}

	public boolean isPermissionGranted(String permission) {
		return permissions.contains(permission);
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", permissions:" + permissions + ", declined:" + declinedPermissions + "}";
	}

	/** Calls this session's callbacks, and the lifecycle helpers' too while it is the active session, once each. */
	private void notifyCallbacks(SessionState state, Exception exception) {
		Set<StatusCallback> targets = new LinkedHashSet<StatusCallback>(callbacks);
		if (this == activeSession) {
			targets.addAll(activeSessionCallbacks);
		}
		for (StatusCallback callback : targets) {
			callback.call(this, state, exception);
		}
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static String newToken() {
		return "stand-in-" + UUID.randomUUID().toString().replace("-", "");
	}
}
