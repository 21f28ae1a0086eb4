/*
 * Drives TwitterShareDialog's web view through Robolectric. Each test shows the dialog, takes the
 * WebViewClient from the shadow and feeds it URLs as if the page navigated there. It then checks
 * what the view loaded, what activity started and whether the dialog is still showing. The tests
 * cover the tweet page for the message, closing on the completion page, opening outside pages
 * elsewhere, and reloading the tweet after a logout on the update page.
 */
package com.lannetia.android.twitter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvevia.kia.ao2014.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareDialogTest {

    /**
     * The message goes into the status parameter as given, already percent-encoded.
     */
    private static final String TWEET = "https://twitter.com/intent/tweet?status=I%20returned%20the%20serve";

    private Activity activity;
    private TwitterShareDialog dialog;
    private WebView web;
    private WebViewClient client;

    /**
     * The WebViewClient is captured after show(), so the tests can call shouldOverrideUrlLoading
     * directly.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new TwitterShareDialog(activity, "I%20returned%20the%20serve");
        dialog.show();
        web = (WebView) dialog.findViewById(R.id.webview);
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void opensTheTweetPageForItsMessage() {
        assertTrue(dialog.isShowing());
        // Showing the dialog loads the intent URL for its message.
        assertEquals(TWEET, shadowOf(web).getLastLoadedUrl());

        // the tweet is sent: twitter's completion page closes the dialog
        client.shouldOverrideUrlLoading(web, "https://twitter.com/intent/tweet/complete?latest_status_id=1");
        // The completion URL dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pagesOutsideTheTweetFlowOpenElsewhereAndALogoutOnTheUpdatePageReloadsTheTweet() {
        // This signup URL lies outside the tweet pages.
        client.shouldOverrideUrlLoading(web, "https://api.twitter.com/signup?context=webintent");
        // It is handed to the activity as a VIEW intent carrying the same URL, and the dialog
        // stays open.
        Intent signup = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signup.getAction());
        assertEquals("https://api.twitter.com/signup?context=webintent", signup.getDataString());
        assertTrue(dialog.isShowing());

        // the update page, a logout there (session page), then the update page again: the tweet is loaded again
        client.shouldOverrideUrlLoading(web, "https://api.twitter.com/intent/tweet/update");
        // Inside the flow, the update page is loaded in the web view itself.
        assertEquals("https://api.twitter.com/intent/tweet/update", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "https://api.twitter.com/intent/session");
        // The session page is also loaded in place.
        assertEquals("https://api.twitter.com/intent/session", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "https://api.twitter.com/intent/tweet/update");
        // Reaching the update page again after the session page loads the tweet URL instead of the
        // update URL.
        assertEquals(TWEET, shadowOf(web).getLastLoadedUrl());
    }
}
