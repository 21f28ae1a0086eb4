/*
 * Abstract base activity for the Facebook screens, with an empty logout hook subclasses can
 * override.
 */
package com.talvevia.kia.ao2014.facebook;

import com.talvevia.kia.ao2014.app.BaseActivity;

public abstract class FacebookActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = FacebookActivity.class.getSimpleName();
	
	public void onLogout() {
	}

}
