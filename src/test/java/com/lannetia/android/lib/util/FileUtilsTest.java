/*
 * Runs FileUtils under Robolectric against the app's real resources. It checks that the data
 * folder is created under the app's data directory. It also checks that copyRawToSD writes a raw
 * resource byte for byte and returns the file's path. An existing file is kept when overwrite is
 * false and replaced when it is true.
 */
package com.lannetia.android.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.talvevia.kia.ao2014.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * This reads the whole raw resource, which is the expected content for the comparisons.
     */
    private static byte[] raw(Resources res, int id) throws IOException {
        try (InputStream in = res.openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void copiesARawResourceToAFileAndKeepsAnExistingOneUnlessToldToOverwrite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();

        // Asking for the folder creates it when it does not exist yet.
        File folder = FileUtils.getOrCreateDataFolder(context, "sounds");
        assertTrue(folder.isDirectory());
        assertTrue(folder.getPath(), folder.getPath().endsWith("data/com.talvevia.kia.ao2014/sounds"));

        // The last argument is overwrite, and the returned value is the path of the written file.
        String path = FileUtils.copyRawToSD(res, R.raw.quiz, "sounds", "quiz.wav", true);
        File copy = new File(path);
        assertEquals("quiz.wav", copy.getName());
        assertArrayEquals(raw(res, R.raw.quiz), Files.readAllBytes(copy.toPath()));

        // an existing file stays without overwrite, and is replaced with it
        assertEquals(path, FileUtils.copyRawToSD(res, R.raw.swipe, "sounds", "quiz.wav", false));
        // The file still holds quiz's bytes, because the swipe copy without overwrite did not
        // touch it.
        assertArrayEquals(raw(res, R.raw.quiz), Files.readAllBytes(copy.toPath()));
        // The same target is used with overwrite, so now swipe's bytes must replace it.
        FileUtils.copyRawToSD(res, R.raw.swipe, "sounds", "quiz.wav", true);
        assertArrayEquals(raw(res, R.raw.swipe), Files.readAllBytes(copy.toPath()));
    }
}
