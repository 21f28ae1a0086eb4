package com.lannetia.android.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Check if file exists in externalStorage
     *
     * @param folder   folder inside external storage
     * @param filename name of the file
     * @return true if the file exists
     */
    public static boolean fileExists(String folder, String filename) {
        File file = new File(Environment.getExternalStorageDirectory(), String.format("/%s/%s", folder, filename));
        return file.exists();
    }

    /**
     * Returns application data subfolder in "/data" folder. If folder doesn't
     * exists it will be created
     *
     * @param folderName Folder name to be returned
     * @param context    context to get data folder
     * @return File Data Folder
     */
    public static File getOrCreateDataFolder(Context context, String folderName) {

        String fullName = String.format("data/%s/%s/", context.getApplicationInfo().packageName, folderName);

        File folder = new File(Environment.getDataDirectory(), fullName);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folder;
    }

    /**
     * Copies a raw resource to the public movies directory and returns the path
     * to it or null if problems occour.
     *
     * @param res               Resources used to access the raw resource
     * @param rawResId          ID of the resource to be loadled
     * @param folder            unused
     * @param filename          Name of the file to be created
     * @param overwriteIfExist  delete an existing file before copying
     * @return path of the file or null
     */
    public static String copyRawToSD(Resources res, int rawResId, String folder, String filename, boolean overwriteIfExist) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            Log.i(TAG, "MEDIA_MOUNTED");

            File sdcardPath = Environment.getExternalStorageDirectory();
            if (sdcardPath != null)
                Log.i(TAG, "ExternalStoragePath: " + sdcardPath.getAbsolutePath());

        }

        File rootDirectory = Environment.getRootDirectory();

        if (rootDirectory != null)
            Log.i(TAG, "ExternalStoragePath: " + rootDirectory.getAbsolutePath());

        File fileDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        File f = new File(fileDirectory, filename);

        if (overwriteIfExist && f.exists()) {
            if (!f.delete()) {
                return null;
            }
        }

        Log.i(TAG, "fileDirectory: " + fileDirectory.getPath());
        if (!f.exists()) {
            try {

                fileDirectory.mkdirs();
                f.createNewFile();

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));

                BufferedInputStream bis = new BufferedInputStream(res.openRawResource(rawResId));

                int len = 0;
                byte[] buff = new byte[32768]; // 32KB

                while ((len = bis.read(buff)) > 0) {
                    bos.write(buff, 0, len);
                }

                bos.flush();
                bos.close();
                bis.close();

            } catch (Exception e) {
                Log.i(TAG, "Copy file error: " + e);
                e.printStackTrace();
                return null;
            }
        }

        Log.i(TAG, "File copied to SD card: " + filename);

        return f.getPath();
    }

}
