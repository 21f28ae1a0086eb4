/*
 * Builds FontedTextView and FontedButton from hand-made attribute sets under Robolectric. It
 * checks which typeface each ends up with through the shadow's family name. It also checks that
 * the button sizes its left drawable from the drawableWidth and drawableHeight attributes.
 */
package com.lannetia.android.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.talvevia.kia.ao2014.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontedViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void textViewLoadsTheFontItsLayoutNamesFromTheAssets() {
        // The textFont attribute holds a path inside the app's assets.
        FontedTextView view = new FontedTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textFont, "fonts/kia_font_bold.otf").build());

        // The typeface shadow records the asset path as the family name.
        assertEquals("fonts/kia_font_bold.otf", shadowOf(view.getTypeface()).getFontDescription().getFamilyName());

        AttributeSet missingFont = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textFont, "fonts/not_in_assets.otf").build();
        // A font path missing from the assets makes the constructor throw.
        assertThrows(RuntimeException.class, () -> new FontedTextView(activity, missingFont));
    }

    @Test
    public void buttonWithoutFontTakesTheDefaultAndSizesItsDrawable() {
        // The attributes are a black color as the left drawable plus an explicit 20 by 10 pixel
        // size, and no textFont.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.drawableLeft, "@android:color/black")
                .addAttribute(R.attr.drawableWidth, "20px")
                .addAttribute(R.attr.drawableHeight, "10px").build();

        FontedButton button = new FontedButton(activity, attrs);

        // Without textFont, the font named by the default_font string is used.
        assertEquals(activity.getString(R.string.default_font),
                shadowOf(button.getTypeface()).getFontDescription().getFamilyName());
        // The left drawable's bounds come from the two size attributes, giving 20 wide and 10 high
        // from the origin.
        assertEquals(new Rect(0, 0, 20, 10), button.getCompoundDrawables()[0].getBounds());
    }
}
