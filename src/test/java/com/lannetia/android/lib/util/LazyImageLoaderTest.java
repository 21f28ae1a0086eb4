/*
 * Tests LazyImageLoader against the game server from GameServerRule, driving the main looper by
 * hand. The tests cover three cases: a recycled view ends with its latest picture, the loader
 * keeps only weak hold of views, and preloading reports a failed connection.
 */
package com.lannetia.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.talvevia.kia.ao2014.GameServerRule;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LazyImageLoaderTest {

    /**
     * This rule runs the game server whose base URL the image paths are added to.
     */
    @Rule
    public GameServerRule game = new GameServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Downloaded pictures are scaled to 4x4 at most; ones in the disk cache are not. */
    private final LazyImageLoader loader = LazyImageLoader.getLoader(new Handler(Looper.getMainLooper()), context, 4, 4);

    private String url(String path) {
        return game.server.getBaseUrl() + path;
    }

    /**
     * The loop polls up to 200 times, 25 ms apart, for about 5 s in all. Each round idles the main
     * looper so posted view updates run, and the check after the loop fails the test on timeout.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The file "imageCache/latest" in the external cache matches the key "latest" of the third
     * load. The recycled view should therefore show that unscaled disk-cached picture, not the
     * avatar it asked for first.
     */
    @Test
    public void aViewShowsItsLatestPictureAndNotAnEarlierDownloadAnotherViewStillWants() throws Exception {
        File cached = new File(context.getExternalCacheDir(), "imageCache/latest");
        // The stub avatar image stands in for the cached entry.
        Files.copy(Paths.get("stubs/com/talvevia/kia/ao2014/stub/avatar.png"), cached.toPath());
        ImageView recycled = new ImageView(context);
        final ImageView other = new ImageView(context);

        // Both views ask for the same avatar URL under different keys, so its download is still
        // wanted by other after recycled moves on.
        loader.loadImage(recycled, null, url("/league/avatar.png"), "first");
        loader.loadImage(other, null, url("/league/avatar.png"), "second");
        // The same view is reused for another URL before the first download has finished.
        loader.loadImage(recycled, null, url("/league/latest.png"), "latest");
        // Waiting until other has its picture means the avatar download has completed and been
        // delivered.
        waitUntil(() -> other.getDrawable() != null);

        // A downloaded picture would be at most 4 pixels wide, so a width of 64 shows that the
        // view got the unscaled cached file.
        assertEquals(64, ((BitmapDrawable) recycled.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aLoadedViewIsNotKeptByTheLoader() throws Exception {
        ImageView view = new ImageView(context);
        // After view is nulled, only this weak reference is left in the test.
        final WeakReference<ImageView> ref = new WeakReference<ImageView>(view);
        loader.loadImage(view, null, url("/league/avatar.png"), "avatar");
        view = null;
        waitUntil(() -> ref.get().getDrawable() != null);

        // The test asks for collection up to 10 times, 20 ms apart, because System.gc is only a
        // request.
        for (int i = 0; i < 10 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        // The view is collected, so the loader held no strong reference to it once it had loaded.
        assertNull(ref.get());
    }

    @Test
    public void aFailedPreloadIsReported() throws Exception {
        // Binding to port 0 takes a free loopback port.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        closed.close(); // nothing listens on its port
        // This one-element array lets the lambda record the result, and it stays null until the
        // callback runs.
        final Boolean[] reported = new Boolean[1];
        // A single image is preloaded from the closed port, and the callback receives whether it
        // succeeded.
        loader.preloadImages(Arrays.asList(new LazyImageLoader.PreloadImageInfo("http://127.0.0.1:" + closed.getLocalPort() + "/a.png", null)),
                success -> reported[0] = success);
        waitUntil(() -> reported[0] != null);

        // A refused connection must be reported as false.
        assertEquals(false, reported[0]);
    }
}
