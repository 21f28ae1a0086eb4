package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.talvevia.kia.ao2014.GameOnApplication.Sfx;
import com.talvevia.kia.ao2014.animation.ReplayAnimResources;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.app.Services.Api;
import com.talvevia.kia.ao2014.dialog.RateAppDialog;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.Constants;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationChildItem;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationGroupItem;
import com.talvevia.kia.ao2014.object.ServerResponse;
import com.talvevia.kia.ao2014.view.AnimatingImageView;
import com.talvevia.kia.ao2014.view.ResultDialView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Shows a scored swing: the replay of the return for its level, then the serve's title, the score
 * on the dial, timing and power. A registered player's score is sent to the server; going on opens
 * My Results with any prize or status message the server answered.
 */
public class ResultActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ResultActivity.class.getSimpleName();

    /**
     * A full score turns the dial half a turn, the half it shows, in steps of DIAL_STEP_ANGLE
     * degrees every DIAL_STEP_MS milliseconds.
     */
    private static final float DIAL_MAX_ANGLE = 180f;
    private static final float DIAL_STEP_ANGLE = 3f;
    private static final int DIAL_STEP_MS = 20;

    private long scoreId;
    private int score, timing, power, maxScore, level, serveCode;

    private AnimatingImageView replay;
    private ResultDialView dial;
    private View resultPanel;
    private View goOn;
    private ProgressBar progress;

    private final Handler handler = new Handler();
    private float dialAngle, dialTarget;
    private boolean revealed, dialDone;

    /**
     * Extras for MyScoreActivity taken from the server's answer to the score.
     */
    private final Bundle scoreReply = new Bundle();

    private final Runnable dialStep = new Runnable() {
        @Override
        public void run() {
            float step = Math.min(DIAL_STEP_ANGLE, dialTarget - dialAngle);
            dial.doDial(step);
            dialAngle += step;
            if (dialAngle < dialTarget) {
                handler.postDelayed(this, DIAL_STEP_MS);
            } else {
                onDialDone();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_activity);

        Intent intent = getIntent();
        scoreId = intent.getLongExtra(Constants.SWING_SCORE_ID, 0);
        score = intent.getIntExtra(Constants.SWING_SCORE, 0);
        timing = intent.getIntExtra(Constants.SWING_SCORE_TIMING, 0);
        power = intent.getIntExtra(Constants.SWING_SCORE_POWER, 0);
        maxScore = intent.getIntExtra(Constants.SWING_SCORE_MAX, 0);
        level = intent.getIntExtra(Constants.SWING_SCORE_LEVEL, 0);
        serveCode = intent.getIntExtra(Constants.SERVE_CODE, 0);

        progress = (ProgressBar) findViewById(R.id.progress);
        setUpNavigationDrawer(NavigationGroupItem.Play, NavigationChildItem.Results, progress);

        replay = (AnimatingImageView) findViewById(R.id.result_replay);
        dial = (ResultDialView) findViewById(R.id.result_dial);
        resultPanel = findViewById(R.id.result_panel);
        goOn = findViewById(R.id.result_go_on);
        goOn.setOnClickListener(this);

        ((TextView) findViewById(R.id.result_serve_title)).setText(Swing.Serve.getByCode(serveCode).getTitleId());
        ((TextView) findViewById(R.id.result_score)).setText(getString(R.string.result_txt_score, score, maxScore));
        ((TextView) findViewById(R.id.result_timing)).setText(getString(R.string.result_txt_timing, timing));
        ((TextView) findViewById(R.id.result_power)).setText(getString(R.string.result_txt_power, power));
        setImage(R.id.result_dial, R.drawable.result_dial, getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);

        sendGAScreen(getString(R.string.result_ga_screen));

        // Only scores above zero were stored by PlayActivity, so only those are sent and marked.
        if (isRegistered() && score > 0) {
            submitScore();
        }

        replay.create(ReplayAnimResources.getReplayAnimResource(level), ReplayAnimResources.getReplayDuration(level),
                false, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showResult();
                    }
                });
        replay.startAnimation();
        play(ReplayAnimResources.getReplaySound(level));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The full-length tune played when the result was first shown; coming back to it, the
        // soundbite loops.
        if (dialDone) {
            playLoop(Sfx.RESULT_SOUNDBITE);
        }
    }

    @Override
    protected void onPause() {
        stopLoop(Sfx.RESULT_SOUNDBITE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(dialStep);
        stopLoop(Sfx.RAQUET_SPIN);
        replay.stopAnimation();
        super.onDestroy();
    }

    @Override
    protected boolean isConnectivityHandler() {
        return true;
    }

    /**
     * After the replay the result slides in and the dial turns to the share of the serve's
     * maximum that was scored.
     */
    private void showResult() {
        // The replay also ends when it is cancelled as the screen closes.
        if (revealed || isFinishing()) {
            return;
        }
        revealed = true;

        expandOrCollapse(resultPanel, true);
        sendEvent(getString(R.string.result_ga_category), getString(R.string.result_ga_action_score),
                getString(Swing.Serve.getByCode(serveCode).getTitleId()), Long.valueOf(score));

        dial.resetDial();
        dialAngle = 0f;
        dialTarget = maxScore > 0 ? DIAL_MAX_ANGLE * score / maxScore : 0f;
        if (dialTarget > 0f) {
            playLoop(Sfx.RAQUET_SPIN);
            handler.post(dialStep);
        } else {
            onDialDone();
        }
    }

    private void onDialDone() {
        dialDone = true;
        stopLoop(Sfx.RAQUET_SPIN);
        play(Sfx.RESULT_FULL);
        askForRating();
    }

    /**
     * Every result counts down the games left before the rating dialog, unless the player said no
     * thanks (or rated). When it shows, the count starts again; "remind me" sets a longer one.
     */
    private void askForRating() {
        Preferences prefs = Preferences.getInstance(getApplicationContext());
        if (prefs.getRateNoThanks()) {
            return;
        }

        int gamesLeft = prefs.getRateAfterXGames() - 1;
        if (gamesLeft > 0) {
            prefs.setRateAfterXGames(gamesLeft);
        } else {
            prefs.setRateAfterXGames(Constants.RATE_AFTER_X_GAMES);
            new RateAppDialog(this).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.result_go_on) {
            sendEvent(R.string.result_ga_category, R.string.result_ga_action_go_on);

            Intent myScore = new Intent(this, MyScoreActivity.class);
            myScore.putExtras(scoreReply);
            startActivity(myScore);
            finish();
        }
    }

    private void submitScore() {
        // Going on waits for the answer, which may carry a prize for My Results.
        goOn.setEnabled(false);
        progress.setVisibility(View.VISIBLE);

        SubmitScoreTask task = new SubmitScoreTask();
        task.execute(getUsername(), String.valueOf(score));
    }

    /**
     * Reads the score answer: "prize" {name, icon, code, quantity}, as My Prizes lists them, for an
     * instant win, and "message" for a status message.
     */
    private void readScoreReply(JSONObject reply) {
        if (reply == null) {
            return;
        }

        JSONObject prize = reply.optJSONObject("prize");
        if (prize != null) {
            scoreReply.putString(Constants.INSTANT_WIN_PRIZE_NAME, prize.optString("name"));
            scoreReply.putString(Constants.INSTANT_WIN_PRIZE_ICON, prize.optString("icon"));
            scoreReply.putString(Constants.INSTANT_WIN_PRIZE_CODE, prize.optString("code"));
            scoreReply.putInt(Constants.INSTANT_WIN_PRIZE_QUANTITY, prize.optInt("quantity"));
        }

        if (reply.has("message")) {
            scoreReply.putString(Constants.SCORE_STATUS_MESSAGE, reply.optString("message"));
        }
    }

    private class SubmitScoreTask extends AsyncTask<String, Void, ServerResponse> {
        private String[] params;

        @Override
        protected ServerResponse doInBackground(String... params) {
            this.params = params;

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            postParams.add(new BasicNameValuePair("username", params[0]));
            postParams.add(new BasicNameValuePair("score", params[1]));
            postParams.add(new BasicNameValuePair("type", Constants.SCORE_TYPE_GAME));

            return RestApi.doPost(Api.SCORE, postParams);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);
            progress.setVisibility(View.INVISIBLE);

            if (result != null) {
                if (result.isErrorMessageReturned()) {
                    buildAlert(result.getErrorMessage());
                    goOn.setEnabled(true);
                } else if (result.isSuccessful()) {
                    dbManager.gameScoreSubmitted(scoreId);
                    readScoreReply(result.getJsonResponse());
                    goOn.setEnabled(true);
                } else {
                    addFailedTask(new CallableTask<>(new SubmitScoreTask(), params));
                }
            }
        }
    }
}
