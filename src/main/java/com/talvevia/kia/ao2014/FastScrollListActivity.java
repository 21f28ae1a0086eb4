/*
 * Lets the user pick one string from the array in the LIST extra; the entry equal to
 * EXTRA_CURRENT_SELECTED, ignoring case, is scrolled to and highlighted. The adapter also
 * implements SectionIndexer, mapping each upper-cased first letter to the first position that
 * starts with it for the fast-scroll thumb. Tapping a row returns RESULT_OK with the row's text
 * under ITEM_SELECTED and finishes. currentSelected is written in onCreate and read by the
 * adapter's getView.
 */
package com.talvevia.kia.ao2014;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lannetia.android.lib.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class FastScrollListActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String TAG = FastScrollListActivity.class.getSimpleName();
	public static final String EXTRA_CURRENT_SELECTED = "current_item_selected";
	public static final String LIST = "list";
	public static final String ITEM_SELECTED = "item_selected";

	/**
	 * -1 means no entry matched the current selection.
	 */
	private int currentSelected = -1;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.fastscroll_list_activity);

		// The extras and this string must both be present; a blank or whitespace-only value counts
		// as no selection.
		String currentSelectedText = getIntent().getExtras().getString(EXTRA_CURRENT_SELECTED);
		if (currentSelectedText.trim().length() == 0) {
			currentSelectedText = null;
		}
		LinkedList<String> values = new LinkedList<String>();

		String[] list = getIntent().getExtras().getStringArray(LIST);

		for (String item : list) {
			values.add(item);

			// check to determine if value is the same as the current selected value
			if (currentSelectedText != null && item.equalsIgnoreCase(currentSelectedText)) {
				// With duplicates the last match wins: ["Chile","chile"] with "CHILE" gives 1.
				currentSelected = values.size() - 1;
			}
		}

		// get list view and set up our adaptor
		final ListView listView = (ListView) findViewById(R.id.fastscroll_list_view);
		AlphabetListAdaptor adaptor = new AlphabetListAdaptor(this, values);
		listView.setAdapter(adaptor);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(this);
		// The list stays hidden until the posted Runnable runs on the main thread after onCreate
		// returns; it then fades in already positioned.
		listView.setVisibility(View.INVISIBLE);

		if (currentSelected != -1) {
			listView.setSelection(currentSelected);
		}

		new Handler().post(new Runnable() {

			@Override
			public void run() {
				final Animation anim = AnimationUtils.loadAnimation(FastScrollListActivity.this, R.anim.country_list_fade_in);
				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(anim);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View listItem, int position, long id) {
		// The cast holds because an ArrayAdapter built from one layout id requires that layout to
		// be a TextView.
		String value = ((TextView) listItem).getText().toString();

		Log.i(TAG, "item selected: " + value);
		// The result is the incoming intent with one extra added, so the caller also gets its own
		// extras back.
		setResult(RESULT_OK, getIntent().putExtra(ITEM_SELECTED, value));
		finish();
	}

	private class AlphabetListAdaptor extends ArrayAdapter<String> implements SectionIndexer {

		private String[] sections;
		private HashMap<String, Integer> alphaIndexer;

		public AlphabetListAdaptor(Context context, LinkedList<String> arrayValues) {
			super(context, R.layout.fastscroll_item, arrayValues);
			alphaIndexer = new HashMap<String, Integer>();

			// Every item needs at least one character, or substring throws. Only the first
			// position per letter is stored: ["Austria","Brazil","argentina"] gives {A:0, B:1}.
			for (int i = 0, size = arrayValues.size(); i < size; i++) {
				String value = arrayValues.get(i).substring(0, 1);
				value = value.toUpperCase();
                if (!alphaIndexer.containsKey(value)) {
                    alphaIndexer.put(value, i);
                }
            }

            Set<String> setValues = alphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(setValues);
            // HashMap keys have no order, so they are sorted to show alphabetically on the thumb.
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
		}

		@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
			// this is a trick so that we can manually sync the color selected of the list
			TextView returnView = (TextView) super.getView(position, convertView, parent);

            // Both branches set the colors every time because a recycled convertView may still
            // carry the highlight from another position.
            if (position == currentSelected) {
                returnView.setBackgroundColor(getResources().getColor(R.color.kia_red));
                returnView.setTextColor(Color.WHITE);
            }
            else {
                // sets the transparent background and text color selectors
                returnView.setBackgroundColor(Color.TRANSPARENT);
                returnView.setTextColor(getResources().getColorStateList(
                        R.color.country_list_text_color_selector));
            }
			return returnView;
		}

		@Override
		public int getPositionForSection(int section) {
			// The section index picks a letter from the sorted array, and the map turns it into
			// that letter's first list position.
			return alphaIndexer.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

	}
}
