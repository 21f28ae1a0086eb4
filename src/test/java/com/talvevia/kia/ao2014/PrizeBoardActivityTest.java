/*
 * Drives the prize board and my-prizes screens under Robolectric against the server GameServerRule
 * provides, checking what they show once their background loads finish. Each test builds its
 * activity and polls with Screens.waitUntil until a view reflects server data. It then checks
 * texts and visibility, and the intent or dialog that a click produces. The username stored in
 * Preferences decides which prizes the server returns: champion gets one of each of the seven
 * kinds, nobody gets none.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvevia.kia.ao2014.object.PrizeData.Prize;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrizeBoardActivityTest {

    /**
     * JUnit 4 makes a new test instance, and so a new rule object, for every test method.
     */
    @Rule
    public GameServerRule game = new GameServerRule();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so whatever a screen reads from Preferences at
        // creation already has the terms accepted.
        Preferences.getInstance(context).setTAndCAccepted(true);
    }

    /**
     * Casts the found view to TextView, so an id missing under root fails with
     * NullPointerException, and a non-text view fails with ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void prizeBoardShowsWhatIsLeftOfEveryPrizeAndLeadsToMyPrizes() throws Exception {
        PrizeBoardActivity board = Robolectric.buildActivity(PrizeBoardActivity.class,
                new Intent(context, PrizeBoardActivity.class)).setup().get();
        View root = board.getWindow().getDecorView();
        // The counts arrive in the background; polling until the last row ends in LEFT keeps the
        // assertions below from racing the load.
        Screens.waitUntil(() -> text(root, R.id.zinc_remaining).endsWith("LEFT"));

        // The three arrays run in parallel with Prize.values(): index 0 pairs the cerato views
        // with the first constant and "1 LEFT", and index 6 pairs the zinc views with "80 LEFT".
        // Reordering the enum or any one array breaks the pairing.
        int[] names = {R.id.cerato_name, R.id.towel_name, R.id.racket_name, R.id.polo_name, R.id.voucher_name, R.id.shoes_name, R.id.zinc_name};
        int[] left = {R.id.cerato_remaining, R.id.towel_remaining, R.id.racket_remaining, R.id.polo_remaining,
                R.id.voucher_remaining, R.id.shoes_remaining, R.id.zinc_remaining};
        String[] expected = {"1 LEFT", "120 LEFT", "25 LEFT", "60 LEFT", "40 LEFT", "15 LEFT", "80 LEFT"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(Prize.values()[i].getDisplayName(), text(root, names[i]));
            assertEquals(expected[i], text(root, left[i]));
        }
        assertEquals(View.VISIBLE, board.findViewById(R.id.prize_scroll).getVisibility());

        // Robolectric does not run the next screen; it only records the intent, which
        // getNextStartedActivity hands back.
        board.findViewById(R.id.view_my_prize).performClick();
        assertEquals(MyPrizeActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myPrizesRedeemsEveryPrizeTheServerCanReturn() throws Exception {
        Preferences.getInstance(context).setRegPlayerUsername("champion");
        MyPrizeActivity mine = Robolectric.buildActivity(MyPrizeActivity.class, new Intent(context, MyPrizeActivity.class)).setup().get();
        ViewGroup rows = (ViewGroup) mine.findViewById(R.id.my_prizes);
        // Rows are added only after the server answers, so wait until at least one exists.
        Screens.waitUntil(() -> rows.getChildCount() > 0);

        // seven prizes, two a row: the last row is filled with a hidden placeholder
        assertEquals(4, rows.getChildCount());
        // Seven prizes in rows of two need 4 rows; prize index 6 fills row 3, column 0, leaving
        // column 1 as the invisible filler.
        assertEquals(View.INVISIBLE, ((ViewGroup) rows.getChildAt(3)).getChildAt(1).getVisibility());

        // Prize codes in Prize.values() order; each redeem dialog must end with the one at its
        // index.
        String[] codes = {"CAR-0001", "TWL-0003", "RAC-0004", "POL-0005", "WES-0006", "SHO-0007", "ZIN-0008"};
        for (int i = 0; i < codes.length; i++) {
            // Tile i sits in row i / 2, column i % 2; for example, i = 5 gives row 2, column 1.
            View tile = ((ViewGroup) rows.getChildAt(i / 2)).getChildAt(i % 2);
            Prize prize = Prize.values()[i];
            assertEquals(prize.getDisplayName(), text(tile, R.id.prize_name));

            tile.findViewById(R.id.prize_img).performClick();
            // getLatestDialog returns the dialog shown most recently, here the one the image click
            // just opened.
            Dialog redeem = ShadowDialog.getLatestDialog();
            assertTrue(redeem.isShowing());
            String desc = text(redeem.getWindow().getDecorView(), R.id.redeem_desc);
            assertTrue(desc, desc.endsWith("Your code: " + codes[i]));
            // the Cerato has no redeem text of its own and gets the generic one
            int redeemText = prize == Prize.Cerato ? R.string.txt_redeem_prize : prize.getRedeemPrizeStringId();
            // The string resource may carry <br/> tags that the shown text lacks, so they are
            // removed before the prefix comparison.
            assertTrue(desc, desc.startsWith(context.getString(redeemText).replace("<br/>", "")));
            redeem.findViewById(R.id.redeem_okay).performClick();
            // Each dialog is dismissed before the next tile is clicked, so every iteration
            // inspects a fresh dialog.
            assertTrue(!redeem.isShowing());
        }
    }

    @Test
    public void playerWithoutPrizesSeesTheNoPrizesView() throws Exception {
        Preferences.getInstance(context).setRegPlayerUsername("nobody");
        MyPrizeActivity mine = Robolectric.buildActivity(MyPrizeActivity.class, new Intent(context, MyPrizeActivity.class)).setup().get();
        // Waits on the empty-state view rather than on a row count, which would read zero both
        // before and after the load.
        Screens.waitUntil(() -> mine.findViewById(R.id.noMyPrizes).getVisibility() == View.VISIBLE);
        // The list's scroll container is GONE, not merely INVISIBLE, and the list holds no rows.
        assertEquals(View.GONE, mine.findViewById(R.id.my_prizes_scroll).getVisibility());
        assertEquals(0, ((ViewGroup) mine.findViewById(R.id.my_prizes)).getChildCount());
    }
}
