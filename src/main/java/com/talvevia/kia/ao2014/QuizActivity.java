/*
 * Runs a multiple-choice quiz over Quiz.getAllQuizzes(), moving through it by the position in
 * index. The position is saved to Preferences in onPause and read back in onResume. showQuestion
 * shows the current question with its four answers in random order. Tapping an answer calls
 * answer(), which shows the result panel, plays a sound and moves index forward. For registered
 * users a correct answer also sends points through SubmitScoreTask. The next button calls
 * showQuestion again, which starts over from the first question after the last. Unregistered users
 * see a register link instead of the question number.
 */
package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.GameOnApplication.Sfx;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.app.Services.Api;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.Constants;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationGroupItem;
import com.talvevia.kia.ao2014.object.Quiz;
import com.talvevia.kia.ao2014.object.ServerResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuizActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = QuizActivity.class.getSimpleName();

    /**
     * Position in the quiz list, counted from 0; answer() advances it and showQuestion wraps it
     * back to 0.
     */
    private int index;

    /**
     * Filled with index + 1 and the points value: with index 2 it reads "Question 3 For 10
     * points".
     */
    private final String QUESTION_NUM = "Question %d For %d points";
    private final int POINTS_FOR_CORRECT_ANSWER = 10;

    private LinearLayout question;
    private RelativeLayout answer;

    private TextView questionNumber, questionText;
    private TextView correctAnswer;
    private TextView incorrect;
    private TextView answer1, answer2, answer3, answer4;
    private TextView nextQuestion;

    private View testDrive, findDealer;

    private TextView register;

    private ProgressBar progress;

    private Quiz currentQuiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_activity);

        question = (LinearLayout) findViewById(R.id.question_view);
        answer = (RelativeLayout) findViewById(R.id.answer_view);
        correctAnswer = (FontedTextView) findViewById(R.id.correct_answer);
        incorrect = (FontedTextView) findViewById(R.id.wrong_answer);
        testDrive = findViewById(R.id.quizTestDrive);
        findDealer = findViewById(R.id.quizFindDealer);
        nextQuestion = (FontedTextView) findViewById(R.id.nextQuestion);
        questionNumber = (FontedTextView) findViewById(R.id.question_number);
        questionText = (FontedTextView) findViewById(R.id.question_text);
        progress = (ProgressBar) findViewById(R.id.quizProgress);
        register = (FontedTextView) findViewById(R.id.quiz_register);

        answer1 = (FontedTextView) findViewById(R.id.answer1);
        answer2 = (FontedTextView) findViewById(R.id.answer2);
        answer3 = (FontedTextView) findViewById(R.id.answer3);
        answer4 = (FontedTextView) findViewById(R.id.answer4);

        testDrive.setOnClickListener(this);
        findDealer.setOnClickListener(this);
        nextQuestion.setOnClickListener(this);
        register.setOnClickListener(this);

        answer1.setOnClickListener(this);
        answer2.setOnClickListener(this);
        answer3.setOnClickListener(this);
        answer4.setOnClickListener(this);

        // Runs with index at its default of 0; onResume, which follows, reloads the saved index
        // and shows that question instead.
        showQuestion();

        setUpNavigationDrawer(NavigationGroupItem.Kia, null, progress);
        getGameOnApplication().play(Sfx.QUIZ);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Preferences prefs = Preferences.getInstance(getApplicationContext());
        // index has already moved past an answered question, so coming back opens the next
        // question, not the one just answered.
        prefs.setQuizCurrentIndex(index);
        Log.i(TAG, "closing activity, save states, index: " + index);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Preferences prefs = Preferences.getInstance(getApplicationContext());
        index = prefs.getQuizCurrentIndex();
        // showQuestion always resets the view to the question panel, so a result panel left open
        // before a pause is not shown again.
        showQuestion();

        Log.i(TAG, "opening activity, retrieve states, index: " + index);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quiz_register:
                Intent registerIntent = new Intent(QuizActivity.this, RegisterActivity.class);
                startActivityForResult(registerIntent, RegisterActivity.REQUEST_REGISTER);
                break;

            case R.id.answer1:
                // The answer is judged by the text shown on the tapped view, because the shuffle
                // decides which answer each view holds.
                answer(answer1.getText().toString());
                break;

            case R.id.answer2:
                answer(answer2.getText().toString());
                break;

            case R.id.answer3:
                answer(answer3.getText().toString());
                break;

            case R.id.answer4:
                answer(answer4.getText().toString());
                break;

            case R.id.quizTestDrive:
                bookTestDrive();
                break;

            case R.id.quizFindDealer:
                findDealer();
                break;

            case R.id.nextQuestion:
                showQuestion();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RegisterActivity.REQUEST_REGISTER && resultCode == RegisterActivity.RESULT_REGISTER_SUCCESS) {
            // reset index
            Preferences prefs = Preferences.getInstance(getApplicationContext());
            // Only the stored index is reset here; the current activity is then relaunched with
            // its own intent and closed.
            prefs.setQuizCurrentIndex(0);
            // restart activity
            Intent intent = getIntent();
            startActivity(intent);
            finish();
        }
    }

    private void answer(String userChoice) {
        if (currentQuiz.isCorrect(userChoice)) {
            showCorrectAnswer();
        } else {
            showWrongAnswer();
        }

        // Advances whether the answer was right or wrong; the next question appears only when the
        // user taps nextQuestion.
        index++;
        answer.setVisibility(View.VISIBLE);
        question.setVisibility(View.GONE);
    }

    private void showQuestion() {
        // Wraps to the first question when index has run past the end, as after the last answer or
        // when a saved index exceeds the list.
        if (getAllQuizzes().size() <= index) {
            index = 0;
        }

        // Registered users see the question number and points; everyone else sees the register
        // link in its place.
        questionNumber.setVisibility(isRegistered() ? View.VISIBLE : View.GONE);
        register.setVisibility(isRegistered() ? View.GONE : View.VISIBLE);
        currentQuiz = getAllQuizzes().get(index);

        String formattedText = String.format(QUESTION_NUM, index + 1, POINTS_FOR_CORRECT_ANSWER);
        questionNumber.setText(formattedText);
        questionText.setText(currentQuiz.getQuestion());

        // Shuffling the numbers 1 to 4 sets which answer goes on which view; for example,
        // [3,1,4,2] puts answer 3 on answer1.
        List<Integer> random = new ArrayList<Integer>();
        random.add(1);
        random.add(2);
        random.add(3);
        random.add(4);
        Collections.shuffle(random);

        setAnswer(answer1, random.get(0));
        setAnswer(answer2, random.get(1));
        setAnswer(answer3, random.get(2));
        setAnswer(answer4, random.get(3));

        question.setVisibility(View.VISIBLE);
        answer.setVisibility(View.GONE);
    }

    private void setAnswer(TextView answer, int num) {
        // Only entries 1 to 4 of getAnswers() are read, so whatever sits at 0 is never shown as a
        // choice.
        answer.setText(currentQuiz.getAnswers().get(num));
    }

    private void showCorrectAnswer() {
        correctAnswer.setVisibility(View.VISIBLE);
        incorrect.setVisibility(View.GONE);
        getGameOnApplication().play(Sfx.QUIZ_CORRECT);

        // Points are sent only for registered users; a correct answer from anyone else only gets
        // the sound and the result panel.
        if (isRegistered()) {
            submitPoint();
        }
    }

    private void showWrongAnswer() {
        incorrect.setVisibility(View.VISIBLE);
        correctAnswer.setVisibility(View.GONE);
        getGameOnApplication().play(Sfx.QUIZ_INCORRECT);
    }

    private void submitPoint() {
        progress.setVisibility(View.VISIBLE);
        SubmitScoreTask task = new SubmitScoreTask();
        // The username and the fixed 10 points go as params[0] and params[1] of SubmitScoreTask.
        task.execute(getUsername(), String.valueOf(POINTS_FOR_CORRECT_ANSWER));
    }

    private List<Quiz> getAllQuizzes() {
        return Quiz.getAllQuizzes();
    }

    @Override
    protected boolean isConnectivityHandler() {
        return true;
    }

    @Override
    public void onBackPressed() {
        boolean isBeaconTriggered = false;

        Bundle data = getIntent().getExtras();

        if (data != null) {
            // Defaults to false when the intent carries no extras or no such key, which leaves
            // normal back behavior in place.
            isBeaconTriggered = data.getBoolean(Constants.BEACON_TRIGGERED, false);
        }

        if (isBeaconTriggered) {
            goToPlay();
        } else {
            super.onBackPressed();
        }
    }

    private void goToPlay() {
        Intent intent = new Intent(QuizActivity.this, PlayActivity.class);
        // CLEAR_TOP reuses a PlayActivity already in the back stack and closes the activities
        // above it; finish() also closes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private class SubmitScoreTask extends AsyncTask<String, Void, ServerResponse> {
        private String[] params;

        @Override
        protected ServerResponse doInBackground(String... params) {
            this.params = params;

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            postParams.add(new BasicNameValuePair("username", params[0]));
            postParams.add(new BasicNameValuePair("score", params[1]));
            // The type field marks the score as coming from the quiz, alongside the username and
            // point count.
            postParams.add(new BasicNameValuePair("type", Constants.SCORE_TYPE_QUIZ));

            return RestApi.doPost(Api.SCORE, postParams);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);
            // Hidden before the result is checked, so it disappears on every outcome, including a
            // null response.
            progress.setVisibility(View.INVISIBLE);

            if (result != null) {
                if (result.isErrorMessageReturned()) {
                    buildAlert(result.getErrorMessage());
                } else if (result.isSuccessful()) {
                    // The local record of quiz points is updated only after the server has
                    // accepted the score.
                    dbManager.quizScoreSubmitted(POINTS_FOR_CORRECT_ANSWER);
                } else {
                    // Not successful and no error message: a new task with the same username and
                    // score is queued, since an AsyncTask cannot run twice.
                    addFailedTask(new CallableTask<>(new SubmitScoreTask(), params));
                }
            }
        }
    }
}
