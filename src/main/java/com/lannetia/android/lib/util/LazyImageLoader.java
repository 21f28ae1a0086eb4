/*
 * Downloads images over HTTP, keeps them as JPEG files in an imageCache folder under the app's
 * external cache directory, and shows them in ImageViews by posting work to the given Handler.
 * loadImage records the view's latest URL in pendingUrls, then either decodes the cached file or
 * starts an ImageDownloadTask whose result is applied only if that view still wants that URL.
 * preloadImages fills the cache for a list of images and reports one overall result to a listener.
 * CACHE_FILE_PATH is static and set by the constructor, so a loader must be created before the
 * static cache helpers are used.
 */
package com.lannetia.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LazyImageLoader implements AbsListView.OnScrollListener {

    /**
     * Singleton returned by the two-argument getLoader and cleared by onDestory; the four-argument
     * getLoader never stores its loader here.
     */
    private static LazyImageLoader instance;

    private static final String TAG = LazyImageLoader.class.getSimpleName();

    private Handler handler;

    private Context context;

    private BitmapFactory.Options opts;

    /**
     * Static, so it is shared by every loader: maps each view to the URL it most recently
     * requested, letting a late download for an older URL be dropped.
     */
    private static ConcurrentHashMap<ImageView, String> pendingUrls = new ConcurrentHashMap<ImageView, String>();

    private String username = null, password = null;

    /**
     * Read by loadImage through shouldLoad; while false, loadImage does nothing at all.
     */
    private boolean load = true;

    /**
     * Ends with a slash so cache file names can be appended directly.
     */
    private static String CACHE_FILE_PATH;

    private boolean acceptAnySsl = false;

    /**
     * -1 means no scaling; loadImageFromUrl downscales only when both limits differ from -1.
     */
    private float maxWidth = -1.0f, maxHeight = -1.0f;

    private LazyImageLoader(Handler handler, Context context) {
        this.handler = handler;
        this.context = context.getApplicationContext();
        this.opts = new BitmapFactory.Options();
        CACHE_FILE_PATH = this.context.getExternalCacheDir() + "/imageCache/";
        File f = new File(CACHE_FILE_PATH);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    public LazyImageLoader setAcceptAnySsl(boolean asl) {
        this.acceptAnySsl = asl;
        return this;
    }

    public LazyImageLoader setAuth(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    /**
     * Looks only at the name in the cache folder, not at whether the file holds a valid image.
     */
    public static boolean exists(String filename) {
        return new File(CACHE_FILE_PATH + filename).exists();
    }

    /**
     * Returns null instead of a File for a name that is not cached.
     */
    public static File getImageFile(String filename) {
        File f = new File(CACHE_FILE_PATH + filename);
        if (!f.exists()) {
            f = null;
        }
        return f;
    }

    public static File getImageFile(PreloadImageInfo info) {
        return getImageFile(info.filename);
    }

    /**
     * The first call fixes the handler and context; later calls ignore their arguments and return
     * that same instance.
     */
    public static LazyImageLoader getLoader(Handler handler, Context context) {
        if (instance == null) {
            instance = new LazyImageLoader(handler, context);
        }
        return instance;
    }

    /**
     * Builds a fresh loader on every call, not the singleton; its constructor still resets the
     * static CACHE_FILE_PATH.
     */
    public static LazyImageLoader getLoader(Handler handler, Context context, float maxWidth, float maxHeight) {
        LazyImageLoader l = new LazyImageLoader(handler, context);
        l.maxWidth = maxWidth;
        l.maxHeight = maxHeight;
        return l;
    }

    public void loadImage(final ImageView imageView, final View progress, final String url) {
        loadImage(imageView, progress, url, null);
    }

    /**
     * The cache key is file_name or, when that is null or empty, the last URL segment; the view is
     * registered in pendingUrls before either load path runs.
     */
    public void loadImage(final ImageView imageView, final View progress, final String url, final String file_name) {
        Log.i(TAG, "LoadImage");
        if (shouldLoad()) {
            Log.i(TAG, "shouldLoad");

            ImageInfo info = new ImageInfo(url, file_name, imageView, progress);

            synchronized (pendingUrls) {
                pendingUrls.put(info.view, info.url);
            }
            Log.i(TAG, "" + info.filename);
            // On a cache hit no task runs, so the pending entry is removed at once instead of
            // waiting for a result check.
            if (new File(CACHE_FILE_PATH + info.filename).exists()) {
                Log.i(TAG, "Load Image From Cache");
                loadImageFromDisk(imageView, info.filename, progress);
                pendingUrls.remove(info.view);
                Log.i(TAG, "Finish Load Image From Cache");
            } else {
                try {
                    Log.i(TAG, "Start Downloading Image");
                    // The task constructor declares checked security exceptions; if one is thrown
                    // it is printed and the view keeps its current image.
                    new ImageDownloadTask(this.acceptAnySsl).execute(info);
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (UnrecoverableKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * AsyncTask takes varargs, so the list is copied to an array; if starting the task throws, the
     * listener still gets false.
     */
    public void preloadImages(List<PreloadImageInfo> urls, OnImagesPreloadedListener listener) {
        try {
            PreloadImageInfo[] urlsArray = new PreloadImageInfo[urls.size()];
            urls.toArray(urlsArray);
            new ImagePreLoader(listener, this.acceptAnySsl).execute(urlsArray);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onImagesPreLoaded(false);
            }
        }
    }

    private void loadImageFromDisk(final ImageView imageView, final String fileName, final View progress) {
        Log.i("Image loader", "Load from file " + fileName);
        // Decoding runs inside the posted runnable, so it happens on the handler's thread;
        // INVISIBLE hides the progress view but keeps its layout space.
        handler.post(new Runnable() {
            public void run() {
                imageView.setImageBitmap(BitmapFactory.decodeFile(CACHE_FILE_PATH + fileName));
                if (progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Returns the decoded, possibly scaled bitmap and also writes it to the cache as JPEG at
     * quality 75 under name; returns null if the body is not an image or an IO or protocol error
     * occurs. Credentials are registered for the request host on port 443, and only when both
     * username and password are set.
     */
    private Bitmap loadImageFromUrl(DefaultHttpClient httpClient, String url, String name) {
        HttpGet httpRequest = new HttpGet(url);
        Bitmap bitmap = null;

        if (username != null && password != null) {
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(httpRequest.getURI().getHost(), 443),
                    new UsernamePasswordCredentials(username, password));
        }

        Log.i("Image loader", "url " + url);

        try {
            HttpResponse response = httpClient.execute(httpRequest);
            HttpEntity httpEntity = response.getEntity();
            bitmap = BitmapFactory.decodeStream(httpEntity.getContent());
            // the response could not be decoded as an image
            if (bitmap == null) {
                return null;
            }
            // Worked example with limits 500x500: 2000x1000 gives scale 0.25 from width, height
            // 250 fits, result 500x250; 400x1200 gives scale 500/1200 from height, width becomes
            // about 166 after int truncation, result 166x500.
            if (maxWidth != -1.0f && maxHeight != -1.0f) {
                // scale image
                float scale = 1.0f;

                if (bitmap.getWidth() > maxWidth) {
                    scale = maxWidth / bitmap.getWidth();
                    if (bitmap.getHeight() * scale > maxHeight) {
                        scale = maxHeight / bitmap.getHeight();
                    }
                } else if (bitmap.getHeight() > maxHeight) {
                    scale = maxHeight / bitmap.getHeight();
                    if (bitmap.getWidth() * scale > maxWidth) {
                        scale = maxWidth / bitmap.getWidth();
                    }
                }

                // Images already within both limits are kept as decoded; the code never upscales.
                if (scale != 1.0f) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                }

            }
            // The file is written even if the view has since asked for another URL, so a later
            // request for this name is served from disk.
            File f = new File(CACHE_FILE_PATH + name);
            f.createNewFile();
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.close();
        } catch (ClientProtocolException e) {
            bitmap = null;
            e.printStackTrace();
        } catch (IOException e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The load flag is read and written only under the instance lock, so threads see a consistent
     * value.
     */
    private synchronized boolean shouldLoad() {
        return load;
    }

    private synchronized void stopLoad() {
        load = false;
    }

    private synchronized void startLoad() {
        load = true;
    }

    /**
     * Both scroll callbacks have empty bodies, so registering the loader as a scroll listener has
     * no effect.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Deletes each file in the cache folder and then the folder, clears all pending requests and
     * drops the singleton; the next getLoader call builds a new loader, which recreates the
     * folder.
     */
    public void onDestory() {
        File cacheDir = new File(CACHE_FILE_PATH);
        if (cacheDir.exists()) {
            File[] images = cacheDir.listFiles();
            for (File i : images) {
                i.delete();
            }
            cacheDir.delete();
        }
        pendingUrls.clear();
        instance = null;
    }

    private class ImageDownloadTask extends AsyncTask<ImageInfo, Void, ImageInfo> {

        /**
         * Each task has its own client, so concurrent downloads do not share one.
         */
        private DefaultHttpClient httpClient;

        public ImageDownloadTask(boolean asl) throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException {
            this.httpClient = new DefaultHttpClient();
        }

        @Override
        protected ImageInfo doInBackground(ImageInfo ... params) {
            params[0].image = loadImageFromUrl(this.httpClient, params[0].url, params[0].filename);
            return params[0];
        }

        @Override
        protected void onPostExecute(final ImageInfo result) {
            // remove(key, value) succeeds only if the view still maps to this URL, so a result for
            // a recycled view is discarded; on a failed download the entry is still removed and
            // the view is left unchanged.
            if (result != null && pendingUrls.remove(result.view, result.url) && result.image != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        result.view.setImageBitmap(result.image);
                        if (result.progress != null) {
                            result.progress.setVisibility(View.INVISIBLE);
                        }
                        // Clears the holder's references once its image has been shown.
                        result.destroy();
                    }
                });
            }
        }
    }

    private class ImagePreLoader extends AsyncTask<PreloadImageInfo, Void, Void> {

        private DefaultHttpClient httpClient;
        private OnImagesPreloadedListener listener;
        private boolean success = true;

        public ImagePreLoader(OnImagesPreloadedListener listener, boolean asl) throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException,
                KeyStoreException {
            this.httpClient = new DefaultHttpClient();
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(PreloadImageInfo... params) {
            // Already cached names are skipped; a failed download sets success to false, but the
            // remaining images are still tried.
            for (PreloadImageInfo info : params) {
                if (!new File(CACHE_FILE_PATH + info.filename).exists() && loadImageFromUrl(this.httpClient, info.url, info.filename) == null) {
                    success = false;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (this.listener != null) {
                // Called on the UI thread after all downloads finish, with false if any image
                // failed.
                this.listener.onImagesPreLoaded(success);
            }
        }

    }

    /**
     * Carries one request from loadImage through the download task; image is filled in by the
     * background step.
     */
    public static class ImageInfo {
        public String url, filename;
        public ImageView view;
        public Bitmap image;
        public View progress;

        public ImageInfo(String url, ImageView view, View progress) {
            this(url, null, view, progress);
        }

        public ImageInfo(String url, String file_name, ImageView view, View progress) {
            this.url = url;
            this.view = view;
            this.progress = progress;
            if (file_name == null || file_name.length() == 0) {
                // For example, a URL ending in "/img/a.png" gives the cache name "a.png".
                this.filename = url.substring(url.lastIndexOf("/") + 1);
            } else {
                this.filename = file_name;
            }

        }

        public void destroy() {
            this.view = null;
            this.url = null;
            this.filename = null;
            this.image = null;
            this.progress = null;
        }
    }

    public static class PreloadImageInfo {
        public String url, filename;

        /**
         * Uses the same naming rule as ImageInfo, so a preloaded image and a later loadImage call
         * with the same URL share one cache file.
         */
        public PreloadImageInfo(String url, String file_name) {
            this.url = url;
            if (file_name == null || file_name.length() == 0) {
                this.filename = url.substring(url.lastIndexOf("/") + 1);
            } else {
                this.filename = file_name;
            }

        }

    }

    /**
     * Receives one call per preloadImages request, true only if every uncached image downloaded
     * and decoded.
     */
    public static interface OnImagesPreloadedListener {
        public void onImagesPreLoaded(boolean success);
    }

}
