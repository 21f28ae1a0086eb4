package com.lannetia.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.lannetia.android.lib.R;

/**
 * Button in the font given by the textFont attribute (see FontedTextView). When drawableWidth and
 * drawableHeight are set, the compound drawables are drawn at that size.
 */
public class FontedButton extends Button {

	public FontedButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontedButton);
		String font = a.getString(R.styleable.FontedButton_textFont);
		int drawableWidth = a.getDimensionPixelSize(R.styleable.FontedButton_drawableWidth, 0);
		int drawableHeight = a.getDimensionPixelSize(R.styleable.FontedButton_drawableHeight, 0);
		a.recycle();

		setTypeface(FontedTextView.getTypeface(context, font));

		if (drawableWidth > 0 && drawableHeight > 0) {
			Drawable[] drawables = getCompoundDrawables();
			for (Drawable d : drawables) {
				if (d != null) {
					d.setBounds(0, 0, drawableWidth, drawableHeight);
				}
			}
			setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		}
	}
}
