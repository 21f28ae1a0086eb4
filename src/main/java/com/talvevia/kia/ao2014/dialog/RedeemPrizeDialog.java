/*
 * Shows how to redeem a won prize. onCreate finds the prize by the PrizeData icon name and sets
 * its image. It then builds an HTML description from the prize's redeem text followed by a line
 * carrying the redemption code. The OK button closes the dialog.
 */
package com.talvevia.kia.ao2014.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.R;
import com.talvevia.kia.ao2014.object.PrizeData;

public class RedeemPrizeDialog extends BaseDialog implements View.OnClickListener {

	private static final String TAG = RedeemPrizeDialog.class.getSimpleName();
	private ImageView image;
	private FontedTextView desc;
	private Button ok;
	private PrizeData prizeData;

	public RedeemPrizeDialog(Context context, PrizeData prizeData) {
		super(context, R.style.TextDialogTheme);
		this.prizeData = prizeData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redeem_prize_dialog);

		image = (ImageView) findViewById(R.id.redeem_image);
		desc = (FontedTextView) findViewById(R.id.redeem_desc);
		ok = (Button) findViewById(R.id.redeem_okay);

		ok.setOnClickListener(this);

		String name = prizeData.getName();
		String icon = prizeData.getIcon();
		int quantity = prizeData.getQuantity();
		String code = prizeData.getCode();

		PrizeData.Prize prize = PrizeData.Prize.getPrizeByIconName(icon);
		Log.i(TAG, "[prize data] name: " + name + ", quantity: " + quantity + ", code: " + code);

		// An icon with no matching prize leaves the image and text as the layout defines them.
		if (prize != null) {
			int drawableId = prize.getDrawableId();
			setImage(image.getId(), drawableId);

			Resources resources = getContext().getResources();
			int stringId = prize.getRedeemPrizeStringId();
			// A negative id means the prize has no text of its own, so the generic redeem text is used.
			if (stringId < 0) {
				stringId = R.string.txt_redeem_prize;
			}
			// The code fills the format argument of the second string, which is appended directly
			// after the first, so any spacing or line break between them must be inside the
			// strings.
			String text = new StringBuilder(resources.getString(stringId)).append(resources.getString(R.string.txt_redeem_prize_your_code, code)).toString();

			desc.setText(Html.fromHtml(text));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the OK button has this listener, so other ids fall through.
		switch (v.getId()) {
		
		case R.id.redeem_okay:
			dismiss();
			break;

		default:
			break;
		}

	}

}
