/*
 * Shows a heading and a body passed as the "heading" and "content" intent extras. Both the
 * action-bar home button and the back key lead to PlayActivity rather than to the previous screen.
 */
package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.talvevia.kia.ao2014.app.BaseActivity;

public class BeaconNotificationActivity extends BaseActivity
{
	private static final String TAG = BeaconNotificationActivity.class.getSimpleName();
	private TextView beaconTitle;
	private TextView beaconContent;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beacon_activity);
		beaconTitle = (TextView) findViewById(R.id.beaconTitle);
		beaconContent = (TextView) findViewById(R.id.beaconContent);

		Bundle bundle = getIntent().getExtras();

		// Without extras the TextViews keep their layout text; a missing key gives an empty
		// string.
		if (bundle != null)
		{
			String heading = bundle.getString("heading", "");
			String content = bundle.getString("content", "");

			beaconTitle.setText(heading);
			beaconContent.setText(content);
		}

		setUpActionbar("NOTIFICATION");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			goToPlay();
			r = true;
			break;
		default:
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	@Override
	public void onBackPressed()    // Overriding the onBackPressed() method
	{
		goToPlay();
	}

	private void goToPlay()
	{
		Intent intent = new Intent(this, PlayActivity.class);
		// CLEAR_TOP reuses an existing PlayActivity and drops the activities above it, and
		// finish() removes this screen, so back never returns here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
