// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.LoginButton): a plain button; a click opens a
// stand-in Session for the read permissions set, or closes an open one.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Logs out at once on a click while a session is open, with no confirmation dialog, unlike the SDK
 * button, which asks first by default; any login it starts reports to the activity only through
 * the callbacks a UiLifecycleHelper registered.
 */
public class LoginButton extends Button {

	private List<String> readPermissions = Collections.emptyList();

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (TextUtils.isEmpty(getText())) {
			setText("Log in with Facebook");
		}
		super.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onLoginClick();
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<String>(permissions);
	}

	private void onLoginClick() {
		Activity activity = findActivity(getContext());
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
		} else if (session == null || session.isClosed()) {
			Session.openActiveSession(activity, true, readPermissions, null);
		} else if (session.getState() == SessionState.CREATED) {
			session.openForRead(new Session.OpenRequest(activity).setPermissions(readPermissions));
		}
	}

	private static Activity findActivity(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}
}
