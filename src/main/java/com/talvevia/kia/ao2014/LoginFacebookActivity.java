/*
 * Offers a Facebook login that sends unregistered users to registration first, plus plain
 * registration and a skip choice, and reports the outcome to its caller through the result code.
 * The result starts as RESULT_CANCELED. A successful registration or post-register task sets
 * RESULT_OK, and skip sets RESULT_FB_LOGIN_SKIP. Which buttons show depends on the stored
 * login-with-Facebook preference and on whether the user is registered.
 */
package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lannetia.android.ui.view.FontedButton;
import com.talvevia.kia.ao2014.facebook.FacebookLoginActivity;
import com.talvevia.kia.ao2014.object.NavigationItems;

public class LoginFacebookActivity extends FacebookLoginActivity
		implements View.OnClickListener, Session.StatusCallback {

	private static final String TAG = LoginFacebookActivity.class.getSimpleName();

	/**
	 * Result code returned when the user chooses to skip.
	 */
	public static final int RESULT_FB_LOGIN_SKIP = 10;
	/**
	 * Request code for both registration paths; any non-cancelled result from it counts as
	 * success.
	 */
	public static final int REQUEST_REGISTER_WITH_FACEBOOK = 10;

	private LinearLayout seeFriendsScores, registerToWin;
	private LinearLayout fbButton;
	private ProgressBar progress;
	private FontedButton register, skip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else, so closing the screen without acting reports a cancel.
		setResult(RESULT_CANCELED);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_facebook_activity);
		
		seeFriendsScores = (LinearLayout) findViewById(R.id.see_friends_scores);
		registerToWin = (LinearLayout) findViewById(R.id.register_to_win);
		fbButton = (LinearLayout) findViewById(R.id.loginFbButton);
		progress = (ProgressBar) findViewById(R.id.loginFacebookProgress);
		register = (FontedButton) findViewById(R.id.registerNow);
		skip = (FontedButton) findViewById(R.id.skipFbLogin);
		
		fbButton.setOnClickListener(this);
		register.setOnClickListener(this);
		skip.setOnClickListener(this);

		TextView loginOrRegisterText = (TextView)findViewById(R.id.login_or_register_text);

		// When a Facebook login has already been requested, skip is hidden. Otherwise skip is
		// offered and requiresFacebook is set, which also hides the plain register button and
		// shows the Facebook button.
		if (Preferences.getInstance(getApplicationContext()).getLoginWithFacebookRequested()){
			skip.setVisibility(View.GONE);
		} else {
			skip.setVisibility(View.VISIBLE);
			requiresFacebook = true;
		}

		if (isRegistered()) {
			loginOrRegisterText.setText(R.string.login_with_facebook);
			registerToWin.setVisibility(View.GONE);

		} else {
			loginOrRegisterText.setText(R.string.register_with_facebook);
			registerToWin.setVisibility(View.VISIBLE);
		}

		register.setVisibility(requiresFacebook ? View.GONE : View.VISIBLE);
		fbButton.setVisibility(requiresFacebook ? View.VISIBLE : View.GONE);

		Bundle bundle = getIntent().getExtras();
		// The navigation drawer is set up only when the caller set the requires-Facebook extra to
		// true.
		if (bundle != null && bundle.containsKey(EXTRA_REQUIRES_FACEBOOK) && bundle.getBoolean(EXTRA_REQUIRES_FACEBOOK)){
			setUpNavigationDrawer(NavigationItems.NavigationGroupItem.MyFriendsLeague, null, progress);
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_REGISTER_WITH_FACEBOOK) {
			// Any result other than a cancel is passed on as RESULT_OK; a cancel only hides the
			// spinner and keeps the screen open.
			if (resultCode != RESULT_CANCELED) {
				setResult(RESULT_OK);
				finish();
			} else {
				progress.setVisibility(View.INVISIBLE);
			}
		} else {
			// Other request codes are left to the parent.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.loginFbButton:

				progress.setVisibility(View.VISIBLE);

				// Registration comes first; the extras ask it to log in on create and carry
				// whether Facebook is required.
				if(!isRegistered()) {
					// need to register first!
					Intent register = new Intent(this, RegisterActivity.class);
					register.putExtra(EXTRA_LOGIN_ON_CREATE, true);
					register.putExtra(EXTRA_REQUIRES_FACEBOOK, requiresFacebook);

					startActivityForResult(register, REQUEST_REGISTER_WITH_FACEBOOK);
				} else {
					login(new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state, Exception exception) {

							// The post-register task runs only on an opened session (or one whose
							// permissions were just updated) with DEFAULT_PERMISSIONS all granted. A
							// refused permission or a cancelled or failed login hides the spinner.
							if (session != null && state.isOpened()) {
								if (checkPermissionsGranted(session, DEFAULT_PERMISSIONS)) {
									new PostRegisterTask().execute(session);
								} else {
									progress.setVisibility(View.INVISIBLE);
								}
							} else if (state.isClosed()) {
								progress.setVisibility(View.INVISIBLE);
							}
						}
					}, DEFAULT_PERMISSIONS);
				}

				break;

			case R.id.registerNow:
				Intent register = new Intent(this, RegisterActivity.class);
				startActivityForResult(register, REQUEST_REGISTER_WITH_FACEBOOK);
				break;

			case R.id.skipFbLogin:
				setResult(RESULT_FB_LOGIN_SKIP);
				finish();
				break;
		}
		
	}

	@Override
	protected void onPostRegisterComplete(boolean success, String errorMessage) {

		// Hidden on both outcomes. A failure with a null or empty message leaves the screen as it
		// is, with no alert.
		progress.setVisibility(View.INVISIBLE);

		if (success) {
			setResult(RESULT_OK);
			finish();
		} else {
			if (errorMessage != null && !errorMessage.isEmpty()) {
				buildAlert(errorMessage);
			}
		}
	}
}
