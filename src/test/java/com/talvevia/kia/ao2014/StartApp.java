package com.talvevia.kia.ao2014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.stub.GameServer;

import cloudapi.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in game server and cloud
 * API on 127.0.0.1, the manifest's launcher intent under the app's own Application, then the
 * splash and the first gate. What each screen shows is written as a PNG under target/start-app.
 * Not part of the normal test run: mvn -B -q test -Dtest=StartApp (README, "Starting the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static GameServer game;
    private static CloudServer cloud;

    // before the Application is created, so it starts against the stand-ins
    @BeforeClass
    public static void startServers() throws Exception {
        game = new GameServer(0, GameServer.DATA_FILE);
        game.start();
        System.setProperty(Services.SERVER_PROPERTY, game.getBaseUrl());
        cloud = new CloudServer();
        System.setProperty("valtenor.api.url", cloud.start());
    }

    @AfterClass
    public static void stopServers() {
        game.stop();
        cloud.stop();
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = open(launch);
        shoot(launcher, "1-launcher");

        // the splash, started for a result; it returns it when its time is up
        ShadowActivity.IntentForResult splashGate = shadowOf(launcher).getNextStartedActivityForResult();
        Activity splash = open(splashGate.intent);
        shoot(splash, "2-splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(launcher).receiveResult(splashGate.intent,
                shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());

        // the next gate
        Activity gate = open(shadowOf(launcher).getNextStartedActivityForResult().intent);
        shoot(gate, "3-" + gate.getClass().getSimpleName());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void shoot(Activity activity, String name) throws Exception {
        // lets the background requests (the launcher's banner) answer first
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-app/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
