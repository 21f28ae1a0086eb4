/*
 * Shows a ranked list of the user's friends' game scores and lets the user share an invite or
 * their own rank to Facebook. displayView either starts the scores request or sends the user to a
 * Facebook login screen, whose result returns through onActivityResult. FriendScoreTask posts the
 * username off the main thread, parses the returned JSON array and hands the list to setScoreItem,
 * which builds one row per friend and records the user's rank. The share buttons set isRankPost
 * before calling the inherited postToFacebook, and the overridden getPostDescription and
 * onSuccessfulPost read that flag. The edit-info row runs requestUserFriends, which opens the
 * Facebook session and asks for the friends permission before loading the list.
 */
package com.talvevia.kia.ao2014;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lannetia.android.lib.util.LazyImageLoader;
import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.facebook.FacebookLoginActivity;
import com.talvevia.kia.ao2014.facebook.FacebookPostActivity;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.Constants;
import com.talvevia.kia.ao2014.object.FriendScore;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.talvevia.kia.ao2014.object.ServerResponse;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsLeagueActivity extends FacebookPostActivity implements View.OnClickListener {
    private static final String TAG = FriendsLeagueActivity.class.getSimpleName();

    /**
     * Request code for the login screen; onActivityResult matches on it and passes any other code
     * to the superclass.
     */
    private static final int REQUEST_LOGIN_WITH_FACEBOOK = 1000;

    private LazyImageLoader imageLoader;

    private LinearLayout noFriendList;
    private LinearLayout friendScores;
    private LinearLayout friendScoreList;

    private View inviteFriends;
    private View boast;
    private LinearLayout editInfo;

    private LayoutInflater inflater;

    /**
     * Stays 0 until setScoreItem finds a row whose username equals the registered player's;
     * getPostDescription formats this value into the rank post.
     */
    private int myRank = 0;


    /**
     * Set just before opening a session in requestUserFriends so that only the resulting OPENED
     * callback restarts that method.
     */
    private boolean openingSession;
    /**
     * Set when extra read permissions are requested; the session callback clears it on
     * OPENED_TOKEN_UPDATED and retries only if the friends permission was not declined.
     */
    private boolean pendingRequestReauthorization;
    private final String USER_FRIENDS = "user_friends";

    /**
     * Chooses between the rank text and the invite text in getPostDescription and
     * onSuccessfulPost; onClick sets it before each post.
     */
    private boolean isRankPost = false;

    @Override
    public void onLogout() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friendscore_activity);

        inflater = LayoutInflater.from(FriendsLeagueActivity.this);
        friendScoreList = (LinearLayout) findViewById(R.id.friendScoreList);
        friendScores = (LinearLayout) findViewById(R.id.friendScores);
        noFriendList = (LinearLayout) findViewById(R.id.noFriendList);

        inviteFriends = findViewById(R.id.invite_friends);
        inviteFriends.setOnClickListener(this);

        boast = findViewById(R.id.boast_my_rank);
        boast.setOnClickListener(this);

        editInfo = (LinearLayout) findViewById(R.id.friendEditInfo);
        editInfo.setOnClickListener(this);

        // The scores task completes in onPostExecute on the main thread after onCreate has
        // returned, so imageLoader is already assigned when setScoreItem uses it.
        displayView();

        imageLoader = LazyImageLoader.getLoader(new Handler(), this);

        setUpNavigationDrawer(NavigationItems.NavigationGroupItem.MyFriendsLeague, null, progress);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login reruns the registration, login and Facebook-link checks; any other
        // result closes the screen because the list cannot be shown without them.
        if (requestCode == REQUEST_LOGIN_WITH_FACEBOOK) {
            if (resultCode == Activity.RESULT_OK) {
                displayView();
            } else {
                finish();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void displayView() {

        Log.i(TAG, String.format("isRegistered:%b, isLoggedIn:%b, facebookTied:%b",
                isRegistered(), isLoggedIn(), hasTiedFacebookId()));

        // All three conditions must hold; otherwise the login screen is started and its outcome
        // comes back through onActivityResult.
        if (isRegistered() && hasTiedFacebookId() && isLoggedIn()) {
            showFriendsLeagueView();
        } else {
            Intent fbLoginRequest = new Intent(FriendsLeagueActivity.this, LoginFacebookActivity.class);
            // the login screen must require a tied Facebook account
            fbLoginRequest.putExtra(FacebookLoginActivity.EXTRA_REQUIRES_FACEBOOK, true);
            this.startActivityForResult(fbLoginRequest, REQUEST_LOGIN_WITH_FACEBOOK);
        }
    }

    /**
     * When the session is closed, it is opened, and the callback calls this method again once the
     * status is open, so the permission check always runs on an opened session.
     */
    protected void checkPermissionThendisplayView() {
        Session session = Session.getActiveSession();
        if (!session.isOpened()) {
            Session.openActiveSession(this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState status, Exception exception) {
                    if (status.isOpened()) {
                        checkPermissionThendisplayView();
                    }
                }
            });
        } else {
            List<String> userPermissions = session.getPermissions();
            // without the friends permission, show the empty friend list instead
            if (userPermissions.contains(USER_FRIENDS)) {
                showFriendsLeagueView();
            } else {
                friendScores.setVisibility(View.GONE);
                noFriendList.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showFriendsLeagueView() {
        noFriendList.setVisibility(View.GONE);
        friendScores.setVisibility(View.VISIBLE);
        // The progress bar stays visible until FriendScoreTask's onPostExecute hides it, whatever
        // the response.
        progress.setVisibility(View.VISIBLE);

        Preferences prefs = Preferences.getInstance(getApplicationContext());

        FriendScoreTask scoreTask = new FriendScoreTask();
        scoreTask.execute(prefs.getRegPlayerUsername());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_friends:
                isRankPost = false;
                postToFacebook();
                break;

            case R.id.boast_my_rank:
                isRankPost = true;
                postToFacebook();
                break;

            case R.id.friendEditInfo:
                requestUserFriends();

            default:
                break;
        }
    }

    private class FriendScoreTask extends AsyncTask<String, Void, ServerResponse> {
        /**
         * Kept so that a failed response can queue a fresh task with the same username for retry.
         */
        private String[] params;

        @Override
        protected ServerResponse doInBackground(String... params) {
            if (params[0] == null)
                return null;  // no username, nothing to request

            this.params = params;
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("username", params[0]));

            return RestApi.doPost(Services.Api.FRIENDS, postParams);
        }

        @Override
        protected void onPostExecute(ServerResponse serverResponse) {
            super.onPostExecute(serverResponse);

            progress.setVisibility(View.INVISIBLE);

            // A null response, as returned when no username is stored, only hides the progress bar
            // and shows nothing.
            if (serverResponse != null) {
                if (serverResponse.isErrorMessageReturned()) {
                    buildAlert(serverResponse.getErrorMessage());
                } else if (serverResponse.isSuccessful()) {
                    JSONArray result = serverResponse.getJsonArrayResponse();

                    if (result != null) {
                        List<FriendScore> scores = new ArrayList<FriendScore>();
                        for (int i = 0; i < result.length(); i++) {
                            FriendScore score = new FriendScore();

                            try {
                                // optString and optInt fill missing keys with an empty string or
                                // 0, but a non-object element makes getJSONObject throw and that
                                // one entry is skipped.
                                JSONObject friend = result.getJSONObject(i);

                                String name = friend.optString("name");
                                String username = friend.optString("username");
                                int iScore = friend.optInt("score");
                                String facebookId = friend.optString("socialId");

                                Log.i(TAG, String.format("Name: %s, username: %s, score: %s"
                                        , name, username, iScore));

                                score.setName(name);
                                score.setUsername(username);
                                score.setScore(iScore);
                                score.setFacebookId(facebookId);

                                scores.add(score);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Rows are built only from a non-null array; an empty array adds no rows.
                        setScoreItem(scores);

                    }

                } else {
                    // if response not successful then save the following task for retry
                    addFailedTask(new CallableTask<>(new FriendScoreTask(), params));
                }
            }
        }
    }

    private void setScoreItem(List<FriendScore> result) {
        int item = 0;
        int previousScore = 0;

        int count = 0;
        int currentPoint = 0;

        Preferences prefs = Preferences.getInstance(getApplicationContext());
        final String myUsername = prefs.getRegPlayerUsername();

        // Ranks follow the order the server returns: count rises only when a score differs from
        // the previous row's. For scores 500, 500, 300 the ranks are 1, 1, 2.
        for (item = 0; item < result.size(); item++) {

            FriendScore fScore = result.get(item);
            View v = inflater.inflate(R.layout.friendscore_item, null);

            // set rank values; equal scores share a rank
            currentPoint = fScore.getScore();

            // The first row always starts rank 1, because previousScore begins at 0 and a first
            // score of 0 would otherwise not increment the counter.
            if (item == 0 || currentPoint != previousScore) {
                count++;
            }
            previousScore = currentPoint;

            TextView tvRank = (TextView) v.findViewById(R.id.friend_rank);
            tvRank.setText(String.valueOf(count));

            //Loading photo
            ImageView ivPhoto = (ImageView) v.findViewById(R.id.fb_photo);
            ProgressBar loadingImage = (ProgressBar) v.findViewById(R.id.img_load_progress);

            String facebookId = fScore.getFacebookId();
            String url = String.format(Constants.FB_PROFILE_IMAGE_URL,
                    facebookId);

            // Passed to the image loader along with the profile image URL built from the same
            // Facebook ID.
            String imageName = "fb_" + facebookId;

            imageLoader.loadImage(ivPhoto, loadingImage, url, imageName);

            TextView tvName = (TextView) v.findViewById(R.id.friendName);
            tvName.setText(fScore.getName());

            TextView tvScore = (TextView) v.findViewById(R.id.friend_score);
            // Formats with the device locale's grouping, so 12345 shows as "12,345" in an English
            // locale.
            String total = NumberFormat.getNumberInstance()
                    .format(fScore.getScore());
            tvScore.setText(total);

            // Every row tied for first place gets the badge image instead of a number, plus the
            // top-rank colour and the number-one label.
            if (count == 1) {
                tvRank.setText("");
                tvRank.setBackgroundResource(R.drawable.first_rank);

                LinearLayout usernameCell = (LinearLayout) v.findViewById(R.id.friendNameColumn);
                int topColour = getResources().getColor(R.color.top_rank);
                usernameCell.setBackgroundColor(topColour);
                tvScore.setBackgroundColor(topColour);

                FontedTextView number1 = (FontedTextView) v.findViewById(R.id.friendNumber1Desc);
                number1.setVisibility(View.VISIBLE);
            }

            friendScoreList.addView(v);

            // Set my rank value
            if (myUsername != null && !myUsername.isEmpty() && myUsername.equals(fScore.getUsername())) {
                myRank = count;
            }

        }

    }

    //Override method from FacebookPostActivity
    @Override
    protected String getPostDescription() {
        // With isRankPost set, the rank from setScoreItem is put into the text; before the list
        // has loaded, that value is 0.
        if (isRankPost)
            return String.format("I'm ranked %s on the Game On leaderboard for a chance to WIN a Northwind Cerato! Think you can knock me off my spot? Try: http://bit.ly/1t617Kq",
                    myRank);
        else
            return "I'm playing Game On with Northwind Motors for a chance to WIN a Northwind Cerato: "
                    + "Can you return Sam Groth's serve? Prove it: http://bit.ly/1t617Kq";
    }

    //Override method from FacebookPostActivity
    @Override
    protected int getProgressBarId() {
        return R.id.friendScoreProgress;
    }

    @Override
    protected void onSuccessfulPost() {
        // The same flag that chose the post text chooses the wording of the confirmation toast.
        String post = isRankPost ? "Your ranking" : "Your share message";
        Toast.makeText(getApplicationContext(),
                post + " has been posted to Facebook successfully",
                Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean isConnectivityHandler() {
        return true;
    }

    private void requestUserFriends() {

        Session session = Session.getActiveSession();
        // Opening a closed session sets openingSession so that the OPENED callback re-enters this
        // method, which then takes the permission branch on the now open session.
        if (!session.isOpened()) {
            openingSession = true;
            Session.openActiveSession(this, true, new Session.StatusCallback() {

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (openingSession && (state == SessionState.OPENED)) {
                        openingSession = false;
                        requestUserFriends();
                    } else if (pendingRequestReauthorization &&
                            state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                        pendingRequestReauthorization = false;

                        if (!session.getDeclinedPermissions().contains(USER_FRIENDS)) {
                            requestUserFriends();
                        }
                    }
                }

            });
        } else {

            List<String> userPermissions = session.getPermissions();

            // Without the friends permission, a read-permission request is made, and the pending
            // flag lets the session callback retry once the token is updated.
            if (!userPermissions.contains(USER_FRIENDS)) {
                pendingRequestReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, USER_FRIENDS);
                session.requestNewReadPermissions(newPermissionsRequest);
            } else {

                // if allowed then show the friend score list
                showFriendsLeagueView();
            }
        }
    }
}
