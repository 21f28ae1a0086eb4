/*
 * Shows the special-league screen in one of two states chosen by isRegistered. When unregistered,
 * a panel states the current total score and offers a register button. When registered, a panel
 * compares the user with the first player returned by the league service. onCreate binds the
 * views, sets up the navigation drawer with the shared progress bar and calls displayView. A
 * successful registration relaunches the activity, so displayView runs again with the new state;
 * GetLeague fetches the data off the main thread and createRow builds each of the two table rows.
 */
package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lannetia.android.lib.util.LazyImageLoader;
import com.lannetia.android.ui.view.FontedButton;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.talvevia.kia.ao2014.object.ServerResponse;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialLeagueActivity extends BaseActivity implements View.OnClickListener
{
	private final String TAG = SpecialLeagueActivity.class.getSimpleName();

	private LinearLayout notRegistered;
	private LinearLayout league;
	/**
	 * Every league response that parses fully adds two rows here, leader first.
	 */
	private TableLayout againstSam;

	private FontedTextView registering;

	private LazyImageLoader imageLoader;
	private LayoutInflater inflater;

	private FontedButton register;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_league_activity);
		notRegistered = (LinearLayout) findViewById(R.id.special_not_registered);
		league = (LinearLayout) findViewById(R.id.special_league);
		againstSam = (TableLayout) findViewById(R.id.against_sam);

		registering = (FontedTextView) findViewById(R.id.special_registering);
		register = (FontedButton) findViewById(R.id.specialRegisterNow);
		progress = (ProgressBar) findViewById(R.id.progress);

		register.setOnClickListener(this);

		inflater = LayoutInflater.from(this);
		// The Handler is created on the main thread in onCreate, and createRow passes each
		// trailing opponent's avatar to this loader.
		imageLoader = LazyImageLoader.getLoader(new Handler(), this);

		setUpNavigationDrawer(NavigationItems.NavigationGroupItem.SpecialLeagues, null, progress);
		displayView();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.specialRegisterNow:
			Intent registerIntent = new Intent(this, RegisterActivity.class);
			// The outcome comes back to onActivityResult under REQUEST_REGISTER.
			startActivityForResult(registerIntent, RegisterActivity.REQUEST_REGISTER);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case RegisterActivity.REQUEST_REGISTER:
			if (resultCode == RegisterActivity.RESULT_REGISTER_SUCCESS)
			{	
				// Relaunching with the same intent and finishing this instance rebuilds the
				// screen, so displayView picks the registered layout; any other result code leaves
				// the current screen unchanged.
				startActivity(getIntent());
				finish();
			}
			break;

		default:
			break;
		}
	}
	
	private void displayView()
	{
		// Exactly one of the two panels is visible, the other is removed from layout.
		notRegistered.setVisibility(isRegistered() ? View.GONE : View.VISIBLE);
		league.setVisibility(isRegistered() ? View.VISIBLE : View.GONE);
		
		if (isRegistered())
		{
			// A new task is built on each call because an AsyncTask instance can be executed only
			// once.
			GetLeague task = new GetLeague();
			task.execute("");
		}
		else
		{	
			int total = getTotalScore();
			// The total is wrapped in bold tags before it fills the resource placeholder, and
			// Html.fromHtml turns them into styling, so a total of 250 appears in bold inside the
			// sentence.
			String totalString = String.format(this.getResources().getString(R.string.txt_registering_will_give_you), "<b>" + String.valueOf(total) + "</b>");
			registering.setText(Html.fromHtml(totalString));
		}
	}
	
	class GetLeague extends AsyncTask<String, Void, ServerResponse>
	{
		/**
		 * Kept so that the retry queued on failure runs with the same arguments.
		 */
		private String[] params;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ServerResponse doInBackground(String... params)
		{
			this.params = params;
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// No query parameters are sent; the league endpoint is requested with an empty list.
			return RestApi.doGet(Services.Api.LEAGUE, postParams);
		}

		@Override
		protected void onPostExecute(ServerResponse result)
		{
			super.onPostExecute(result);
			progress.setVisibility(View.INVISIBLE);

			// A null response is dropped with no alert or retry. An error message takes priority
			// over the success flag. A response with neither is queued through addFailedTask as a
			// new task with the saved params.
			if (result != null)
			{
				if (result.isErrorMessageReturned())
					buildAlert(result.getErrorMessage());
				else if (result.isSuccessful())
				{
					JSONArray jsonArray = result.getJsonArrayResponse();
					if (jsonArray != null && jsonArray.length() > 0)
					{
						try
						{
							JSONObject group = jsonArray.getJSONObject(0);
							if (group != null)
							{
								// Only the first group and its first player are used, and the
								// group's avatar URL goes to the opponent row.
								JSONArray arr = group.getJSONArray("players");
								if (arr != null)
								{
									JSONObject sam = arr.getJSONObject(0);
									String samName = sam.optString("name");
									int samScore = sam.optInt("score");
									
									String avatar = group.optString("avatar");
									
									String user = getUsername();
									int userScore = getTotalScore(); 
									
									View top = null;
									View bottom = null;
									
									// A tie puts the user on top: with userScore 120 and samScore
									// 120 the user row gets the lead marker and the opponent row
									// follows.
									if (userScore == samScore || userScore > samScore)
									{
										top = createRow(user, null, userScore, true, avatar);
										bottom = createRow(null, samName, samScore, false, avatar);
									}
									else
									{
										top = createRow(null, samName, samScore, true, avatar);
										bottom = createRow(user, null, userScore, false, avatar);
									}
									
									againstSam.addView(top);
									againstSam.addView(bottom);
								}
							}
						} catch (JSONException e) {e.printStackTrace();}
					}
				}
				else 
					addFailedTask(new CallableTask<>(new GetLeague(), params));
			}
		}
	}
	
	private View createRow(String user, String samName, int score, boolean first, String avatarUrl)
	{
		// A non-null samName marks the opponent row; user is used for the name only when samName
		// is null.
		boolean sam = (samName != null);
		int firstColor = this.getResources().getColor(R.color.top_rank);
		int firstScoreColor = this.getResources().getColor(R.color.my_rank);
		View row = inflater.inflate(R.layout.special_league_item, null);
		
		//Avatar
		RelativeLayout imageContainer = (RelativeLayout) row.findViewById(R.id.avatar_container);
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.avatar_load_progress);
		ImageView avatar = (ImageView) row.findViewById(R.id.avatar_photo);
		
		// The leader shows the rank drawable whoever it is, a trailing opponent lazy-loads the
		// group avatar with its own spinner, and a trailing user hides the avatar area.
		if (first)
		{
			avatar.setImageResource(R.drawable.first_rank);
			progress.setVisibility(View.INVISIBLE);
		}
		else if (sam)
		{
			String filename = "samgroth_avatar";
			imageLoader.loadImage(avatar, progress, avatarUrl, filename);
		}
		else
		{
			imageContainer.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.INVISIBLE);
		}
		
		//Name
		TextView name = (TextView) row.findViewById(R.id.speacialUsername);
		if (sam)
			name.setText(samName);
		else
			name.setText(user);
		
		TextView inTheLead = (TextView) row.findViewById(R.id.inTheLead);
		if (first)
			inTheLead.setVisibility(View.VISIBLE);
		
		LinearLayout nameContainer = (LinearLayout) row.findViewById(R.id.specialLeagueNameColumn);
		// The leader row uses top_rank for both the name and score columns, and the trailing row
		// uses my_rank for both.
		nameContainer.setBackgroundColor(first ? firstColor : firstScoreColor);
		
		// Score
		TextView scoreText = (TextView) row.findViewById(R.id.specialLeagueScore);
		
		// Uses the default locale's grouping, so 12345 shows as 12,345 in an English locale.
		String scoreString = NumberFormat.getNumberInstance().format(score);
		
		scoreText.setText(scoreString);
		scoreText.setBackgroundColor(first ? firstColor : firstScoreColor);
		
		return row;
	}
}
