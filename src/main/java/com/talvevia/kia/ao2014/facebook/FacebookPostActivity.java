/*
 * Posts a story to the user's Facebook feed, opening the session and asking for publish permission
 * first when needed. postToFacebook takes one step per call: it opens the session, requests
 * publish_actions, or posts. The SDK's answer to the first two steps comes back through call(),
 * which clears the matching flag and calls postToFacebook again. Subclasses supply the progress
 * bar id, the post text and the success reaction. A progress bar is shown while the post is in
 * flight. When no Facebook id is tied, the session token is cleared after each post.
 */
package com.talvevia.kia.ao2014.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookPostActivity extends FacebookActivity implements Session.StatusCallback {
	
	private static final String TAG = FacebookPostActivity.class.getSimpleName();

	/**
	 * Set only by setContentView(int), so a subclass must use that overload before postToFacebook,
	 * which shows and hides it.
	 */
	protected ProgressBar progress;	
	private UiLifecycleHelper uiHelper;
	
	// posting
	private boolean pendingPublishReauthorization = false;
	/**
	 * Set before opening the session, so only an open this activity asked for leads to a post.
	 */
	private boolean openingSession = false;
	/**
	 * The same name that FacebookPermission.PUBLISH_ACTIONS gives as a string.
	 */
	private final String PUBLISH_ACTIONS = "publish_actions";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// This activity is the status callback, so session changes reach call().
		uiHelper = new UiLifecycleHelper(this, this);
		uiHelper.onCreate(savedInstanceState);
    }
    
    @Override
	public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up after the layout is inflated, since the view exists only then.
        progress = (ProgressBar) findViewById(getProgressBarId());
	}

	protected abstract int getProgressBarId();
    
    protected abstract void onSuccessfulPost();
    
    /**
     * The same text fills both the message and the description of the post.
     */
    protected abstract String getPostDescription();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	//implements Session.StatusCallback
	public void call(Session session, SessionState state, Exception exception){
		Log.i(TAG, "Session: " + session);
		Log.i(TAG, "SessionState: " + state);
		Log.i(TAG, "exception: " + exception);

		// After the session opens, postToFacebook runs again and moves on to the permission check
		// or the post itself.
		if (openingSession && state == SessionState.OPENED) {
			// once success call postToFacebook method
			openingSession = false;
			postToFacebook();
			
		} else if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			// Publishing permission granted.  Check permission and post to facebook.
			pendingPublishReauthorization = false;
			// Posts only if the permission was granted and not declined; otherwise the flow stops
			// without a message.
			if ( session.getPermissions().contains(PUBLISH_ACTIONS) &&
					!session.getDeclinedPermissions().contains(PUBLISH_ACTIONS) ){
			    postToFacebook();
			}
		} 
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
	 * Each call takes one step and waits for call() before the next, so a first post can pass
	 * through here three times.
	 */
	protected void postToFacebook(){
		if ( ! Session.getActiveSession().isOpened() ) {
			// open session
			openingSession = true;
			// Login UI is allowed, so the user may be sent to the SDK login screen.
			Session.openActiveSession(this, true, this);
		} else if ( ! Session.getActiveSession().getPermissions().contains(PUBLISH_ACTIONS) ) {
			// request publish actions
			pendingPublishReauthorization = true;
			Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(
			        this, PUBLISH_ACTIONS);
			Session.getActiveSession().requestNewPublishPermissions(reauthRequest);			
		} else {
	        // Stays visible until the request callback hides it.
	        progress.setVisibility(View.VISIBLE);
		    Bundle postParams = new Bundle();
		    postParams.putString("message", getPostDescription());
		    postParams.putString("name", getString(R.string.app_name));
		    postParams.putString("description", getPostDescription());
		    postParams.putString("link", "http://bit.ly/1t617Kq");
		    postParams.putString("caption", "http://bit.ly/1t617Kq");
		    postParams.putString("picture", "http://assets.example:9800/app-service/static/img/icon/fb-icon.png");

		    // Captured so that the callback closes the same session that made the request.
		    final Session session = Session.getActiveSession();
		    
		    Request.Callback requestCallback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					// A missing response, graph object or JSON body is treated as a connection
					// failure.
					if(response!= null && response.getGraphObject()!=null && response.getGraphObject().getInnerJSONObject()!=null ){
					    JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
					    try {
					        graphResponse.getString("id");
					    } catch (JSONException e) {
					    	Log.i(TAG, "JSON error "+ e.getMessage());
					    }
					    // The request error is checked only when a graph object came back.
					    FacebookRequestError error = response.getError();
					    if (error != null) {
					    	Toast.makeText(getApplicationContext(),error.getErrorMessage(),Toast.LENGTH_SHORT).show();
					    } else {					    	
					    	onSuccessfulPost();
					    }
					}else{
			            //toast the message			
						Toast.makeText(getApplicationContext(), getResources().getText(R.string.txt_no_server_connection_title)+"! "+getResources().getText(R.string.txt_no_server_connection)+". Please try later." ,Toast.LENGTH_SHORT).show();
					}

				    // Without a tied Facebook id, the token is cleared after each post, so the
				    // next post opens the session again.
				    if(!hasTiedFacebookId()) {
					    session.closeAndClearTokenInformation();
				    }
				    // Hidden in every case, after success, a request error or a connection
				    // failure.
				    progress.setVisibility(View.INVISIBLE);
				}
		    };

		    Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, requestCallback);
		    // Runs the request off the main thread; the result arrives through requestCallback.
		    RequestAsyncTask task = new RequestAsyncTask(request);
		    task.execute();
		}
	}
}
