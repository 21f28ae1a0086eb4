/*
 * Downloads the user's prizes and lays them out two per row in a scroll view, or shows a no-prizes
 * panel when the list is empty. populatePrizes starts MyPrizeTask, which sends a GET with the
 * username. Its onPostExecute builds rows from the returned JSON array and creates each cell with
 * createPrizeItem. Tapping a prize image opens a RedeemPrizeDialog for that prize. A response that
 * is neither an error message nor successful goes to addFailedTask with a new task and the same
 * params.
 */
package com.talvevia.kia.ao2014;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.dialog.RedeemPrizeDialog;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.talvevia.kia.ao2014.object.PrizeData;
import com.talvevia.kia.ao2014.object.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPrizeActivity extends BaseActivity {

	private static final String TAG = MyPrizeActivity.class.getSimpleName();

	private LinearLayout myPrizes, noMyPrizes;
	private LayoutInflater inflater;
	private ProgressBar progress;

	private ScrollView myPrizeScroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_prize_activity);

		myPrizes = (LinearLayout)findViewById(R.id.my_prizes);
		noMyPrizes = (LinearLayout)findViewById(R.id.noMyPrizes);
		myPrizeScroll = (ScrollView) findViewById(R.id.my_prizes_scroll);

		inflater = LayoutInflater.from(this);

		progress = (ProgressBar) findViewById(R.id.myPrizeProgress);

		populatePrizes();
		
		setUpNavigationDrawer(
				NavigationItems.NavigationGroupItem.PrizeBoard,
				NavigationItems.NavigationChildItem.MyPrizes,
				progress);
	}
	
	private void populatePrizes(){
		MyPrizeTask task = new MyPrizeTask();
		// The request never reads the empty string; it only gives the task a params array to pass
		// along on a retry.
		task.execute("");
	}

	class MyPrizeTask extends AsyncTask<String, Void, ServerResponse> {
		/**
		 * Kept so a failed response can be handed on again with the same arguments.
		 */
		private String[] params;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ServerResponse doInBackground(String... params) {
			this.params = params;
			List<NameValuePair> postParams = new ArrayList<>();
			postParams.add(new BasicNameValuePair("username", getUsername()));
			
			return RestApi.doGet(Services.Api.MY_PRIZE, postParams);
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			super.onPostExecute(result);
			
			if(result!= null){
				
				if(result.isErrorMessageReturned()){
					buildAlert(result.getErrorMessage());
				} else if(result.isSuccessful()){
					LinearLayout prizeRow = null;
					JSONArray prizeData = result.getJsonArrayResponse();
					// Items go two to a row: an even index starts a new row, and an odd index
					// completes it and adds it to the list. Example: five prizes give rows [0,1],
					// [2,3] and [4 plus a placeholder].
					if(prizeData.length() > 0 ){
						JSONObject data = null;
						for(int i = 0; i < prizeData.length(); i++){
							if(i % 2 == 0){
								prizeRow= new LinearLayout(MyPrizeActivity.this);
								LinearLayout.LayoutParams prizeRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								int marginTop = toDpToPix(15);
								prizeRowParams.setMargins(0, marginTop, 0, 0);
								prizeRow.setLayoutParams(prizeRowParams);
								prizeRow.setOrientation(LinearLayout.HORIZONTAL);
							}
							
							try {
								data = prizeData.getJSONObject(i);
								
								View prizeItem = createPrizeItem(data);
								// Width 0 with weight 1 splits each row evenly between its two
								// cells.
								TableLayout.LayoutParams prizeItemParams = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
								int marginPix = 0;
								int marginLeft = 0;
								// The left cell gets an 8dp right margin and the right cell an 8dp
								// left margin, leaving a 16dp gap between them.
								if(i % 2 == 0){
									marginPix = toDpToPix(8);
								} else {
									marginLeft = toDpToPix(8);
								}
								prizeItemParams.setMargins(marginLeft, 0, marginPix, 0);
								prizeItem.setLayoutParams(prizeItemParams);
								
								prizeRow.addView(prizeItem);
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e(TAG, "Error: " + e.getLocalizedMessage());
							}
							boolean addRowToPrizes = false;
							if(i % 2 == 1){
								addRowToPrizes = true;
							} else if ( i == prizeData.length()-1){
								// placeholder keeps the last single item at half width
								View invisible = createPrizeItem(data);
								invisible.setVisibility(View.INVISIBLE);
								TableLayout.LayoutParams prizeItemparams = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
								invisible.setLayoutParams(prizeItemparams);
								prizeRow.addView(invisible);
								addRowToPrizes = true;
							}
							
							if(addRowToPrizes){
								myPrizes.addView(prizeRow);
							}
						}

						myPrizeScroll.setVisibility(View.VISIBLE);
						noMyPrizes.setVisibility(View.GONE);
						
					} else {
						myPrizeScroll.setVisibility(View.GONE);
						noMyPrizes.setVisibility(View.VISIBLE);
					}
				} else {

					addFailedTask(new CallableTask<>(new MyPrizeTask(), params));
				}
			}
			// Hidden on every outcome, including a null result.
			progress.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Converts density-independent pixels to pixels for this display, and the int cast drops the
	 * fraction. Example: 15dp gives 30px at density 2.0, and 22px at density 1.5 (22.5 truncated).
	 */
	private int toDpToPix(int dp){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp , getResources().getDisplayMetrics());
	}

	private View createPrizeItem(JSONObject data){
		View prizeItem = inflater.inflate(R.layout.prize_item, null);
		
		ImageView image = (ImageView)prizeItem.findViewById(R.id.prize_img);
		FontedTextView name = (FontedTextView)prizeItem.findViewById(R.id.prize_name);

		// A null data object leaves the inflated item with no image, no text and no click handler.
		if(data != null){
			// Missing fields read as empty text or 0, because optString and optInt fall back
			// instead of throwing. The shown name and drawable come from the icon name, not from
			// the server's name field.
			String iconName = data.optString("icon");
			String serverName = data.optString("name");
			String displayName = PrizeData.Prize.getDisplayNameByIconName(iconName);

			int quantity = data.optInt("quantity");
			String code = data.optString("code");
			// Final so the click listener below can capture this prize.
			final PrizeData prizeData = new PrizeData(serverName, iconName, quantity, code);

			int drawableId = PrizeData.Prize.getDrawableIdByIconName(iconName);
			
			image.setImageResource(drawableId);
			name.setText(displayName);

			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RedeemPrizeDialog d = new RedeemPrizeDialog(MyPrizeActivity.this, prizeData);
					d.show();
				}
			});
		}

		return prizeItem;
	}
}
