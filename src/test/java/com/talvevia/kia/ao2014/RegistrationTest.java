/*
 * Walks registration under Robolectric from the gate's register-now button through the form and
 * its field checks. It continues through the country picker and the confirm screen with its terms
 * checkbox, and ends at the request that stores the player on the game server. Activities are
 * never really started. Each step pulls the intent-for-result recorded on the shadow, builds the
 * next activity from it, and passes result codes back with receiveResult, rebuilding the gate,
 * form and confirm chain by hand. openForm must run before gate or registerIntent is used, since
 * it assigns both.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.StandInGraph;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.DatabaseManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration: the form (with its country picker and Facebook prefill), the confirm screen and its submit. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    private Context app;
    /**
     * Kept after openForm so a test can pass the form's result back to the gate that started it.
     */
    private LoginFacebookActivity gate;
    private Intent registerIntent;

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Screens.reset();
    }

    /** "Register now" on the Facebook gate opens the form. */
    private RegisterActivity openForm() {
        // The gate starts the form for a result, so the intent is read with
        // getNextStartedActivityForResult rather than getNextStartedActivity.
        gate = Robolectric.buildActivity(LoginFacebookActivity.class, new Intent(app, LoginFacebookActivity.class)).setup().get();
        gate.findViewById(R.id.registerNow).performClick();
        registerIntent = shadowOf(gate).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Fills every text field except the username with values the form accepts: an apostrophe and
     * hyphen in the last name, and a spaced international mobile. Each test can then vary only the
     * username.
     */
    private static void fill(RegisterActivity form, String username) {
        type(form, R.id.playerFirstName, "Ann");
        type(form, R.id.playerLastName, "O'Neil-Lee");
        type(form, R.id.playerEmail, "ann.lee@example.com");
        type(form, R.id.playerMobile, "+61 412 345 678");
        type(form, R.id.playerUsername, username);
    }

    /** Submits the form; the confirm screen it opens, or null when a field blocked it. */
    private static Intent submit(RegisterActivity form) {
        // Nothing recorded after the click means the form refused to go on; the helper turns that
        // into null.
        form.findViewById(R.id.regSubmit).performClick();
        ShadowActivity.IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void badFieldIsShownAndBlocksSubmitThenGoodInputGoesOnToConfirm() {
        RegisterActivity form = openForm();
        // ann has three characters, under the six-character minimum, so the submit is blocked even
        // though the button is enabled.
        fill(form, "ann");
        assertTrue(form.findViewById(R.id.regSubmit).isEnabled());

        assertNull(submit(form));
        assertTrue(shown(form, R.id.playerNameValidation));
        assertEquals(app.getString(R.string.txt_player_name_rule),
                ((TextView) form.findViewById(R.id.playerNameValidation)).getText().toString());
        // Only the username message appears; the email from fill() passes.
        assertFalse(shown(form, R.id.emailValidation));

        // the country comes from the picker
        form.findViewById(R.id.playerCountry).performClick();
        Intent pickerIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        FastScrollListActivity picker = Robolectric.buildActivity(FastScrollListActivity.class, pickerIntent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.fastscroll_list_view);
        // The test relies on the picker's adapter listing the countries array in order, so
        // Austria's array index is also its list position.
        int austria = Arrays.asList(app.getResources().getStringArray(R.array.countries)).indexOf("Austria");
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(austria, null, list), austria, austria);
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver activity results on its own, so the picker's code and data
        // are handed to the form by hand.
        shadowOf(form).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // ann.lee has seven characters, letters and a dot, inside the username rule.
        type(form, R.id.playerUsername, "ann.lee");
        Intent confirm = submit(form);
        assertFalse(shown(form, R.id.playerNameValidation));
        assertEquals(RegisterConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("ann.lee", confirm.getStringExtra("playerUsername"));
        assertEquals("Austria", confirm.getStringExtra("playerCountry"));
        assertEquals("Austria", Preferences.getInstance(app).getRegPlayerCountry());
    }

    @Test
    public void confirmedPlayerIsStoredOnTheServerAndInTheApp() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance(app);
        // A 40-point game recorded locally before registering; the checks below expect
        // registration to carry it to the server.
        db.gamePlayed(1420070400000L, 40, "213301", false);

        RegisterActivity form = openForm();
        fill(form, "ann.lee");
        Intent confirmIntent = submit(form);
        RegisterConfirmActivity confirm = Robolectric.buildActivity(RegisterConfirmActivity.class, confirmIntent).setup().get();
        assertEquals("Ann O'Neil-Lee", ((TextView) confirm.findViewById(R.id.regName)).getText().toString());
        // fill() chooses no country, yet the confirm screen reads Australia, the value the form
        // sends when none is picked.
        assertEquals("Resident of Australia", ((TextView) confirm.findViewById(R.id.regCountry)).getText().toString());

        confirm.findViewById(R.id.regTCAccept).performClick();
        confirm.findViewById(R.id.regConfirmSubmit).performClick();
        // Back while the request runs does not abandon it
        confirm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(confirm.isFinishing());
        // The request runs in the background, and the screen finishing is the sign that it
        // succeeded.
        Screens.waitUntil(confirm::isFinishing);
        assertEquals(RegisterConfirmActivity.REGISTER_SUCCESS, shadowOf(confirm).getResultCode());

        // on the server, with the score played before registering
        JSONObject ann = RestApi.doPost(Services.Api.RANK, GameServerRule.params("page", "1", "size", "10", "username", "ann.lee"))
                .getJsonResponse().getJSONArray("players").getJSONObject(0);
        assertEquals("ann.lee", ann.getString("username"));
        // 40 is the score played before registering, so it reached the server along with the
        // registration.
        assertEquals(40, ann.getInt("score"));
        // in the app: registered, the server's username, the score submitted
        assertTrue(app.getSharedPreferences(app.getString(R.string.profile_name), 0).getBoolean("registered", false));
        assertEquals("ann.lee", ((GameOnApplication) app).getUsername());
        assertEquals(40, db.getTotalScore(true));

        // Results travel back up by hand. Confirm's code goes to the form, which answers
        // RESULT_REGISTER_SUCCESS, and the form's code goes to the gate, which answers RESULT_OK.
        shadowOf(form).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
        assertEquals(RegisterActivity.RESULT_REGISTER_SUCCESS, shadowOf(form).getResultCode());
        shadowOf(gate).receiveResult(registerIntent, shadowOf(form).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
    }

    @Test
    public void facebookLoginOnTheFormFillsItAndTiesTheAccount() throws Exception {
        RegisterActivity form = openForm();
        form.findViewById(R.id.regFbButton).performClick();
        EditText email = (EditText) form.findViewById(R.id.playerEmail);
        // The Facebook profile arrives in the background, so wait until the email field is no
        // longer empty.
        Screens.waitUntil(() -> email.getText().length() > 0);
        assertEquals(StandInGraph.EMAIL, email.getText().toString());
        assertEquals(StandInGraph.FIRST_NAME, ((EditText) form.findViewById(R.id.playerFirstName)).getText().toString());

        type(form, R.id.playerMobile, "0412345678");
        type(form, R.id.playerUsername, "sam.player");
        Intent confirm = submit(form);
        assertEquals(StandInGraph.USER_ID, confirm.getStringExtra("playerFacebookId"));
        // The friend ids are joined with a comma, taking element 0 of the first two FRIENDS
        // entries in order.
        assertEquals(StandInGraph.FRIENDS[0][0] + "," + StandInGraph.FRIENDS[1][0], confirm.getStringExtra("playerFriendIds"));
    }

    @Test
    public void usernameMustBeSixToTwelveLettersDigitsOrDots() {
        RegisterActivity form = openForm();
        // Fields are filled with an empty username, which each loop then replaces.
        fill(form, "");
        // Lengths 5 and 13 fail and so does the underscore; lengths 6 and 12 pass below, so both
        // ends of the 6 to 12 range are allowed.
        for (String bad : new String[] { "ann.l", "ann.lee.12345", "ann_lee" }) {
            type(form, R.id.playerUsername, bad);
            assertNull(bad, submit(form));
            assertTrue(bad, shown(form, R.id.playerNameValidation));
        }
        for (String good : new String[] { "ann.le", "ann.lee.1234" }) {
            type(form, R.id.playerUsername, good);
            assertEquals(good, submit(form).getStringExtra("playerUsername"));
            assertFalse(good, shown(form, R.id.playerNameValidation));
        }
    }

    @Test
    public void termsBoxMustBeTickedAndReadingTheTermsTicksIt() throws Exception {
        RegisterActivity form = openForm();
        fill(form, "ann.lee");
        RegisterConfirmActivity confirm = Robolectric.buildActivity(RegisterConfirmActivity.class, submit(form)).setup().get();
        CheckBox terms = (CheckBox) confirm.findViewById(R.id.regTCAccept);

        // With the box unticked, submit only shows a toast and the screen stays open.
        confirm.findViewById(R.id.regConfirmSubmit).performClick();
        assertEquals(app.getString(R.string.txt_reg_confirm_tc_required), ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());

        // the "Terms" link opens the competition terms; having read them ticks the box
        TextView link = (TextView) confirm.findViewById(R.id.regTCSpec);
        Spanned text = (Spanned) link.getText();
        // Calls the first clickable span directly, since a click on the TextView itself would not
        // reach the span here.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        Intent termsIntent = shadowOf(confirm).getNextStartedActivityForResult().intent;
        CompetitionTCActivity termsScreen = Robolectric.buildActivity(CompetitionTCActivity.class, termsIntent).setup().get();
        WebView page = (WebView) termsScreen.findViewById(R.id.terms_web_view);
        assertEquals(Services.Api.COMP_TC.url(), shadowOf(page).getLastLoadedUrl());
        // The shadow WebView only records the URL, so the page-finished callback is fired by hand
        // before Back returns the screen's result.
        shadowOf(page).getWebViewClient().onPageFinished(page, Services.Api.COMP_TC.url());
        termsScreen.onBackPressed();
        // Passing that result to the confirm screen is what ticks the box and stores the
        // acceptance.
        shadowOf(confirm).receiveResult(termsIntent, shadowOf(termsScreen).getResultCode(), null);
        assertTrue(terms.isChecked());
        assertTrue(Preferences.getInstance(app).getRegTAndCAccepted());
    }

    @Test
    public void takenUsernameIsReportedAndTheFormCanBeSentAgain() throws Exception {
        // ann.lee already exists on the server, so the form's identical username is taken.
        Screens.register("ann.lee", 0);
        RegisterActivity form = openForm();
        fill(form, "ann.lee");
        RegisterConfirmActivity confirm = Robolectric.buildActivity(RegisterConfirmActivity.class, submit(form)).setup().get();
        confirm.findViewById(R.id.regTCAccept).performClick();
        View send = confirm.findViewById(R.id.regConfirmSubmit);
        send.performClick();
        // Send goes unclickable while the request runs and clickable again once the server
        // answers, and the poll below waits on that.
        assertFalse(send.isClickable());

        Screens.waitUntil(send::isClickable);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(R.id.message)).getText().toString().contains("already taken"));
        assertFalse(confirm.isFinishing());
        // A refused registration leaves the registered flag false.
        assertFalse(app.getSharedPreferences(app.getString(R.string.profile_name), 0).getBoolean("registered", false));
    }
}
