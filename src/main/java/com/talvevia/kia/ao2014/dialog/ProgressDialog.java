package com.talvevia.kia.ao2014.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.talvevia.kia.ao2014.R;

/**
 * A spinner with a message, shown while a request runs. createWith must run before the first
 * show, because onCreate reads the message once.
 */
public class ProgressDialog extends BaseDialog {

	private String message;

	public ProgressDialog(Context context) {
		super(context, R.style.TextDialogTheme);
	}

	/**
	 * Returns this for chaining.
	 */
	public ProgressDialog createWith(String message) {
		this.message = message;

		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);

		((TextView) findViewById(R.id.progress_message)).setText(message);

		// Only the caller's dismiss closes it.
		setCancelable(false);
	}
}
