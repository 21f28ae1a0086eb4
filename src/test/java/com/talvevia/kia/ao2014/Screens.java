package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.facebook.Session;
import com.lannetia.android.lib.util.LazyImageLoader;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.BaseActivity;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationGroupItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared steps of the screen tests: fresh app-wide state, a player past onboarding, and the
 * drawer tapped as a user taps it.
 */
final class Screens {

    private Screens() {
    }

    /** Singletons keep the state of an earlier test in the same JVM; each test starts clean. */
    static void reset() throws Exception {
        AppSingletons.reset();
        setStatic(LazyImageLoader.class, "instance");
        setStatic(Session.class, "activeSession");
        Session.setUserDeclines(false);
        Field callbacks = Session.class.getDeclaredField("activeSessionCallbacks");
        callbacks.setAccessible(true);
        ((List<?>) callbacks.get(null)).clear();
    }

    /** Lets background tasks finish, running what they post to the main thread without moving its clock. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Taps a group of the drawer as a player past onboarding (terms accepted) does on another
     * screen, and returns the screen it starts.
     */
    static Intent fromDrawer(NavigationGroupItem group) {
        Preferences prefs = Preferences.getInstance(context());
        prefs.setLoginWithFacebookRequested(true);
        prefs.setTutorialShown(true);
        prefs.setTAndCAccepted(true);
        ActivityController<PrizeBoardActivity> host = Robolectric.buildActivity(PrizeBoardActivity.class).setup();
        tapDrawer(host.get(), group);
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        host.pause().stop().destroy();
        return started;
    }

    /** A player registered with the game server, as RegisterConfirmActivity leaves one. */
    static void register(String username, int score, String... more) {
        List<NameValuePair> params = GameServerRule.params(more);
        params.addAll(GameServerRule.params("username", username, "score", String.valueOf(score)));
        assertTrue(RestApi.doPost(Services.Api.REGISTER, params).isSuccessful());
    }

    /** Whether the app's sound effects player has played the raw sound. */
    static boolean played(int rawId) {
        Object sfxPlayer = ReflectionHelpers.getField(context(), "sfxPlayer");
        SoundPool pool = ReflectionHelpers.getField(sfxPlayer, "soundPool");
        return shadowOf(pool).wasResourcePlayed(rawId);
    }

    /** The player's total on the game server's leaderboard. */
    static int serverScore(String username) throws Exception {
        JSONArray players = RestApi.doPost(Services.Api.RANK, GameServerRule.params("page", "1", "size", "100", "username", username))
                .getJsonResponse().getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            if (players.getJSONObject(i).getString("username").equals(username)) {
                return players.getJSONObject(i).getInt("score");
            }
        }
        throw new AssertionError(username + " is not on the server's first page");
    }

    /** A picture already in LazyImageLoader's disk cache under the given name. */
    static void cachedPicture(String name) throws Exception {
        File dir = new File(context().getExternalCacheDir(), "imageCache");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** This device's player is the given registered one. */
    static void signIn(String username) {
        context().getSharedPreferences(context().getString(R.string.profile_name), 0).edit()
                .putBoolean("registered", true).putString("username", username).commit();
        Preferences.getInstance(context()).setRegPlayerUsername(username);
    }

    /** A Facebook login with the app's read permissions, done. */
    static void facebookLogin() {
        Session.openActiveSession(null, true, Arrays.asList("public_profile", "email", "user_friends"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a group of the host's drawer. */
    static void tapDrawer(BaseActivity host, NavigationGroupItem group) {
        ExpandableListView list = (ExpandableListView) host.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        int g = NavigationItems.navigationGroupItemList.indexOf(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
        list.performItemClick(null, flat, g);
    }

    /** A second of frames drawn, so scrolls and drawer slides run to their end. */
    static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(canvas);
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets background tasks (server calls, Graph posts) finish and their results reach the screen. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }
}
