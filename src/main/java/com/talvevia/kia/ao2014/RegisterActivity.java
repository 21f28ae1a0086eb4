/*
 * Collects a player's registration details in a form, validates them, and hands them to a
 * confirmation screen. onCreate restores the fields from saved preferences and attaches this
 * activity as listener, so every edit re-runs enableNextButton to enable or disable the submit
 * button. Submit runs checkValidity, which saves valid values to preferences and starts
 * RegisterConfirmActivity for a result. onActivityResult then either passes that outcome on to the
 * caller or focuses the field the user chose to edit. Country is picked from a separate list
 * activity, guarded by showingCountryDialog. A Facebook session change fires two async Graph
 * requests that fill the name and email and record fbId and fbFriendIds, which are sent on with
 * the form.
 */
package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.LoginButton;
import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.facebook.FacebookLoginActivity;
import com.talvevia.kia.ao2014.facebook.FacebookPermission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FacebookLoginActivity implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
	
	/**
	 * Codes this activity reports to its caller. onActivityResult sets RESULT_REGISTER_SUCCESS or
	 * RESULT_REGISTER_FAIL from the confirmation screen's outcome; until then the result stays
	 * RESULT_CANCELED as set in onCreate.
	 */
	public static final int REQUEST_REGISTER = 734;
	public static final int RESULT_REGISTER_FAIL = 7340;
	public static final int RESULT_REGISTER_SUCCESS = 7341;
	
	private static final int REQUEST_REG_CONFIRM = 53;          	// request code for RegisterConfirmActivity
	
	private static final String TAG = RegisterActivity.class.getSimpleName();
	private Preferences prefs;
	
	/**
	 * Set just before the country list is launched and cleared when its result comes back, so
	 * repeated clicks and focus events start only one picker.
	 */
	private boolean showingCountryDialog = false;
	public static final int REQUEST_COUNTRY = 701;

	// View elements
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText country;
	private EditText mobile;
	private EditText username;
	private TextView submit;

	private FontedTextView firstNameValidation;
	private FontedTextView lastNameValidation;
	private FontedTextView emailValidation;
	private FontedTextView countryValidation;
	private FontedTextView mobileValidation;
	private FontedTextView playerNameValidation;
	
	private LoginButton fbButton;	// Facebook connect button
	/**
	 * Filled by the /me and /me/friends callbacks; both stay null until then and are added to the
	 * confirmation intent only when non-empty.
	 */
	private String fbId;
	private String fbFriendIds;

	private View loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		// Set first so that leaving before the confirmation step reports a cancel to the caller.
		setResult(RESULT_CANCELED);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_activity);
		
		loading = findViewById(R.id.progress_populating);
		loading.setVisibility(View.GONE);
		
		// Local preferences
		prefs = Preferences.getInstance(getApplicationContext());
		
		firstName = (EditText) findViewById(R.id.playerFirstName);
		firstName.setText(prefs.getRegPlayerFirstName());
		lastName = (EditText) findViewById(R.id.playerLastName);
		lastName.setText(prefs.getRegPlayerLastName());
		email = (EditText) findViewById(R.id.playerEmail);
		email.setText(prefs.getRegPlayerEmail());
        country = (EditText) findViewById(R.id.playerCountry);
        String countrySelected = prefs.getRegPlayerCountry();
        // An empty saved country falls back to Australia, so this field never starts empty and
        // does not hold the submit button disabled on a first visit.
        if (countrySelected.isEmpty()) {
        	countrySelected = "Australia";
        }
		country.setText(countrySelected);
        // A null key listener blocks keyboard input, so only the country list result can change
        // this text.
        country.setKeyListener(null);
		country.setOnClickListener(this);
		country.setOnFocusChangeListener(this);

		mobile = (EditText) findViewById(R.id.playerMobile);
		mobile.setText(prefs.getRegPlayerMobile());
		username = (EditText) findViewById(R.id.playerUsername);
		username.setText(prefs.getRegPlayerUsername());
		
		submit = (TextView) findViewById(R.id.regSubmit);
		
		// Every field shares this activity as its watcher, so any edit calls afterTextChanged and
		// re-checks the submit button.
		firstName.addTextChangedListener(RegisterActivity.this);
		lastName.addTextChangedListener(RegisterActivity.this);
		email.addTextChangedListener(RegisterActivity.this);
		country.addTextChangedListener(RegisterActivity.this);
		mobile.addTextChangedListener(RegisterActivity.this);
		username.addTextChangedListener(RegisterActivity.this);
		
		firstNameValidation = (FontedTextView) findViewById(R.id.firstNameValidation);
		lastNameValidation = (FontedTextView) findViewById(R.id.lastNameValidation);
		emailValidation = (FontedTextView) findViewById(R.id.emailValidation);
		countryValidation = (FontedTextView) findViewById(R.id.countryValidation);
		mobileValidation = (FontedTextView) findViewById(R.id.mobileValidation);
		playerNameValidation = (FontedTextView) findViewById(R.id.playerNameValidation);
		
		submit.setOnClickListener(this);
		
		fbButton = (LoginButton) findViewById(R.id.regFbButton);
		fbButton.setReadPermissions(FacebookPermission.asList(FacebookLoginActivity.DEFAULT_PERMISSIONS));
		
		// When loginOnCreate returns true, the Facebook button and its "or" separator are hidden;
		// otherwise only the action bar title is set.
		if (loginOnCreate()) {
			showFacebookMessages(false);
		} else {
			setUpActionbar(getResources().getText(R.string.title_txt_reg));
		}
		
		// The setText calls above run before the watchers are attached and so trigger nothing;
		// this call sets the button's initial state from the restored values.
		enableNextButton();
	}
	
	@Override
	public boolean login() {
		// Shows the spinner before the superclass login; hideLoading clears it when the /me
		// response arrives or the session reports an error.
		loading.setVisibility(View.VISIBLE);
		return super.login();
	}
	
	private void showFacebookMessages(boolean show) {
		findViewById(R.id.facebook_button).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.or_message).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	private void showValidationMessage(FontedTextView view, int messageId) {
		view.setText(getString(messageId));
		view.setVisibility(View.VISIBLE);
	}
	
	private void hideValidationMessage(FontedTextView view) {
		view.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success and fail are passed on and close the form. Each edit code keeps the form open
		// and focuses the matching field. REGISTER_EDIT_DEFAULT leaves the form as it is.
		if (requestCode == REQUEST_REG_CONFIRM) {
			// Result codes returned by RegisterConfirmActivity
			if (resultCode == RegisterConfirmActivity.REGISTER_SUCCESS) {
				setResult(RESULT_REGISTER_SUCCESS);
				finish();
				return;
			} else if (resultCode == RegisterConfirmActivity.REGISTER_FAIL) {
				setResult(RESULT_REGISTER_FAIL);
				finish();
				return;
			} else if (resultCode == RegisterConfirmActivity.REGISTER_EDIT_NAME) {
				firstName.requestFocus();
				return;
			} else if (resultCode == RegisterConfirmActivity.REGISTER_EDIT_EMAIL) {
				email.requestFocus();
				return;
			} else if (resultCode == RegisterConfirmActivity.REGISTER_EDIT_MOBILE) {
				mobile.requestFocus();
				return;
			} else if (resultCode == RegisterConfirmActivity.REGISTER_EDIT_COUNTRY) {
				country.requestFocus();
				return;
			} else if (resultCode == RegisterConfirmActivity.REGISTER_EDIT_USERNAME) {
				username.requestFocus();
				return;
			} else if (resultCode == RegisterConfirmActivity.REGISTER_EDIT_DEFAULT) {
				return;
			}
		} else if (requestCode == REQUEST_COUNTRY) {
			// Cleared whatever the result, so the picker can be opened again after a cancel.
			showingCountryDialog = false;
			
			if (resultCode == RESULT_OK) {
				// Setting the text fires afterTextChanged, so the submit button is re-evaluated
				// with the new country.
				String selected = data.getExtras().getString(FastScrollListActivity.ITEM_SELECTED);
				country.setText(selected);
				return;
			}
		}
		// Request codes not matched above, confirmation codes not listed, and a cancelled picker
		// all reach the superclass handler.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Hides the loading progress bar
	 */
	protected void hideLoading() {
		// Posts the change to a Handler bound to the calling thread's looper instead of changing
		// visibility directly. The null check covers a call made before onCreate assigned loading.
		new Handler().post(new Runnable() { public void run() {
			if (loading != null)  {
				loading.setVisibility(View.GONE);
			}
		}});
	}
	
	@Override
	protected void onSessionStateChange(final Session session, SessionState state, Exception exception) {
		// Logs only whether a token exists, not the token itself.
		Log.i(TAG, "accessToken present:" + !TextUtils.isEmpty(session.getAccessToken()));
		Log.i(TAG, "appId:" + session.getApplicationId());
		Log.i(TAG, "permissions:" + TextUtils.join(":", session.getPermissions()));
		Log.i(TAG, "declinedPermissions:" + TextUtils.join(":", session.getDeclinedPermissions()));

		// On a session error, the Facebook button and separator are shown again so the user can
		// retry, and the spinner is stopped.
		if (exception != null) {
			exception.printStackTrace();
			showFacebookMessages(true);
			hideLoading();
		} else {
			
			// Both Graph requests run only when the session has a non-empty token. They run at the
			// same time, and their callbacks may finish in either order.
			if (session.getAccessToken() != null && session.getAccessToken().length() != 0) {
				// Get a list of player's Facebook friends
				Request req = new Request(session, "/me/friends", null, HttpMethod.GET, 
						new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphObject gObj = response.getGraphObject();
						if (gObj != null) {
							JSONObject jsonObj = gObj.getInnerJSONObject();
							try {
								JSONArray friendsArray = jsonObj.getJSONArray("data");
								// Reset on each response, then ids are joined with commas. For
								// friends 11 and 22: the first pass adds no comma and gives "11";
								// the second adds "," then "22", giving "11,22".
								fbFriendIds = "";
								for (int friendIndex = 0; friendIndex < friendsArray.length(); ++friendIndex) {
									if (!fbFriendIds.isEmpty()) {
										fbFriendIds += ",";
									}
									JSONObject friend = friendsArray.getJSONObject(friendIndex);
									String id = getJsonString(friend, "id");
									if (!id.isEmpty()) {
										fbFriendIds += id;
									}
								}
								Log.i(TAG, String.format("Friend IDs:%s", fbFriendIds));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				req.executeAsync();
				
				// Get Facebook user details
				final Request fbRequest = new Request(session, "/me", null, HttpMethod.GET, 
						new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphObject gObj = response.getGraphObject();

						if (gObj != null) {
							JSONObject jsonObj = gObj.getInnerJSONObject();
							// Facebook values overwrite whatever the fields hold, including
							// restored preferences. A field missing from the response becomes
							// empty text.
							fbId = getJsonString(jsonObj, "id");
							String fbFirstName = getJsonString(jsonObj, "first_name");
							String fbLastName = getJsonString(jsonObj, "last_name");
							String fbEmail = getJsonString(jsonObj, "email");
							Log.i(TAG, String.format("ID: %s, First name: %s, Last name: %s, Email: %s", 
									fbId, fbFirstName, fbLastName, fbEmail));
							
							email.setText(fbEmail);
							firstName.setText(fbFirstName);
							lastName.setText(fbLastName);
							
							hideLoading();
						}
					}
				});
				fbRequest.executeAsync();
			}
			
			if (state.isOpened()) {
				Log.i(TAG, "Logged in...");
			} else if (state.isClosed()) {
				Log.i(TAG, "Logged out...");
				Log.i(TAG, "log back in");
				// When the session closes, login runs again, which shows the spinner and restarts
				// the superclass login.
				login();
			}
		}
	}
	
	/**
	 * Returns an empty string when the key is absent or cannot be read as a string, so callers
	 * never get null and can test isEmpty.
	 */
	private String getJsonString(JSONObject jsonObj, String name) {
		String value = "";
		if (jsonObj.has(name)) {
			try {
				value = jsonObj.getString(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	@Override
	public void onClick(View v) {
		// Only the submit and country views are handled; clicks on any other view are ignored.
		switch (v.getId()) {
			case R.id.regSubmit:
				checkValidity();
				break;
				
			case R.id.playerCountry:
				displayCountryListDialog();
				break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
			case R.id.playerCountry:
				// Focus gained through keyboard navigation, or through requestFocus after
				// REGISTER_EDIT_COUNTRY, also opens the picker.
				if (hasFocus) {
					displayCountryListDialog();
				}
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		enableNextButton();
	}
	
	/**
	 * Checks only that the fields are non-empty; format rules are applied by checkValidity on
	 * submit, so an enabled button does not mean the form is valid.
	 */
	private void enableNextButton() {
		String strFirstName = firstName.getText().toString();
		String strLastName = lastName.getText().toString();
		String strEmail = email.getText().toString();
		String strCountry = country.getText().toString();
		String strMobile = mobile.getText().toString();
		String strUsername = username.getText().toString();
		boolean enabled = !TextUtils.isEmpty(strFirstName) &&
				!TextUtils.isEmpty(strLastName) &&
				!TextUtils.isEmpty(strEmail) && 
				!TextUtils.isEmpty(strCountry) && 
				!TextUtils.isEmpty(strMobile) && 
				!TextUtils.isEmpty(strUsername);
		
		submit.setEnabled(enabled);
	}
	
	private void displayCountryListDialog() {
		if (!showingCountryDialog) {
			Intent i = new Intent(this, FastScrollListActivity.class);
	    	// Passes the full country array and the current text so the list can mark the present
	    	// choice.
	    	i.putExtra(FastScrollListActivity.LIST, getResources().getStringArray(R.array.countries));
	    	i.putExtra(FastScrollListActivity.EXTRA_CURRENT_SELECTED, country.getText().toString());
	    	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			showingCountryDialog = true;
			startActivityForResult(i, REQUEST_COUNTRY);
		}
	}

	private void checkValidity() {
		
		// Every field is checked even after one fails, so all messages show at once. Each failing
		// field requests focus in turn, so the last failing one keeps it: with a bad email and a
		// bad username, username ends up focused.
		boolean valid = true;
		
		// First name validity - check it's not empty and valid characters
		String strFirstName = firstName.getText().toString();
		// Allows letters, digits, dots, spaces, apostrophes and hyphens. "Mary-Ann O'Neil" passes;
		// "José" fails because é is outside a-z.
		if (TextUtils.isEmpty(strFirstName) || !strFirstName.matches("[a-zA-Z0-9. '-]*")) {
			showValidationMessage(firstNameValidation, R.string.txt_error_first_name);
			valid = false;
			firstName.requestFocus();
		} else {
			hideValidationMessage(firstNameValidation);
		}
		
		// Last name validity - check it's not empty and valid characters
		String strLastName = lastName.getText().toString();
		if (TextUtils.isEmpty(strLastName) || !strLastName.matches("[a-zA-Z0-9. '-]*") ) {
			showValidationMessage(lastNameValidation, R.string.txt_error_last_name);
			valid = false;
			lastName.requestFocus();
		} else {
			hideValidationMessage(lastNameValidation);
		}
		
		// Email validity - check it's not empty and in valid format
		String strEmail = email.getText().toString();
		if (TextUtils.isEmpty(strEmail) || !strEmail.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")) {
			showValidationMessage(emailValidation, R.string.txt_error_email);
			valid = false;
			email.requestFocus();
		} else {
			hideValidationMessage(emailValidation);
		}

		// Country validity - check it's not empty
		String strCountry = country.getText().toString();
		if (TextUtils.isEmpty(strCountry)) {
			showValidationMessage(countryValidation, R.string.txt_error_country);
			valid = false;
			country.requestFocus();
		} else {
			hideValidationMessage(countryValidation);
		}

		// Mobile validity - check it's not empty, in valid format and length between 8-18
		String strMobile = mobile.getText().toString();
		// Both the pattern and a length of 8 to 18 characters, counting spaces and signs, must
		// hold. "0412 345 678" (12 characters) matches as prefix "0412 ", then "345", a space,
		// then "678". "1234567" fails on length alone.
		String mobileRegEx = "^((\\+[1-9]{1,4}[ \\-]*)|(\\([0-9]{2,3}\\)[ \\-]*)|([0-9]{2,4})[ \\-]*)*?[0-9]{3,4}?[ \\-]*[0-9]{3,4}?$";
		int mobileMaxLength = 18;
		if (TextUtils.isEmpty(strMobile) || !strMobile.matches(mobileRegEx) || 
				strMobile.length() < 8 || 
				strMobile.length() > mobileMaxLength) {
			showValidationMessage(mobileValidation, R.string.txt_error_mobile);
			valid = false;
			mobile.requestFocus();
		} else {
			hideValidationMessage(mobileValidation);
		}

		// Player name validity - check it's not empty and length between 6-12 and only numerals, letters and dots
		String strUsername = username.getText().toString();
		// Requires 6 to 12 characters made of letters, digits and dots. "player.one" passes; "abc"
		// fails on length; "player_1" fails on the underscore.
		if (TextUtils.isEmpty(strUsername) || strUsername.length() < 6 || 
				strUsername.length() > 12 || 
				!strUsername.matches("[a-zA-Z0-9.]*")) {
			showValidationMessage(playerNameValidation, R.string.txt_player_name_rule);
			valid = false;
			username.requestFocus();
		} else {
			hideValidationMessage(playerNameValidation);
		}

		if (valid) {
			// Save registration detail form fields to player preferences
			prefs.setRegPlayerFirstName(strFirstName);
			prefs.setRegPlayerLastName(strLastName);
			prefs.setRegPlayerEmail(strEmail);
			prefs.setRegPlayerCountry(strCountry);
			prefs.setRegPlayerMobile(strMobile);
			prefs.setRegPlayerUsername(strUsername);

			// All fields are valid, continue to the confirmation screen
			Intent registerConfirmIntent = new Intent(this, RegisterConfirmActivity.class);
			registerConfirmIntent.putExtra("playerFirstName", strFirstName);
			registerConfirmIntent.putExtra("playerLastName", strLastName);
			registerConfirmIntent.putExtra("playerEmail", strEmail);
			registerConfirmIntent.putExtra("playerCountry", strCountry);
			registerConfirmIntent.putExtra("playerMobile", strMobile);
			registerConfirmIntent.putExtra("playerUsername", strUsername);
			// The Facebook extras are added only when non-empty. Without a Facebook login, the
			// confirmation screen receives only the six form values.
			if (fbId != null && !fbId.isEmpty()) {
				registerConfirmIntent.putExtra("playerFacebookId", fbId);
			}
			if (fbFriendIds != null && !fbFriendIds.isEmpty()) {
				registerConfirmIntent.putExtra("playerFriendIds", fbFriendIds);
			}
			// The outcome comes back through onActivityResult under REQUEST_REG_CONFIRM.
			startActivityForResult(registerConfirmIntent, REQUEST_REG_CONFIRM);
		}
	}
}
