/*
 * Shows the splash layout for SPLASH_TIME milliseconds and plays the start-up sound. It then marks
 * the splash as shown on the application object and finishes with RESULT_OK. The result defaults
 * to RESULT_CANCELED, so a caller sees OK only when the timer completes.
 */
package com.talvevia.kia.ao2014;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.app.BaseActivity;

public class SplashActivity extends BaseActivity
{
	private static final String TAG = SplashActivity.class.getSimpleName();
	
	private static final int SPLASH_TIME = 2500;
	
	private final Handler handler = new Handler();

	private Runnable finish = new Runnable()
	{
		@Override
		public void run()
		{
			getGameOnApplication().setSplashShown(true);
			
			Log.i(TAG, "SetResult: Result_OK");
			setResult(Activity.RESULT_OK);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setResult(Activity.RESULT_CANCELED);

		setContentView(R.layout.splash_activity);
		
		handler.postDelayed(finish, SPLASH_TIME);
		
		handler.post(new Runnable() 
		{
			@Override
			public void run()
			{
				getGameOnApplication().play(GameOnApplication.Sfx.START_UP);
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// Quickfinish
		Log.i(TAG, "onBackPressed");
		// Without this, the delayed runnable would still mark the splash shown and set RESULT_OK
		// after back had closed the screen.
		handler.removeCallbacks(finish);
		super.onBackPressed();
	}
}
