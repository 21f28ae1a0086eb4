/*
 * Checks the court panorama screen: the cube faces chosen by the local hour, the name painted on
 * the back face, the looping crowd sound, and the camera aim taken from sensors. The first test
 * reaches the court through the drawer of the terms screen, then builds the court at noon and at
 * 23:00 by moving the default time zone. The second test pauses the screen while a camera setup is
 * pending, then feeds accelerometer and magnetic readings to check that the setup waits for them.
 * Native graphics give real bitmap pixels, so faces can be compared with resources and scanned for
 * black text.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ExpandableListView;

import com.talvevia.kia.ao2014.object.NavigationItems;
import com.panoramagl.PLCamera;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.enumerations.PLCubeFaceOrientation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanoramaActivityTest {

    /**
     * Runs both before and after each test, so no singleton state leaks between tests in either
     * direction.
     */
    @Before
    @After
    public void resetSingletons() throws Exception {
        AppSingletons.reset();
    }


    /**
     * Captured when JUnit builds the test instance, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void courtFromTheDrawerShowsFacesOfTheHourNameAndCrowd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Preferences.getInstance(context).setTAndCAccepted(true);
        Preferences.getInstance(context).setRegPlayerUsername("bea");
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every media source reports a 60,000 ms length and no preparation delay, so the crowd
        // sound can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Collects each player as it is created; the last one created is taken as the crowd.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // "Put Yourself On Court" in the drawer of a screen; the court opens once the drawer has closed
        TCActivity terms = Robolectric.buildActivity(TCActivity.class).setup().get();
        // (the drawer's slide is not animated here: it opens and closes at once)
        DrawerLayout drawer = (DrawerLayout) terms.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ExpandableListView menu = (ExpandableListView) terms.findViewById(R.id.navigation_drawer);
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            // Matches the group by its item rather than by its label text.
            if (menu.getExpandableListAdapter().getGroup(g) == NavigationItems.NavigationGroupItem.OnCourt) {
                int position = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                // Here the group id, not the flat position, is the id argument.
                menu.performItemClick(null, position, menu.getExpandableListAdapter().getGroupId(g));
            }
        }
        drawer.closeDrawer(GravityCompat.START, false);
        // The court starts only after the drawer has closed, so the looper has to run on a little.
        idle(100);
        Intent court = shadowOf(terms).getNextStartedActivity();
        assertEquals(PanoramaActivity.class.getName(), court.getComponent().getClassName());

        // at noon: the day faces, the name on the back face
        TimeZone.setDefault(zoneWhereItIs(12));
        ActivityController<PanoramaActivity> controller = Robolectric.buildActivity(PanoramaActivity.class, court).setup();
        PLCubicPanorama panorama = (PLCubicPanorama) controller.get().getPanorama();
        // sameAs compares dimensions and pixels, so the front face must be the unchanged day
        // image.
        assertTrue(face(panorama, PLCubeFaceOrientation.PLCubeFaceOrientationFront).sameAs(raw(R.raw.pano_front)));
        // black letters on the back face's banner, which the image itself does not have
        assertEquals(0, blackPixelsOfBanner(raw(R.raw.pano_back)));
        // More than 20 black pixels marks drawn letters rather than stray pixels.
        assertTrue(blackPixelsOfBanner(face(panorama, PLCubeFaceOrientation.PLCubeFaceOrientationBack)) > 20);

        // the crowd loops while the court shows, and waits while it does not
        ShadowMediaPlayer shadowCrowd = players.get(players.size() - 1);
        assertTrue(shadowCrowd.isReallyPlaying());
        controller.pause();
        assertFalse(shadowCrowd.isReallyPlaying());
        controller.resume();
        assertTrue(shadowCrowd.isReallyPlaying());

        // turning the phone re-aims the court it shows instead of starting it again
        PanoramaActivity shown = controller.get();
        // Switches to landscape before the configuration change, so the screen sees a real
        // orientation change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Lets the delayed re-aim run before the instance is checked.
        idle(300);
        // The same instance means the activity handled the change itself and was not recreated.
        assertSame(shown, controller.get());

        // at 23:00 the night faces
        TimeZone.setDefault(zoneWhereItIs(23));
        // A fresh screen, because the faces are chosen when the court is built.
        panorama = (PLCubicPanorama) Robolectric.buildActivity(PanoramaActivity.class, court).setup().get().getPanorama();
        assertTrue(face(panorama, PLCubeFaceOrientation.PLCubeFaceOrientationFront).sameAs(raw(R.raw.pano_night_front)));
        assertTrue(blackPixelsOfBanner(face(panorama, PLCubeFaceOrientation.PLCubeFaceOrientationBack)) > 20);
    }

    @Test
    public void aCameraSetupPendingAtPauseWaitsForTheFirstReadingAfterResume() {
        Context context = RuntimeEnvironment.getApplication();
        Preferences.getInstance(context).setTAndCAccepted(true);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered, so the screen has accelerometer and magnetic readings to
        // aim from.
        Sensor[] both = { ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD) };
        shadowOf(sensors).addSensor(both[0]);
        shadowOf(sensors).addSensor(both[1]);
        ActivityController<PanoramaActivity> controller = Robolectric.buildActivity(PanoramaActivity.class).setup();
        PLCamera camera = controller.get().getPanorama().getCamera();

        // the phone is turned, and the court left before the camera is aimed 200 ms later
        controller.configurationChange();
        // Pauses before the delayed setup runs; idling 300 ms then shows that it did not aim the
        // camera while paused.
        controller.pause();
        idle(300);
        assertEquals(0f, camera.getPitch(), 0f);

        // back on the court, the first reading aims it: the phone tilted back 45 degrees
        controller.resume();
        // 6.94 on both y and z gives about 9.81 in total (6.94 × √2), gravity split evenly between
        // the two axes, which is a 45-degree tilt. The magnetic reading points along -z.
        float[][] values = { { 0f, 6.94f, 6.94f }, { 0f, 0f, -40f } };
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(both[i]).setValues(values[i]).build());
        }
        idle(300);
        // Must be within half a degree of -45.
        assertEquals(-45f, camera.getPitch(), 0.5f);
    }

    private static Bitmap face(PLCubicPanorama panorama, PLCubeFaceOrientation face) {
        return panorama.getImage(face).getBitmap();
    }

    /**
     * Decodes a raw resource into a bitmap for comparison with a face.
     */
    private static Bitmap raw(int id) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
    }

    /** The text's place: centred on x 638, y 457, at most 124 px wide. */
    private static int blackPixelsOfBanner(Bitmap face) {
        int black = 0;
        // x 576 to 699 is 124 columns centred near 638, and y 440 to 474 is 35 rows around 457, so
        // the count is at most 4,340.
        for (int x = 576; x < 700; x++) {
            for (int y = 440; y < 475; y++) {
                black += face.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        return black;
    }

    /** A fixed-offset zone in which the hour now is the given one. */
    private static TimeZone zoneWhereItIs(int hour) {
        // The current UTC hour, 0 to 23, taken from seconds since the epoch.
        long utcHour = java.time.Instant.now().getEpochSecond() / 3600 % 24;
        // The offset that turns the UTC hour into the wanted hour. Adding 36 keeps the sum
        // non-negative, and subtracting 12 maps it into -12 to 11. For example, hour 12 at UTC 20
        // gives (12 - 20 + 36) % 24 = 4, and 4 - 12 = -8.
        int offset = (int) ((hour - utcHour + 36) % 24) - 12;
        // %+03d gives a sign and two digits, so -8 becomes "GMT-08:00".
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
