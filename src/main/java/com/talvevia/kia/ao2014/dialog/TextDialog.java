/*
 * Generic message dialog. createWith stores a title, message and two button labels, and onCreate
 * shows each non-null one and hides the rest. A click reports the button id to an optional
 * listener before closing. The overridden dismiss() tells an optional dismiss listener after every
 * close, whether it comes from a button or a direct call. The setters return the dialog so calls
 * can be chained before show().
 */
package com.talvevia.kia.ao2014.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvevia.kia.ao2014.R;

public class TextDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = TextDialog.class.getSimpleName();

	/**
	 * These equal the view ids passed to onDialogButtonPressed, so listeners compare buttonId
	 * against them.
	 */
	public final static int NEGATIVE_BUTTON = R.id.negativeButton;
	public final static int POSITIVE_BUTTON = R.id.positiveButton;

	private String title;
	private String message;
	private String negativeButton;
	private String positiveButton;

	private DialogButtonListener buttonListener;
	private DialogDismissListener dismissListener;

	public TextDialog(Context context) {
		super(context, R.style.TextDialogTheme);
	}

	/**
	 * onCreate later calls setCancelable(false), so the cancelable flag given here holds only
	 * until the dialog is created.
	 */
	protected TextDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public TextDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Must be called before the first show(), because onCreate reads these fields once, when the
	 * dialog is created.
	 */
	public TextDialog createWith(String title, String message, String negativeButton, String positiveButton) {
		this.title = title;
		this.message = message;
		this.negativeButton = negativeButton;
		this.positiveButton = positiveButton;

		return this;
	}

	public TextDialog createWith(int title, int message, int negativeButton, int positiveButton) {
		// An id of zero or less yields null and hides that view; for example,
		// createWith(R.string.a, 0, 0, R.string.b) shows only a title and a positive button.
		this.title = title > 0 ? getContext().getString(title) : null;
		this.message = message > 0 ? getContext().getString(message) : null;
		this.negativeButton = negativeButton > 0 ? getContext().getString(negativeButton) : null;
		this.positiveButton = positiveButton > 0 ? getContext().getString(positiveButton) : null;

		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_dialog);

		TextView tx = (TextView) findViewById(R.id.title);
		if (title != null) {
			tx.setText(title);
		} else {
			tx.setVisibility(View.GONE);
		}
		
		tx = (TextView) findViewById(R.id.message);
		if (message != null) {
			tx.setText(message);
		} else {
			tx.setVisibility(View.GONE);
		}
		
		Button bt = (Button) findViewById(R.id.positiveButton);
		if (positiveButton != null) {
			bt.setText(positiveButton);
			bt.setOnClickListener(this);
		} else {
			bt.setVisibility(View.GONE);
		}
		
		bt = (Button) findViewById(R.id.negativeButton);
		if (negativeButton != null) {
			bt.setText(negativeButton);
			bt.setOnClickListener(this);
		} else {
			bt.setVisibility(View.GONE);
		}

		// Back presses and outside taps cannot close the dialog, so it ends only through a button
		// or a dismiss() call.
		setCancelable(false);
	}

	public TextDialog setButtonListener(DialogButtonListener listener) {
		buttonListener = listener;
		return this;
	}

	public TextDialog setDismissListener(DialogDismissListener listener) {
		dismissListener = listener;
		return this;
	}

	public static interface DialogButtonListener {
		void onDialogButtonPressed(TextDialog dialog, int buttonId);
	}

	public static interface DialogDismissListener {
		void onDialogDismissed(TextDialog dialog);
	}

	@Override
	public void onClick(View v) {
		if (buttonListener != null) {
			buttonListener.onDialogButtonPressed(this, v.getId());
		}
		
		dismiss();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (dismissListener != null) {
			dismissListener.onDialogDismissed(this);
		}
	}
}
