/*
 * Announces an instant prize win. onCreate fills the title, image and HTML description from the
 * prize matched by the PrizeData icon name, inserting the username into the text. One clickable
 * view opens the my-prizes screen and the other closes the dialog.
 */
package com.talvevia.kia.ao2014.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedButton;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.MyPrizeActivity;
import com.talvevia.kia.ao2014.R;
import com.talvevia.kia.ao2014.object.PrizeData;

public class InstantPrizeDialog extends BaseDialog implements View.OnClickListener {

	private static final String TAG = TextDialog.class.getSimpleName();
	private ImageView image;
	private FontedTextView title;
	private FontedTextView desc;
	private FontedTextView checkMyPrizes;
	private FontedButton ok;
	private PrizeData prizeData;
	private String username;
	private Activity activity;

	
	public InstantPrizeDialog(Activity activity, PrizeData prizeData, String username) {
		super(activity, R.style.TextDialogTheme);
		this.activity = activity;
		this.prizeData = prizeData;
		this.username = username;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instant_prize_dialog);

		image = (ImageView) findViewById(R.id.prize_image);
		title = (FontedTextView) findViewById(R.id.prize_title);
		desc = (FontedTextView) findViewById(R.id.prize_desc);
		checkMyPrizes = (FontedTextView) findViewById(R.id.check_my_prizes);
		ok = (FontedButton) findViewById(R.id.prize_okay);

		checkMyPrizes.setOnClickListener(this);
		ok.setOnClickListener(this);

		String name = prizeData.getName();
		int quantity = prizeData.getQuantity();
		String code = prizeData.getCode();
		String icon = prizeData.getIcon();

		Log.i(TAG, "[prize data] name: " + name + ", quantity: " + quantity + ", code: " + code);

		// With no icon, the title, image and description keep whatever the layout defines.
		if (icon != null) {
			PrizeData.Prize prize = PrizeData.Prize.getPrizeByIconName(icon);
			// The display name is upper-cased, so "Free Ticket" gives "YOU'VE WON FREE TICKET!".
			title.setText("YOU'VE WON " + prize.getDisplayName().toUpperCase() + "!");

			int imageId = prize.getDrawableId();
			setImage(image.getId(), imageId);

			int stringId = prize.getInstantPrizeStringId();
			// Prizes without their own text report a negative id and fall back to the shared
			// instant-prize string.
			if (stringId < 0) {
				stringId = R.string.txt_instant_prize;
			}

			// The username fills the string's format argument, and Html.fromHtml then renders any
			// markup in the result.
			String formatted = getContext().getResources().getString(stringId, username);
			desc.setText(Html.fromHtml(formatted));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.check_my_prizes:
			// The dialog is not dismissed here; only the OK button closes it.
			activity.startActivity(new Intent(activity, MyPrizeActivity.class));
			break;
			
		case R.id.prize_okay:
			dismiss();
			break;

		default:
			break;
		}

	}

}
