package com.lannetia.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannetia.android.lib.R;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView in the font given by the textFont attribute: the path of a font file in the assets,
 * R.string.default_font when the attribute is not set.
 */
public class FontedTextView extends TextView {

	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public FontedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontedTextView);
		String font = a.getString(R.styleable.FontedTextView_textFont);
		a.recycle();

		setTypeface(getTypeface(context, font));
	}

	/**
	 * @param font
	 *            path of the font in the assets, null for R.string.default_font
	 */
	static Typeface getTypeface(Context context, String font) {
		if (font == null) {
			font = context.getString(R.string.default_font);
		}
		synchronized (typefaces) {
			Typeface typeface = typefaces.get(font);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), font);
				typefaces.put(font, typeface);
			}
			return typeface;
		}
	}
}
