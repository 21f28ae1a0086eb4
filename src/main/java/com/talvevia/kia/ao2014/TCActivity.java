/*
 * Shows the terms and conditions, with an accept button that appears only while they are not yet
 * accepted. While they are unaccepted, opening the screen clears the tutorial-shown flag.
 * Accepting stores both flags as true and finishes with RESULT_OK; any other exit keeps the
 * RESULT_CANCELED set before super.onCreate.
 */
package com.talvevia.kia.ao2014;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.object.NavigationItems;

public class TCActivity extends BaseActivity
{
	private static final String TAG = TCActivity.class.getSimpleName();

	private View acceptButton;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setResult(Activity.RESULT_CANCELED);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tc_activity);
	
		final Preferences prefs = Preferences.getInstance(this);
	
		acceptButton = findViewById(R.id.tc_accept_btn);
		progress = (ProgressBar) findViewById(R.id.tcProgress);

		// Once the terms are accepted the screen is read-only and neither preference is written.
		if (Preferences.getInstance(getApplicationContext()).getTAndCAccepted())
			acceptButton.setVisibility(View.GONE);
		else
		{
			acceptButton.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v)
				{
					prefs.setTutorialShown(true);
					prefs.setTAndCAccepted(true);
					setResult(Activity.RESULT_OK);
					finish();
				}
			});
			
			// Ensures the tutorial is shown again
			prefs.setTutorialShown(false);
		}
		
		setUpNavigationDrawer(NavigationItems.NavigationGroupItem.Play, NavigationItems.NavigationChildItem.ApplicationTermsAndConditions, progress);
	}
}
