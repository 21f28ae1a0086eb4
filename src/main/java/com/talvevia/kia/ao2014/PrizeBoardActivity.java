/*
 * Shows how many of each of seven prizes are left. onCreate fills each name label from its Prize
 * constant's display name, then starts PrizeRemainingTask. That task fetches Api.PRIZE_REMAIN off
 * the UI thread, and its onPostExecute writes each entry's quantity into the matching "left"
 * label. An empty or missing list swaps the scroll view for the no-prize message. A server error
 * message becomes an alert, and any other unsuccessful response is queued for retry through
 * addFailedTask. One progress bar is shared by the task and the navigation drawer setup.
 */
package com.talvevia.kia.ao2014;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.GameOnApplication.Sfx;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.app.Services.Api;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationGroupItem;
import com.talvevia.kia.ao2014.object.PrizeData.Prize;
import com.talvevia.kia.ao2014.object.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeBoardActivity extends BaseActivity implements OnClickListener{
    private static final String TAG = PrizeBoardActivity.class.getSimpleName();

    /**
     * Each name label pairs with the count label of the same prize in the next line; the switch in
     * onPostExecute maps every Prize case to one count label.
     */
    private FontedTextView ceratoName, towelName, racketName, poloName, voucherName, shoesName, zincName;
    private FontedTextView ceratoLeft, towelLeft, racketLeft, poloLeft, voucherLeft, shoesLeft, zincLeft;
    private FontedTextView noPrize;
    private Button viewMyPrizes;

    private ScrollView scroll;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prize_board_activity);

        scroll = (ScrollView) findViewById(R.id.prize_scroll);
        noPrize = (FontedTextView) findViewById(R.id.no_prize);

        ceratoName = (FontedTextView) findViewById(R.id.cerato_name);
        towelName = (FontedTextView) findViewById(R.id.towel_name);
        racketName = (FontedTextView) findViewById(R.id.racket_name);
        poloName = (FontedTextView) findViewById(R.id.polo_name);
        voucherName = (FontedTextView) findViewById(R.id.voucher_name);
        shoesName = (FontedTextView) findViewById(R.id.shoes_name);
        zincName = (FontedTextView) findViewById(R.id.zinc_name);

        ceratoLeft = (FontedTextView) findViewById(R.id.cerato_remaining);
        towelLeft = (FontedTextView) findViewById(R.id.towel_remaining);
        racketLeft = (FontedTextView) findViewById(R.id.racket_remaining);
        poloLeft = (FontedTextView) findViewById(R.id.polo_remaining);
        voucherLeft = (FontedTextView) findViewById(R.id.voucher_remaining);
        shoesLeft = (FontedTextView) findViewById(R.id.shoes_remaining);
        zincLeft = (FontedTextView) findViewById(R.id.zinc_remaining);

        viewMyPrizes = (Button) findViewById(R.id.view_my_prize);
        viewMyPrizes.setOnClickListener(this);

        progress = (ProgressBar) findViewById(R.id.prizeBoardProgress);
        // Names come straight from the enum, so they show at once, while the counts keep their
        // layout text until the network task finishes.
        setPrizeName(ceratoName, Prize.Cerato);
        setPrizeName(towelName, Prize.Towel);
        setPrizeName(racketName, Prize.Racket);
        setPrizeName(poloName, Prize.Polo);
        setPrizeName(voucherName, Prize.Voucher);
        setPrizeName(shoesName, Prize.Shoes);
        setPrizeName(zincName, Prize.Zinc);
        populateRemainingNumbers();

        setUpNavigationDrawer(NavigationGroupItem.PrizeBoard, null, progress);
        play(Sfx.PRIZE_BOARD);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_my_prize:
                startActivity(new Intent(PrizeBoardActivity.this, MyPrizeActivity.class));
                break;

            default:
                break;
        }
    }

    private void setPrizeName(FontedTextView text, Prize prize) {
        text.setText(prize.getDisplayName());
    }

    /**
     * The single argument is not used to build the request; it is only stored so a retried task
     * gets the same arguments.
     */
    private void populateRemainingNumbers() {
        PrizeRemainingTask task = new PrizeRemainingTask();
        task.execute("");
    }

    class PrizeRemainingTask extends AsyncTask<String, Void, ServerResponse> {
        /**
         * Kept so onPostExecute can build a new, identical task when the call has to be retried.
         */
        private String[] params;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the spinner shows for
            // the whole request.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            this.params = params;

            // The list stays empty, so the GET carries no parameters.
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            return RestApi.doGet(Api.PRIZE_REMAIN, postParams);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            // A null response raises no alert and queues no retry; the only effect is that the
            // progress bar is hidden at the end.
            if (result != null) {
                if (result.isErrorMessageReturned()) {
                    buildAlert(result.getErrorMessage());
                } else if (result.isSuccessful()) {
                    JSONArray array = result.getJsonArrayResponse();

                    // A null array and a zero-length array are treated alike: the board is hidden
                    // and the no-prize text is shown instead.
                    if (array == null || array.length() == 0) {
                        scroll.setVisibility(View.GONE);
                        noPrize.setVisibility(View.VISIBLE);
                    } else {
                        for(int i = 0; i < array.length(); i++) {
                            try {
                                // array.get can throw JSONException, which is caught per element,
                                // so one bad entry skips only itself and the loop goes on.
                                JSONObject object = (JSONObject) array.get(i);
                                Prize p = Prize.getPrizeByIconName(object.optString("icon"));
                                // optInt falls back to 0 when "quantity" is missing or not
                                // numeric, so such a prize reads "0 LEFT"; a quantity of 3 reads
                                // "3 LEFT".
                                int q = object.optInt("quantity");

                                // Stays null when the prize matches no case, and such entries are
                                // then skipped.
                                FontedTextView textView = null;

                                switch (p) {
                                    case Cerato:
                                        textView = ceratoLeft;
                                        break;
                                    case Towel:
                                        textView = towelLeft;
                                        break;
                                    case Racket:
                                        textView = racketLeft;
                                        break;
                                    case Polo:
                                        textView = poloLeft;
                                        break;
                                    case Voucher:
                                        textView = voucherLeft;
                                        break;
                                    case Shoes:
                                        textView = shoesLeft;
                                        break;
                                    case Zinc:
                                        textView = zincLeft;
                                        break;

                                    default:
                                        break;
                                }

                                if (textView != null) {
                                    textView.setText(new StringBuilder(String.valueOf(q)).append(" LEFT").toString());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "Error: " + e.getLocalizedMessage());
                            }
                        }

                        // Reached after the loop even if some entries failed, so the board is
                        // shown with whatever counts were set.
                        scroll.setVisibility(View.VISIBLE);
                        noPrize.setVisibility(View.GONE);
                    }
                } else {
                    // A new task instance is needed because an AsyncTask can only be executed
                    // once; the saved params are passed along with it.
                    addFailedTask(new CallableTask<>(new PrizeRemainingTask(), params));
                }
            }

            // Runs on every path, including a null result, so the spinner never stays visible.
            progress.setVisibility(View.INVISIBLE);
        }
    }
}
