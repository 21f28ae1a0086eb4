/*
 * Asks the user to rate the app with three buttons. Each click records the choice in Preferences
 * and then closes the dialog, and rating also opens the app's store page through a market: link.
 * The dim behind the window is set in the changeLayoutParams hook, which BaseDialog.show()
 * applies.
 */
package com.talvevia.kia.ao2014.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.Preferences;
import com.talvevia.kia.ao2014.R;
import com.talvevia.kia.ao2014.object.Constants;

public class RateAppDialog extends BaseDialog implements View.OnClickListener {

	private static final String TAG = TextDialog.class.getSimpleName();

	private Button buttonRateApp;
	private Button buttonRemindMe;
	private Button buttonNoThanks;

	public RateAppDialog(Context context) {
		super(context, R.style.TextDialogTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_app_dialog);

		buttonRateApp = (Button) findViewById(R.id.rateButton);
		buttonRemindMe = (Button) findViewById(R.id.remindMeButton);
		buttonNoThanks = (Button) findViewById(R.id.noThanksMeButton);

		buttonRateApp.setOnClickListener(this);
		buttonRemindMe.setOnClickListener(this);
		buttonNoThanks.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		Preferences prefs = Preferences.getInstance(getContext());

		switch (v.getId()) {
		case R.id.rateButton:
			// Rating sets the same flag as the no-thanks button, even when no store app could open
			// the link.
			rateApp();
			prefs.setRateNoThanks(true);
			break;
		case R.id.remindMeButton:
			// Indica con cuantos juegos más debe volver a mostrar el recuadro
			prefs.setRateAfterXGames(Constants.RATE_REMIND_ME_AFTER_X_GAMES);
			break;
		case R.id.noThanksMeButton:
			// Indica que "No gracias" está siendo presionado
			prefs.setRateNoThanks(true);
			break;

		default:
			break;
		}

		// Every click ends by closing the dialog, including one with an unmatched id.
		dismiss();
	}

	@Override
	protected void changeLayoutParams() {
        // super sets the base dim first, the value below then replaces it, and show() applies the
        // result through setAttributes.
        super.changeLayoutParams();
        
        final WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
        float currentDim = windowAttributes.dimAmount;
        Log.i(TAG, "current dim: " + currentDim);
       
        // apply the changed values
        windowAttributes.dimAmount = DIM_AMOUNT;
	}

	// Indica la acción a ejecutar cuando se presion en el botón rateButton
	private void rateApp() {
		// The package name comes from the running app, so the link follows the installed app's id.
		String appPackageName = getContext().getPackageName();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + appPackageName));

		// A device without a store app has nothing to open the link with.
		try {
			getContext().startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Log.w(TAG, "No app opens " + intent.getData());
		}
	}
	
	/**
	 * Applied after BaseDialog's dim, so it is the value this dialog actually uses.
	 */
	private final float DIM_AMOUNT = 0.8f;

}
