/*
 * Shows the registration details received as intent extras for the player to confirm, then posts
 * them to the register service on a background RegisterTask once the terms box is ticked. The edit
 * buttons and the back key finish the activity with a result code that tells the caller which
 * field to reopen or that registration was abandoned. On a successful reply the task stores the
 * registered flag and the server's username, calls dbManager.allGameScoresSubmitted(), records the
 * Facebook id and finishes with REGISTER_SUCCESS. regInProgress, set and cleared by the task and
 * read by onKeyDown, blocks the back key while the request runs.
 */
package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.dialog.ProgressDialog;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterConfirmActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView name;
	private TextView email;
	private TextView mobile;
	private TextView usrName;
	private TextView residentCountry;
	private TextView submit;
	private TextView tcSpec;
	private CheckBox tcOption;
	private CheckBox optinOption;
	private Button nameEdit;
	private Button emailEdit;
	private Button mobileEdit;
	private Button countryEdit;
	private Button usernameEdit;
	
	/**
	 * Result codes handed back through setResult; each edit code tells the caller which single
	 * field the player asked to change.
	 */
	public static final int REGISTER_SUCCESS = 530;
	public static final int REGISTER_FAIL = 531;
	public static final int REGISTER_EDIT_DEFAULT = 532;
	public static final int REGISTER_EDIT_NAME = 533;
	public static final int REGISTER_EDIT_EMAIL = 534;
	public static final int REGISTER_EDIT_MOBILE = 535;
	public static final int REGISTER_EDIT_USERNAME = 536;
	public static final int REGISTER_EDIT_COUNTRY = 537;
	
	/**
	 * These values, not the TextViews, are what get sent for name, country, username and ids; each
	 * stays "" when the extras lack its key.
	 */
	private String username = "";
	private String firstName = "";
	private String lastName = "";
	private String country = "";
	private String fbId = "";
	private String friendFbIds = "";
	
	private ProgressDialog progress;
	/**
	 * True from onPreExecute until onPostExecute; both run on the UI thread, as does onKeyDown,
	 * which reads it.
	 */
	private boolean regInProgress;
	private SharedPreferences profile;
	
	
	
	/**
	 * Request code for the terms screen, matched in onActivityResult.
	 */
	private static final int REQUEST_REG_T_C = 54;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_confirm_activity);
        // Restores the checkbox choices saved by an earlier submit or terms visit.
        final Preferences prefs = Preferences.getInstance(getApplicationContext());
		name = (TextView) findViewById(R.id.regName);
		email = (TextView) findViewById(R.id.regEmail);
		mobile = (TextView) findViewById(R.id.regMobile);
		usrName = (TextView) findViewById(R.id.regUsername);
		residentCountry = (TextView) findViewById(R.id.regCountry);
		
		
		
		// Without extras every field and display stays at its default, so an empty registration
		// would be sent.
		Bundle data = getIntent().getExtras();
		if (data!=null){
			if (data.containsKey("playerFirstName"))
				firstName = data.getString("playerFirstName");
			if (data.containsKey("playerLastName"))
				lastName = data.getString("playerLastName");
			if (data.containsKey("playerCountry"))
				country = data.getString("playerCountry");
			if (data.containsKey("playerFacebookId"))
				fbId = data.getString("playerFacebookId");
			if (data.containsKey("playerFriendIds"))
				friendFbIds = data.getString("playerFriendIds");
			if (data.containsKey("playerUsername"))
				username = data.getString("playerUsername");
			
			usrName.setText(username);
			
			String emailAddress = "";
			if (data.containsKey("playerEmail"))
				emailAddress = data.getString("playerEmail");
			email.setText(emailAddress);
			
			String mobileNumber = "";
			if (data.containsKey("playerMobile"))
				mobileNumber = data.getString("playerMobile");
			mobile.setText(mobileNumber);
			
			
			// Built as first, space, last: "Ana" and "" give "Ana " with a trailing space.
			name.setText(firstName+" "+lastName);
			residentCountry.setText("Resident of "+country);
		}
		
		submit = (TextView) findViewById(R.id.regConfirmSubmit);
		
		tcSpec = (TextView) findViewById(R.id.regTCSpec);
		// The link runs from the first "Terms" in the string to its end.
		addClickablePart(tcSpec, getString(R.string.txt_reg_confirm_tc),"Terms");
		
		tcOption = (CheckBox) findViewById(R.id.regTCAccept);
		tcOption.setChecked(prefs.getRegTAndCAccepted());
		
		optinOption = (CheckBox) findViewById(R.id.optinOption);
		optinOption.setChecked(prefs.getRegOptinAccepted());
		
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without terms acceptance only a toast is shown; no preference is saved and
				// nothing is sent.
				if (!tcOption.isChecked()  ){
					Toast.makeText(	RegisterConfirmActivity.this, getString(R.string.txt_reg_confirm_tc_required),Toast.LENGTH_LONG).show();
				} else {
						// Choices are saved before the request, so they persist even if
						// registration fails.
						prefs.setRegOptinAccepted(optinOption.isChecked());
						prefs.setRegTAndCAccepted(tcOption.isChecked());
						String emailAddress = email.getText().toString();
						String mobilePhone = mobile.getText().toString();
						// Username comes from the extras field; email and mobile are read back
						// from their TextViews, which hold the extras values.
						String usrname  = username;
						String optin = optinOption.isChecked()?"true":"false";
						// Sent as a decimal string, for example a total of 1250 becomes "1250".
						int preregisterTotal = dbManager.getPreRegisterTotal();
						String totalScore  = String.valueOf(preregisterTotal);
						
						// Blocks a second submit while the task runs; only the error-message and
						// non-success branches of onPostExecute make it clickable again.
						v.setClickable(false);
						
						RegisterTask reg = new RegisterTask(); 
						// The order of these ten strings must match params[0] to params[9] in
						// doInBackground.
						reg.execute(
								firstName,
								lastName,
								emailAddress,
								mobilePhone,
								country,
								usrname,
								fbId,
								friendFbIds,
								optin,
								totalScore
								);
				}
			}
		});
		
		nameEdit = (Button) findViewById(R.id.regNameEditBtn);
		nameEdit.setOnClickListener(this);
		emailEdit = (Button) findViewById(R.id.regEmailEditBtn);
		emailEdit.setOnClickListener(this);
		mobileEdit = (Button) findViewById(R.id.regMobileEditBtn);
		mobileEdit.setOnClickListener(this);
		usernameEdit = (Button) findViewById(R.id.regUsernameEditBtn);
		usernameEdit.setOnClickListener(this);
		countryEdit = (Button) findViewById(R.id.regCountryEditBtn);
		countryEdit.setOnClickListener(this);
		
		profile = getSharedPreferences(getString(R.string.profile_name),
				MODE_PRIVATE);
		
		setUpActionbar(getResources().getText(R.string.title_txt_reg));	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.regNameEditBtn:
				setResult(REGISTER_EDIT_NAME);break;
			case R.id.regEmailEditBtn:
				setResult(REGISTER_EDIT_EMAIL);break;
			case R.id.regMobileEditBtn:
				setResult(REGISTER_EDIT_MOBILE);break;
			case R.id.regCountryEditBtn:
				setResult(REGISTER_EDIT_COUNTRY);break;
			case R.id.regUsernameEditBtn:
				setResult(REGISTER_EDIT_USERNAME);break;
			default:
				break;
		}
		
		finish();
	}
	
		// Makes the text from startString to the end a link to the competition terms
		private void addClickablePart(TextView textView, final String str, String startString){
			// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
	        SpannableString spannablestr = new SpannableString(str);
	        
	        
	        // For "Accept the Terms" start is 11 and end is 16; if startString is absent indexOf
	        // gives -1 and setSpan throws IndexOutOfBoundsException.
	        int start = str.indexOf(startString);
	        int end = str.length(); 
	       
	        spannablestr.setSpan(new ClickableSpan(){

				@Override
				public void onClick(View widget) {
					Intent in=new Intent(RegisterConfirmActivity.this,CompetitionTCActivity.class);
					startActivityForResult(in, REQUEST_REG_T_C);
				}
	        	
				@Override
				public void updateDrawState(TextPaint ds) {
	                   // Super is not called, so only the underline is applied and the text keeps
	                   // its normal colour instead of the link colour.
	                   ds.setUnderlineText(true);
				};
	        }, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	        
	        textView.setText(spannablestr, TextView.BufferType.SPANNABLE);
	    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed; while regInProgress is true it does nothing, so the player
		// cannot leave mid-request.
		boolean rv = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!regInProgress) {
				setResult(REGISTER_FAIL);
				finish();
			} 
		} else {
			rv = super.onKeyDown(keyCode, event);
		}
		return rv;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only RESULT_OK from the terms screen ticks the box; any other result leaves it and the
		// preference unchanged.
		if (requestCode == REQUEST_REG_T_C){
			if (resultCode == RESULT_OK){
				tcOption.setChecked(true);
				Preferences.getInstance(getApplicationContext()).setRegTAndCAccepted(true);;			
			}
		}
	}
	
	@Override
	protected boolean isConnectivityHandler() {
		return true;
	}
	
	/**
	 * Takes the ten strings built in the submit handler and returns the ServerResponse from
	 * RestApi.doPost.
	 */
	private class RegisterTask extends AsyncTask<String, JSONObject, ServerResponse> {

		/**
		 * Kept so the non-success branch can queue a retry with the same arguments.
		 */
		private String[] params;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			regInProgress = true;
			// Created here and dismissed in onPostExecute.
			progress = new ProgressDialog(RegisterConfirmActivity.this).createWith("Performing registration");
			progress.show();
		}
		
        @Override
        protected ServerResponse doInBackground(String... params) {
            this.params= params;
            List<NameValuePair> kvp = new ArrayList<NameValuePair>();
            kvp.add(new BasicNameValuePair("firstName", params[0]));
            kvp.add(new BasicNameValuePair("lastName", params[1]));
            kvp.add(new BasicNameValuePair("email", params[2]));
            kvp.add(new BasicNameValuePair("msisdn", params[3]));
            kvp.add(new BasicNameValuePair("country", params[4]));
            kvp.add(new BasicNameValuePair("username", params[5]));
            kvp.add(new BasicNameValuePair("socialId", params[6]));
            kvp.add(new BasicNameValuePair("friends", params[7])); 
            kvp.add(new BasicNameValuePair("optin", params[8])); 
            kvp.add(new BasicNameValuePair("score", params[9])); 
            // Platform and lock flag are fixed and not taken from the inputs.
            kvp.add(new BasicNameValuePair("os", "Android"));
            kvp.add(new BasicNameValuePair("locked", "false"));
            
            return RestApi.doPost(Services.Api.REGISTER, kvp);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
        	regInProgress = false;
        	progress.dismiss();
            // On a null result only the dialog is dismissed; submit stays unclickable and nothing
            // is stored.
            if (result != null) {
                // A returned error message is checked before success, so it wins if both are
                // reported.
                if (result.isErrorMessageReturned()) {
                	submit.setClickable(true);
                	buildAlert(result.getErrorMessage());
                } else if (result.isSuccessful()) {
                    // The username is read while building the edit chain, so a missing "username"
                    // throws before commit and nothing is written.
                    try {
                        JSONObject body = result.getJsonResponse();
                        
                        // Save the settings
                        profile.edit().putBoolean("registered", true)
                                .putString("username", body.getString("username")).commit();
                        // Every reader takes the username from Preferences, so the server's name goes there too.
                        Preferences.getInstance(getApplicationContext()).setRegPlayerUsername(body.getString("username"));
                        
                        // Runs only after both username stores succeed.
                        dbManager.allGameScoresSubmitted();
                        
                        Preferences.getInstance(getApplicationContext()).setTiedFacebookId(fbId);
                        
                        setResult(REGISTER_SUCCESS);
                        finish();
                    } catch (JSONException e) {
                        Toast.makeText(RegisterConfirmActivity.this, e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
	                submit.setClickable(true);
                    // A new RegisterTask is queued because an AsyncTask instance can execute only
                    // once.
                    addFailedTask(new CallableTask<>(
                    new RegisterTask(), params));
                }
            }
        }
    }
}
