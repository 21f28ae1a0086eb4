/*
 * Test form that opens ResultActivity with hand-entered results. On tap, each field is parsed as
 * an int, some are adjusted, and all are put as extras under the Constants keys, together with an
 * id taken from the current time in milliseconds.
 */
package com.talvevia.kia.ao2014.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvevia.kia.ao2014.R;
import com.talvevia.kia.ao2014.ResultActivity;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.object.Constants;

public class ReplayTestActivity extends BaseActivity {

    private static final String TAG = ReplayTestActivity.class.getSimpleName();

    private EditText score, timing, power, maxScore, level, code;
    private TextView testBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replay_test_activity);

        score = (EditText) findViewById(R.id.score);
        timing = (EditText) findViewById(R.id.timing);
        power = (EditText) findViewById(R.id.power);
        maxScore = (EditText) findViewById(R.id.maxScore);
        level = (EditText) findViewById(R.id.level);
        code = (EditText) findViewById(R.id.code);

        testBtn = (TextView) findViewById(R.id.testBtn);
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startActivityIntent = new Intent(ReplayTestActivity.this, ResultActivity.class);
                startActivityIntent.putExtra(Constants.SWING_SCORE_ID, System.currentTimeMillis());
                // Integer.parseInt throws NumberFormatException on an empty or non-numeric field,
                // so every field needs a whole number before tapping.
                startActivityIntent.putExtra(Constants.SWING_SCORE, Integer.parseInt(score.getText().toString()));
                startActivityIntent.putExtra(Constants.SWING_SCORE_TIMING, Integer.parseInt(timing.getText().toString()));
                startActivityIntent.putExtra(Constants.SWING_SCORE_POWER, Integer.parseInt(power.getText().toString()));
                startActivityIntent.putExtra(Constants.SWING_SCORE_MAX, Integer.parseInt(maxScore.getText().toString()));
                // The level is typed starting at 1 and sent starting at 0, e.g. 3 is sent as 2.
                startActivityIntent.putExtra(Constants.SWING_SCORE_LEVEL, Integer.parseInt(level.getText().toString()) - 1);
                // The code is typed as an offset from 213300, e.g. 5 is sent as 213305, the code
                // of the Slice Serve entry in TvcDebug.
                startActivityIntent.putExtra(Constants.SERVE_CODE, Integer.parseInt(code.getText().toString()) + 213300);
                startActivity(startActivityIntent);
            }
        });
    }
}
