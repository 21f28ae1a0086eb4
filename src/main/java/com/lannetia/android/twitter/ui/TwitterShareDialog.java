/*
 * Shows a full-window WebView that opens the tweet compose page with the message placed in its
 * URL, and routes each navigation through a private WebViewClient. handleUrl sorts every URL:
 * completion URLs close the dialog, sign-up and support links open in an outside ACTION_VIEW
 * activity, and the update and session URLs drive two flags that detect a logout during the update
 * step so the compose page can be reloaded from the saved shareUrl. A ProgressDialog is shown
 * while ordinary pages load and is dismissed when they finish or when the dialog closes. onCreate
 * must run before any client callback, since it creates progressDialog and sets shareUrl.
 */
package com.lannetia.android.twitter.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvevia.kia.ao2014.R;

/**
 * Twitter share dialog that posts a message through the Twitter web intent in a WebView.
 */
public class TwitterShareDialog extends Dialog
{
	private static final String TAG = TwitterShareDialog.class.getSimpleName();
	private static final String POST_LINK = "https://twitter.com/intent/tweet?status=%s";
	private static final String UPDATE_POST_URL = "https://api.twitter.com/intent/tweet/update/?status=%s";

    private static final String SUPPORT_URL = "https://support.twitter.com/";
    private static final String SIGN_UP_URL = "https://api.twitter.com/signup?context=webintent";
    /**
     * DONE_URL and SUPPORT_URL are matched by prefix, so query strings after them still match;
     * HOME_URL, SIGN_UP_URL, UPDATE_URL and SESSION_URL must match the whole URL, ignoring case.
     */
    private static final String DONE_URL = "https://twitter.com/intent/tweet/complete";
    private static final String HOME_URL = "https://api.twitter.com/";
    private static final String SESSION_URL = "https://api.twitter.com/intent/session";
    private static final String UPDATE_URL = "https://api.twitter.com/intent/tweet/update";

    private View contentView;
	private WebView shareWebView;
	private ProgressDialog progressDialog;
	private String message;
	private String shareUrl;

    /**
     * tweetRequiresUpdate is set by UPDATE_URL and cleared by any other URL, so it stays true only
     * until the next navigation; loggedOutOnUpdate is set when SESSION_URL arrives while it is
     * still true.
     */
    private boolean tweetRequiresUpdate = false;
    private boolean loggedOutOnUpdate = false;

    public TwitterShareDialog(Context context, String message) {
		// The translucent, title-less theme lets the dialog cover the screen with only the
		// inflated layout visible.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.message = message;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before content is added, so this has to stay ahead of
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ADJUST_RESIZE shrinks the window when the keyboard opens, keeping the compose field in
		// view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Created before the WebView client is attached, because every client callback shows or
		// dismisses it.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading...");

		contentView = LayoutInflater.from(getContext()).inflate(R.layout.twitter_share_dialog, null);
		shareWebView = (WebView) contentView.findViewById(R.id.webview);
		shareWebView.setWebViewClient(new TwitterShareWebViewClient());
		setWebSettings(shareWebView.getSettings());
		addContentView(contentView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Load the URL
		shareUrl = String.format(POST_LINK, message);
		// shareUrl is kept in a field so handleUrl can reload the compose page after a logout on
		// the update step.
		shareWebView.loadUrl(shareUrl);
	}

	private void setWebSettings(WebSettings webSettings) {
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		// A wide viewport with overview mode fits the page's width to the dialog.
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDomStorageEnabled(true);
	}
	private class TwitterShareWebViewClient extends WebViewClient
	{
		private final String TAG = TwitterShareWebViewClient.class.getSimpleName();
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Always returning true means the app handles every navigation; URLs that handleUrl
			// does not claim are loaded explicitly so they stay inside this WebView.
			if (!handleUrl(view, url)) {
				view.loadUrl(url);
			}
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The first loadUrl and redirects do not pass through shouldOverrideUrlLoading, so
			// handleUrl is checked here as well; a claimed URL gets no progress dialog.
			if (!handleUrl(view, url)) {
				// only show progress if not handling URL
				super.onPageStarted(view, url, favicon);
				progressDialog.show();
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressDialog.dismiss();
			view.forceLayout();
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		/**
		 * Returns true when the URL is consumed (dialog closed, outside activity started, or
		 * compose page reloaded). Trace: UPDATE_URL sets tweetRequiresUpdate and returns false;
		 * SESSION_URL then sets loggedOutOnUpdate before the flag is cleared below; the next
		 * UPDATE_URL loads shareUrl, resets both flags and returns true.
		 */
		private boolean handleUrl(WebView view, String url) {
			if (url.equalsIgnoreCase(HOME_URL) ||	// normal completion
                url.startsWith(DONE_URL))       // completion for popup window
            {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Loading stops before the dialog closes, so the completion page is not shown.
				view.stopLoading();
				dismiss();
				return true;
			}
            else if (url.equalsIgnoreCase(SIGN_UP_URL) || // signup pages
                     url.startsWith(SUPPORT_URL))         // support pages
            {
                // These pages open in whatever activity handles ACTION_VIEW for the URL, outside
                // this dialog.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            }
            else if (url.equalsIgnoreCase(UPDATE_URL)) // twitter update required dialog
            {
                // If for some reason the user logged out, we will have to load the twitter page using
                // the current post
                if (loggedOutOnUpdate)
                {
                    view.loadUrl(shareUrl);
                    tweetRequiresUpdate = false;
                    loggedOutOnUpdate = false;
                    return true;
                }
                else // If not, inform the app that we need to load the update page string
                {
                    tweetRequiresUpdate = true;
                }
            }
            else if (url.equalsIgnoreCase(SESSION_URL)) // Url that will redirect to the update page
            {
                if (tweetRequiresUpdate)
                {
                    // If the user logged out on the update page, remember that so the post page is reloaded
                    loggedOutOnUpdate = true;
                }
            }

            // This runs after the branches above, so SESSION_URL still reads tweetRequiresUpdate
            // before it is cleared.
            if (!url.equalsIgnoreCase(UPDATE_URL))
            {
                tweetRequiresUpdate = false;
            }

			return false;
		}
	}
}
