/*
 * Loads the competition terms page from Services.Api.COMP_TC into a transparent WebView. The
 * progress bar is hidden when a page finishes, and the WebView itself is hidden on a load error.
 * RESULT_OK is set only in onPageFinished, so a caller that started this screen for a result gets
 * the default RESULT_CANCELED if the user leaves before any page finishes. The same progress bar
 * is passed to the navigation drawer setup.
 */
package com.talvevia.kia.ao2014;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.NavigationItems;

public class CompetitionTCActivity extends BaseActivity {
    private final static String TAG = CompetitionTCActivity.class.getSimpleName();

    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.competition_tc_activity);
        progress = (ProgressBar) findViewById(R.id.compTCProgress);
        final WebView wv = (WebView) findViewById(R.id.terms_web_view);

        // A transparent background lets the activity's own background show behind the page text.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.i(TAG, "onPageFinished: URL:" + url);

                // hide progress bar
                progress.setVisibility(View.INVISIBLE);
                // The terms have been shown: a caller waiting for this screen's result ticks its box.
                setResult(RESULT_OK);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // wv is final so this anonymous client can reach it; only the WebView is hidden
                // here, and the progress bar is left as it is.
                wv.setVisibility(View.INVISIBLE);
            }

        });

        wv.loadUrl(Services.Api.COMP_TC.url());

        setUpNavigationDrawer(NavigationItems.NavigationGroupItem.PrizeBoard, NavigationItems.NavigationChildItem.CompetitionTermsAndConditions, progress);
    }

    @Override
    protected boolean isConnectivityHandler() {
        return true;
    }

}
