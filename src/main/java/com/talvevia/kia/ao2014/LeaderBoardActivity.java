/*
 * Shows the paged overall leaderboard to registered players, and a register prompt with a terms
 * link to everyone else. Registered users get page 1 on create. After that, each time the scroll
 * view reaches the bottom, showMoreRows starts a GetLeaderBoard task that posts page, size and
 * username to the rank service. The task's onPostExecute fills in the player's own rank and score
 * from page 1, turns each returned player into a Player with a tie-aware rank, and appends one
 * inflated row per player. The fields curPage, loading, noMore, currentRank and previousPoint
 * carry state from one page to the next.
 */
package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.facebook.FacebookPostActivity;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.talvevia.kia.ao2014.object.Player;
import com.talvevia.kia.ao2014.object.ServerResponse;
import com.talvevia.kia.ao2014.view.LeaderboardScrollView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardActivity extends FacebookPostActivity implements View.OnClickListener,
		LeaderboardScrollView.ScrollViewListener {

	private static final String TAG = LeaderBoardActivity.class.getSimpleName();

	private FontedTextView register;
	private LinearLayout overallScoresView, notRegisteredView;
	private LinearLayout overallScoreList;
	private LinearLayout fbShare;

	private TextView notRegisteredTxt, myRank, myScore, topDesc;
	private LayoutInflater inflater;
	private LeaderboardScrollView scroll;

	/**
	 * Last page requested. showMoreRows pre-increments it, so the first request asks for page 1
	 * and curPage == 1 marks the first response.
	 */
	private int curPage = 0;
	/**
	 * Kept across pages, so ranks continue from one page to the next and a tie that spans a page
	 * boundary shares one rank.
	 */
	private int currentRank = 0, previousPoint = 0;
	/**
	 * noMore stops paging once a short page arrives; loading blocks a second request while one is
	 * in flight.
	 */
	private boolean noMore = false, loading = false;

	/**
	 * Request code used when the terms screen is opened from a clickable span.
	 */
	private final static int REQUEST_REG_T_C = 54;

	private final String POST_MESSAGE = "My overall rank %s. ";
	private final int ROWS_PER_PAGE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.leaderboard_activity);

		inflater = LayoutInflater.from(this);

		topDesc = (TextView) findViewById(R.id.overall_desc);
		addClickablePart(topDesc, getString(R.string.txt_overall_description), "Terms");

		notRegisteredTxt = (TextView) findViewById(R.id.overallNotRegisterTxt);
		addClickablePart(notRegisteredTxt, getString(R.string.txt_overall_register), "Terms");

		myRank = (TextView) findViewById(R.id.myRank);
		myScore = (TextView) findViewById(R.id.myScore);

		overallScoreList = (LinearLayout) findViewById(R.id.overallScoreList);
		overallScoresView = (LinearLayout) findViewById(R.id.overallScoresView);
		notRegisteredView = (LinearLayout) findViewById(R.id.overallNotRegistered);
		scroll = (LeaderboardScrollView) findViewById(R.id.overall_scroll);
		scroll.setScrollViewListener(this);

		register = (FontedTextView) findViewById(R.id.overallScoreRegister);
		register.setOnClickListener(this);

		fbShare = (LinearLayout) findViewById(R.id.leaderboard_share);
		fbShare.setOnClickListener(this);

		// Registered players see the score list and load page 1 at once; others see only the
		// register prompt, and no request is sent.
		if (isRegistered()) {
			overallScoresView.setVisibility(View.VISIBLE);
			notRegisteredView.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);

			showMoreRows();
		} else {
			overallScoresView.setVisibility(View.GONE);
			notRegisteredView.setVisibility(View.VISIBLE);
		}

		setUpNavigationDrawer(NavigationItems.NavigationGroupItem.OverallLeaderboard, null, progress);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.overallScoreRegister:
			Intent registerIntent = new Intent(this, RegisterActivity.class);
			startActivityForResult(registerIntent, RegisterActivity.REQUEST_REGISTER);
			break;

		case R.id.leaderboard_share:
			postToFacebook();
			break;

		}
	}

	@Override
	public void onScrollChanged(LeaderboardScrollView scrollView, int x, int y, int oldx, int oldy) {
		// The last child of the scroll view is its content, so diff is how far the content's
		// bottom lies below the visible bottom edge and 0 means scrolled to the very end. Example:
		// bottom 2400, height 800 and scrollY 1600 give diff 0. Repeated calls at the bottom do no
		// harm, because showMoreRows ignores them while loading or after noMore.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int diff = (view.getBottom() -
				(scrollView.getHeight() + scrollView.getScrollY()));

		if (diff == 0) {
			Log.i(TAG, "onScrollChange: hit bottom");
			showMoreRows();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a successful registration the activity relaunches itself with the same intent and
		// closes, so onCreate rebuilds the screen in its registered state.
		if (requestCode == RegisterActivity.REQUEST_REGISTER && resultCode == RegisterActivity.RESULT_REGISTER_SUCCESS) {
			startActivity(getIntent());
			finish();
		}
	}

	private void showMoreRows() {

		// Guards against duplicate requests from repeated bottom hits and against requests past
		// the last page.
		if (!noMore && !loading) {

			loading = true;
			GetLeaderBoard task = new GetLeaderBoard();
			// Params are page then size; the page is advanced before the request, and only an
			// error message steps it back.
			task.execute(++curPage, ROWS_PER_PAGE);
		}
	}

	class GetLeaderBoard extends AsyncTask<Integer, String, ServerResponse> {

		/**
		 * Saved so a failed response can be handed on again with the same page and size.
		 */
		private Integer[] params;

		@Override
		protected void onPreExecute() {

			progress.setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected ServerResponse doInBackground(Integer... params) {

			Log.i(TAG, "GetLeaderBoard.doInBackground()");

			this.params = params;
			List<NameValuePair> postParams = new ArrayList<>();
			postParams.add(new BasicNameValuePair("page", String.valueOf(params[0])));
			postParams.add(new BasicNameValuePair("size", String.valueOf(params[1])));

			// String.valueOf turns a null username into the text "null" instead of failing.
			postParams.add(new BasicNameValuePair("username", String.valueOf(getUsername())));

			return RestApi.doPost(Services.Api.RANK, postParams);
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			super.onPostExecute(result);

			progress.setVisibility(View.INVISIBLE);

			// A null result only hides the spinner and clears loading below; nothing is handed to
			// addFailedTask.
			if (result!= null) {

				if (result.isErrorMessageReturned()) {
					buildAlert(result.getErrorMessage());
					// Steps back, so the next scroll to the bottom asks for this page again.
					curPage--;
				} else if (result.isSuccessful()) {

					JSONObject resultJsonObject = result.getJsonResponse();
					Log.i(TAG, "LeaderboardonPostExecute(), result: " + resultJsonObject);

					if (resultJsonObject != null) {

						List<Player> players = new ArrayList<Player>();

						noMore = false;

						// Only the first page fills the header with the caller's own rank and
						// submitted total.
						if (curPage == 1) {

							int submittedTotal = getTotalScore(true);

							int rank = resultJsonObject.optInt("rank");
							String rankStr = "-";

							// A total of zero or less shows "-" in place of the server's rank.
							// Example: total 12500 with rank 37 shows "37" and "12,500" in a
							// locale that groups thousands with commas.
							if (submittedTotal > 0) {
								rankStr = NumberFormat.getNumberInstance().format(rank);
							}

							myRank.setText(rankStr);

							String myTotal = NumberFormat.getNumberInstance().format(submittedTotal);

							myScore.setText(myTotal);
						}

						JSONArray jsonArray = resultJsonObject.optJSONArray("players");

						for (int i = 0; i < jsonArray.length(); i++) {

							try {

								JSONObject jo = jsonArray.getJSONObject(i);

								Player p = new Player();
								p.setName(jo.getString("username"));

								// Equal scores share a rank, and the next distinct score takes the
								// next number. Example: on a fresh list, scores 900, 900, 750 give
								// ranks 1, 1, 2.
								int currentPoint = jo.getInt("score");
								if (currentPoint != previousPoint) {
									currentRank++;
								}
								p.setRank(currentRank);

								previousPoint = currentPoint;
								p.setScore(currentPoint);

								players.add(p);

							} catch (JSONException e) {

								// A malformed entry is logged and skipped, so it neither gets a
								// rank nor moves previousPoint.
								e.printStackTrace();
							}
						}

						setScoreItem(players);

						// A page shorter than ROWS_PER_PAGE is taken as the last one. Example: 37
						// rows on page 3 sets noMore and ends paging.
						if (players.size() < ROWS_PER_PAGE) {
							noMore = true;
						}
					} else {

						// When the JSON body is missing, or below when the response is neither an
						// error message nor successful, a new task and the original params go to
						// addFailedTask.
						addFailedTask(new CallableTask<>(new GetLeaderBoard(), params));
					}

				} else {

					addFailedTask(new CallableTask<>(new GetLeaderBoard(), params));
				}
			}

			// Cleared on every outcome, including a null result, so the next bottom hit can
			// request again.
			loading = false;
		}

	}

	/**
	 * Makes the text from the first occurrence of startString to the end of the string tappable,
	 * and a tap opens the competition terms screen. The LinkMovementMethod is what lets the
	 * ClickableSpan receive taps.
	 */
	private void addClickablePart(TextView textView, String string, String startString) {
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		SpannableString spannable = new SpannableString(string);
		int start = string.indexOf(startString);
		int end = string.length();
		spannable.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				startActivityForResult(new Intent(LeaderBoardActivity.this,
						CompetitionTCActivity.class), REQUEST_REG_T_C);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(true);
			}

		}, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		textView.setText(spannable, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Appends one inflated row per player, in list order, below the rows from earlier pages.
	 */
	private void setScoreItem(List<Player> scoreLists) {

		for (Player playerItem : scoreLists) {
			 	
				View lbScoreView =inflater.inflate(R.layout.leader_board_item, null);
			

					TextView tvRank= (TextView)lbScoreView.findViewById(R.id.overallRank);
					tvRank.setText(String.valueOf( playerItem.getRank()) );
					
					TextView tvName = (TextView)lbScoreView.findViewById(R.id.leaderName);
					tvName.setText(playerItem.getName());
					
					TextView tvScore = (TextView)lbScoreView.findViewById(R.id.leaderScore);
					String total = NumberFormat.getNumberInstance().format(playerItem.getScore());
					tvScore.setText(total);

				// Every row ranked 1, ties included, swaps its number for the first-place badge,
				// colours the name and score cells, and shows the number-one description.
				if (playerItem.getRank()== 1) {

					tvRank.setText("");
					tvRank.setBackgroundResource(R.drawable.first_rank);
					LinearLayout usernameCell = (LinearLayout) lbScoreView.findViewById(R.id.leaderboardUsernameColumn);
					
					int topColour = getResources().getColor(R.color.top_rank);

					usernameCell.setBackgroundColor(topColour);
					tvScore.setBackgroundColor(topColour);
					
					
				    FontedTextView ftv= (FontedTextView)lbScoreView.findViewById(R.id.leaderboardNumber1Desc);
					
					ftv.setVisibility(View.VISIBLE);
				}

				overallScoreList.addView(lbScoreView);
			} 
	}

	private final class PlayerItem {
		public TextView position, leaderName, leaderScore, difficulty, timeElapsed;
		public ImageView difficultIndicator;
	}

	@Override
	protected String getPostDescription() {
		return "I just made it on the global scoreboard playing Northwind Motors' Game On! Think you got what it takes? " +
				"Play Game On: http://game-on.example/";
	}

	@Override
	protected int getProgressBarId() {
		// Id of this layout's progress bar, handed to the parent activity.
		return R.id.lbProgress;
	}

	@Override
	protected void onSuccessfulPost() {
		Toast.makeText(getApplicationContext(), "Your ranking has been posted to Facebook successfully", Toast.LENGTH_LONG).show();
	}

	@Override
	protected boolean isConnectivityHandler() {
		return true;
	}
}
