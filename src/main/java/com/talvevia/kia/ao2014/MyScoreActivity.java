/*
 * Shows the player's saved scores as a scrolling list with totals, lets each unshared score be
 * posted to Facebook, and sends the register button either to registration or to an outside page.
 * onCreate reads optional prize and status extras from the launching intent, builds one row per
 * score from dbManager, shows a prize dialog when one was passed, and schedules a delayed scroll
 * that the user's own first scroll cancels. Tapping a row's share button stores that row's score
 * text, id, view and share type in activity fields. The inherited posting flow later reads those
 * fields through getPostDescription and onSuccessfulPost. A successful registration restarts the
 * screen so the list and button image are rebuilt.
 */
package com.talvevia.kia.ao2014;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedButton;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.dialog.InstantPrizeDialog;
import com.talvevia.kia.ao2014.facebook.FacebookPostActivity;
import com.talvevia.kia.ao2014.object.Constants;
import com.talvevia.kia.ao2014.object.MyScore;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.talvevia.kia.ao2014.object.PrizeData;
import com.talvevia.kia.ao2014.view.LeaderboardScrollView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyScoreActivity extends FacebookPostActivity implements Session.StatusCallback, View.OnClickListener {

    private static final String TAG = MyScoreActivity.class.getSimpleName();

    private LinearLayout myScoreList;
    private LinearLayout myResults;
    private LinearLayout noResult;
    private FontedTextView total;
    private FontedTextView entriesToWin;
    private ImageButton register;
    private LayoutInflater inflater;
    private String scoreToPost;
    private long scoreId;
    private long timeStamp;
    private View scoreViewToPostView;
    private PrizeData prizeData;
    private String scoreStatusMsg;
    private LeaderboardScrollView scrollView;

    /**
     * Scrolls so the list's child at index 1 sits at the top of the scroll view, moving whatever
     * comes before it out of sight. It does nothing if the list is not visible or has fewer than
     * two children.
     */
    private Runnable hideAd = new Runnable() {

        @Override
        public void run() {
            if (myScoreList != null && myScoreList.getVisibility() == View.VISIBLE) {
                View firstItem = myScoreList.getChildAt(1);
                if (firstItem != null) {
                    int firstItemY = firstItem.getTop();
                    scrollView.smoothScrollTo(0, firstItemY);
                }
            }
        }
    };
    /**
     * Row views keyed by database score id. The share listener looks its row up here, so a later
     * row with the same id replaces the earlier entry.
     */
    private final Map<Long, MyScoreItem> scoreItems = new HashMap<Long, MyScoreActivity.MyScoreItem>();
    private final Handler handler = new Handler();
    private final int COLLAPSE_DELAY_MS = 3000;

    /**
     * Set by the share click and read by getPostDescription. While it is still null, the game text
     * is used.
     */
    private ShareType shareType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myscore_activity);

        // set prize dialog if winner is received
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The prize dialog needs both name and icon keys. Code and quantity are read without
            // checks, so a missing code gives null and a missing quantity gives 0.
            if (bundle.containsKey(Constants.INSTANT_WIN_PRIZE_NAME) && bundle.containsKey(Constants.INSTANT_WIN_PRIZE_ICON)) {
                String icon = bundle.getString(Constants.INSTANT_WIN_PRIZE_ICON);
                String name = bundle.getString(Constants.INSTANT_WIN_PRIZE_NAME);
                String code = bundle.getString(Constants.INSTANT_WIN_PRIZE_CODE);
                int quantity = bundle.getInt(Constants.INSTANT_WIN_PRIZE_QUANTITY);
                prizeData = new PrizeData(name, icon, quantity, code);
            }

            if (bundle.containsKey(Constants.SCORE_STATUS_MESSAGE)) {
                scoreStatusMsg = bundle.getString(Constants.SCORE_STATUS_MESSAGE);
            }
        }

        scrollView = (LeaderboardScrollView) findViewById(R.id.scroll_view);
        myScoreList = (LinearLayout) findViewById(R.id.myScoreList);
        myResults = (LinearLayout) findViewById(R.id.myResults);
        noResult = (LinearLayout) findViewById(R.id.noResult);
        total = (FontedTextView) findViewById(R.id.my_total_score);
        entriesToWin = (FontedTextView) findViewById(R.id.entries_to_win);
        register = (ImageButton) findViewById(R.id.myResultRegister);
        register.setOnClickListener(this);
        inflater = LayoutInflater.from(this);

        // The same isRegistered test decides what onClick does, so the image and the action stay
        // in step.
        if (isRegistered()) {
            register.setImageResource(R.drawable.find_out_more_selector);
        } else {
            register.setImageResource(R.drawable.my_result_register_selector);
        }

        setScoreItem(getScores());

        // With a prize, the delayed scroll is scheduled only after the dialog is dismissed, so it
        // does not run unseen beneath the dialog. Without a prize it runs 3000 ms after creation.
        if (prizeData != null) {
            InstantPrizeDialog dialog = new InstantPrizeDialog(this, prizeData, getUsername());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    handler.postDelayed(hideAd, COLLAPSE_DELAY_MS);
                }
            });
            dialog.show();
            play(GameOnApplication.Sfx.RESULT_WIN);
        } else {
            handler.postDelayed(hideAd, COLLAPSE_DELAY_MS);
        }

        if (scoreStatusMsg != null) {
            buildAlert(scoreStatusMsg);
        }

        final ViewTreeObserver scrollViewObserver = scrollView.getViewTreeObserver();
        // Runs once, before the first draw after layout, when measured heights are known. It
        // removes itself, pads the list, and returns false to cancel that frame so the next one is
        // drawn with the new padding.
        scrollViewObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {

                // The captured observer may no longer be alive by the time this runs, so removal
                // then goes through the scroll view's current observer.
                if (scrollViewObserver != null && scrollViewObserver.isAlive()) {
                    scrollViewObserver.removeOnPreDrawListener(this);
                } else {
                    scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                calculateListHeight();

                return false;
            }
        });

        // The first scroll change cancels a pending hideAd and detaches this listener, so a user's
        // scroll stops the automatic one. Later scroll changes are not reported.
        scrollView.setScrollViewListener(new LeaderboardScrollView.ScrollViewListener() {

            @Override
            public void onScrollChanged(LeaderboardScrollView scrollView, int x, int y, int oldx, int oldy) {
                handler.removeCallbacks(hideAd);
                scrollView.setScrollViewListener(null);
            }
        });

        setUpNavigationDrawer(NavigationItems.NavigationGroupItem.MyResult, null, progress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.myResultRegister:
            // Registered users open an outside page through an ACTION_VIEW intent. Others get
            // RegisterActivity for a result, which onActivityResult handles.
            if (isRegistered()) {
                Intent ceratoHatch = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Constants.KIA_CERATO_HATCH));
                startActivity(ceratoHatch);
            } else {
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                startActivityForResult(registerIntent, RegisterActivity.REQUEST_REGISTER);
            }

            break;

        default:
            break;
        }

    }

    private List<MyScore> getScores() {
        return dbManager.getMyScores();
    }

    /**
     * Sets up the score items list.
     * 
     * @param scoreList
     *            the score list
     */
    private void setScoreItem(final List<MyScore> scoreList) {
        // An empty list only swaps in the no-result view; no totals are computed. timeStamp is
        // taken once, before the loop, so every row measures its age against the same moment.
        if (scoreList.size() != 0) {
            noResult.setVisibility(View.GONE);
            myResults.setVisibility(View.VISIBLE);
            timeStamp = System.currentTimeMillis();
            int total = 0;
            int totalSubmitted = 0;
            // Each non-null score gets one inflated row. Null entries are skipped entirely, adding
            // neither a row nor anything to the totals.
            for (int position = 0; position < scoreList.size(); position++) {
                MyScoreItem myScore = new MyScoreItem();
                View convertView = inflater.inflate(R.layout.myscore_item, null);
                myScore.score = (TextView) convertView.findViewById(R.id.myscore);
                myScore.level = (TextView) convertView.findViewById(R.id.gameLevel);
                myScore.fbShare = (FontedButton) convertView.findViewById(R.id.fbShare);
                myScore.timeElapsed = (TextView) convertView.findViewById(R.id.timeAgo);

                MyScore scoreValue = scoreList.get(position);
                if (scoreValue != null) {
                    // total sums every score, while totalSubmitted counts only submitted ones. For
                    // example, 500 submitted and 300 unsubmitted give total 800 and totalSubmitted
                    // 500.
                    total = total + scoreValue.getScore();
                    if (scoreValue.isSubmitted()) {
                        totalSubmitted = totalSubmitted + scoreValue.getScore();
                    }

                    myScore.score.setText(String.valueOf(scoreValue.getScore()));
                    String difficulties = "";
                    // A level equal to QUIZ_CODE shows "QUIZ", the label the share click later
                    // tests. Any other code is parsed as an int and looked up through
                    // Swing.Serve.getByCode, so a non-numeric code throws NumberFormatException. A
                    // null level leaves the label empty.
                    if (scoreValue.getLevel() != null) {
                        if (scoreValue.getLevel().equals(Constants.QUIZ_CODE)) {
                            difficulties = "QUIZ";
                        } else {
                            difficulties = Swing.Serve.getByCode(Integer.parseInt(scoreValue.getLevel()))
                                    .getLevel();
                            Log.i(TAG,
                                    "code: " + scoreValue.getLevel() + ", difficulty: " + difficulties);
                        }
                    }

                    myScore.level.setText(difficulties);
                    myScore.timeElapsed.setText(calculateTime(scoreValue.getTime()));
                    // An unshared score gets an enabled button whose listener holds this row's id
                    // and view. A shared score gets a disabled, dimmed button with no listener.
                    if (!scoreValue.isShared()) {
                        myScore.fbShare.setEnabled(true);
                        myScore.fbShare.setText(getResources().getString(R.string.btn_txt_boast));
                        myScore.fbShare.setOnClickListener(new FacebookShareBtnClick(scoreValue.getId(),
                                convertView));
                    } else {
                        myScore.fbShare.setEnabled(false);
                        myScore.fbShare.setText(getResources().getString(R.string.btn_txt_boasted));
                        myScore.fbShare.setTextColor(getResources().getColor(R.color.semi_trans));
                    }

                    scoreItems.put(scoreValue.getId(), myScore);
                    myScoreList.addView(convertView);
                }
            }

            String strTotal = NumberFormat.getNumberInstance().format(total);
            String strTotalSubmitted = NumberFormat.getNumberInstance().format(totalSubmitted);

            // Left-pads the formatted total with spaces to six characters. "1,234" gets one space,
            // and strings of six or more characters get none.
            String space = "";
            for (int i = 0; i < 6 - strTotal.length(); i++) {
                space = space + " ";
            }

            this.total.setText(space + strTotal);

            // Registered users see the submitted total in the entries message, while others see
            // the overall total.
            if (isRegistered()) {
                entriesToWin.setText(String.format(getResources().getString(R.string.txt_entries_to_win),
                        strTotalSubmitted));
            } else {
                entriesToWin.setText(String.format(getResources().getString(R.string.txt_if_register),
                        strTotal));
            }

        } else {
            noResult.setVisibility(View.VISIBLE);
            myResults.setVisibility(View.GONE);
        }
    }

    /**
     * Pads the score list so it is at least as tall as the scroll view plus the register button.
     */
    private void calculateListHeight() {
        Log.i(TAG, "calculatingListHeight");

        if (scrollView != null && scrollView.getVisibility() == View.VISIBLE) {
            // If the list is shorter than the scroll view plus the register button, the gap is
            // added to its bottom padding. For example, a scroll view of 800, a button of 100 and
            // a list of 600 add 300. Each call adds to the existing padding, so the method relies
            // on running once, from the pre-draw listener.
            int listViewHeight = myScoreList.getMeasuredHeight();
            int minHeight = scrollView.getMeasuredHeight() + register.getMeasuredHeight();
            Log.i(TAG, "ScrollViewHeight: " + scrollView.getMeasuredHeight());
            Log.i(TAG, "ListHeight: " + myScoreList.getMeasuredHeight());

            if (listViewHeight < minHeight) {
                myScoreList
                        .setPadding(myScoreList.getPaddingLeft(), myScoreList.getPaddingTop(),
                                myScoreList.getPaddingRight(),
                                myScoreList.getPaddingBottom() + (minHeight - listViewHeight));

                Log.i(TAG, "EditedListHeight: " + myScoreList.getMeasuredHeight());
            }
        }
    }

    /**
     * Formats how long ago the given time was.
     * 
     * @param time
     *            the time the score was recorded.
     */
    private String calculateTime(long time) {
        System.out.println("time: " + time + "and timeStamp = " + timeStamp);

        StringBuilder sb = new StringBuilder();
        // The interval from the score's time to timeStamp falls into one bucket: under a minute
        // gives seconds, under an hour minutes, under a day hours, otherwise days, all truncated.
        // For example, 90,000 ms gives "1 MIN AGO" and 7,200,000 ms gives "2 HRS AGO". The plural
        // form is used only above 1, so 0 reads "0 SEC AGO". A time later than timeStamp gives a
        // negative interval, which lands in the seconds bucket.
        long interval = timeStamp - time;
        int timeAgo;
        if (interval < DateUtils.MINUTE_IN_MILLIS) {
            timeAgo = (int) (interval / DateUtils.SECOND_IN_MILLIS);
            sb.append(timeAgo + (timeAgo > 1 ? " SECS" : " SEC") + " AGO");
        } else if (interval >= DateUtils.MINUTE_IN_MILLIS && interval < DateUtils.HOUR_IN_MILLIS) {
            timeAgo = (int) (interval / DateUtils.SECOND_IN_MILLIS / 60);
            sb.append(timeAgo + (timeAgo > 1 ? " MINS" : " MIN") + " AGO");
        } else if (interval >= DateUtils.HOUR_IN_MILLIS && interval < DateUtils.DAY_IN_MILLIS) {
            timeAgo = (int) (interval / DateUtils.SECOND_IN_MILLIS / 60 / 60);
            sb.append(timeAgo + (timeAgo > 1 ? " HRS" : " HR") + " AGO");
        } else {
            timeAgo = (int) (interval / DateUtils.SECOND_IN_MILLIS / 60 / 60 / 24);
            sb.append(timeAgo + (timeAgo > 1 ? " DAYS" : " DAY") + " AGO");
        }

        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case RegisterActivity.REQUEST_REGISTER:
            // Result 7341 restarts this screen with its own intent, so the scores and the register
            // button image are rebuilt. The extras are dropped, so a prize or score status is not
            // shown a second time.
            if (resultCode == RegisterActivity.RESULT_REGISTER_SUCCESS) {
                startActivity(getIntent().replaceExtras((Bundle) null));
                finish();
            }
            break;

        default:
            break;
        }

    }

    /**
     * The score item object in the score item list.
     */
    final class MyScoreItem {
        public TextView score;
        public TextView level;
        public FontedButton fbShare;
        public TextView timeElapsed;
    }

    /**
     * The click listener for the Facebook share.
     */
    class FacebookShareBtnClick implements View.OnClickListener {

        private long id;
        private View scoreView;

        /**
         * Click listener for the facebook share button.
         * 
         * @param id
         *            the score database id
         */
        public FacebookShareBtnClick(long id, View scoreView) {
            this.id = id;
            this.scoreView = scoreView;
        }

        @Override
        public void onClick(View v) {
            // Score text and level label come from the row views, not from the database. The level
            // label "QUIZ" selects the quiz description. These activity fields are shared state,
            // so a second tap before a post completes overwrites the first tap's values.
            TextView tvScore = scoreItems.get(id).score;
            scoreToPost = tvScore.getText().toString();
            scoreId = id;
            scoreViewToPostView = scoreView;

            if (scoreItems.get(id).level.getText().toString().equals("QUIZ")) {
                shareType = ShareType.QUIZ;
            } else {
                shareType = ShareType.GAME;
            }

            // Hands off to the inherited posting flow, which later calls getPostDescription and,
            // on success, onSuccessfulPost.
            postToFacebook();
        }
    }

    @Override
    protected String getPostDescription() {
        // Any share type other than QUIZ, including null, gets the game text. scoreToPost is the
        // row's displayed score string, inserted at %s.
        if (shareType != null && shareType == ShareType.QUIZ) {
            return String
                    .format("I scored %s with Example Motors Game On quiz, can you do better? Try here http://bit.ly/1t617Kq",
                            scoreToPost);
        } else {
            return String
                    .format("I just scored a massive %s points playing Game On with Example Motors! Think you can do better? Then play Game On now: http://bit.ly/1t617Kq",
                            scoreToPost);
        }
    }

    @Override
    protected int getProgressBarId() {
        return R.id.myresultProgress;
    }

    @Override
    protected void onSuccessfulPost() {
        // Marks the stored score id as shared in the database, so a rebuilt list shows that row
        // disabled. It then sends a Share/Successful/Facebook analytics event and updates the
        // visible button in place.
        dbManager.gameScoreShared(scoreId);
        getTracker().send(
                new HitBuilders.EventBuilder().setCategory("Share").setAction("Successful").setLabel("Facebook")
                        .build());
        updateBoastedScoreView();
    }

    @Override
    protected boolean isConnectivityHandler() {
        return true;
    }

    /** Updates the score item view once shared successfully. **/
    private void updateBoastedScoreView() {
        try {
            // The stored row view is the one from the last tapped share button. Its button is
            // disabled and dimmed to match the shared state now saved in the database.
            if (scoreViewToPostView != null) {
                FontedButton fbShare = (FontedButton) scoreViewToPostView.findViewById(R.id.fbShare);
                if (fbShare != null) {
                    fbShare.setEnabled(false);
                    fbShare.setText(getResources().getString(R.string.btn_txt_boasted));
                    fbShare.setTextColor(getResources().getColor(R.color.semi_trans));
                }
            }

        } catch (Exception e) {
            // On any exception, if prize extras are present, the four prize keys are removed and
            // the screen restarts with the same intent, so the prize dialog is not shown again.
            // Other extras, such as the score status message, are kept.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey(Constants.INSTANT_WIN_PRIZE_NAME) && bundle.containsKey(Constants.INSTANT_WIN_PRIZE_ICON)) {
                    bundle.remove(Constants.INSTANT_WIN_PRIZE_ICON);
                    bundle.remove(Constants.INSTANT_WIN_PRIZE_NAME);
                    bundle.remove(Constants.INSTANT_WIN_PRIZE_CODE);
                    bundle.remove(Constants.INSTANT_WIN_PRIZE_QUANTITY);
                    getIntent().replaceExtras(bundle);

                    startActivity(getIntent());
                    finish();
                }
            }
        }
    }

    /**
     * Chosen from the row's level label when a share button is tapped, and used to pick the post
     * text.
     */
    enum ShareType {
        GAME, QUIZ
    }
}
