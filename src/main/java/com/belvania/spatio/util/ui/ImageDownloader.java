/*
 * Loads pictures into ImageViews through three tiers: an in-memory LRU cache keyed by width plus
 * URL, picture files that ImageUtils finds in a folder, and network downloads. getPicture serves a
 * cache hit at once. On a miss, forceDownload puts a placeholder drawable on the view and starts a
 * BitmapDownloaderTask. The placeholder holds a weak link back to its task.
 * cancelPotentialDownload uses that link to cancel a stale download when the view is reused for
 * another URL, and onPostExecute uses it to show a result only on the view that still belongs to
 * that task. A static pause flag holds every background task between its stages.
 */
package com.belvania.spatio.util.ui;

import static com.belvania.spatio.util.Utils.AVATAR_LARGE;
import static com.belvania.spatio.util.Utils.AVATAR_SMALL;
import static com.belvania.spatio.util.Utils.IMAGE_MATCH_PARENT;
import static com.belvania.spatio.util.Utils.IMAGE_ORIGINAL;
import static com.belvania.spatio.util.Utils.IMAGE_WRAP_CONTENT;
import static com.belvania.spatio.util.Utils.PHOTO_LARGE;
import static com.belvania.spatio.util.Utils.PHOTO_SMALL;
import static com.belvania.spatio.util.Utils.PREVIEW_ARTICLE;
import static com.belvania.spatio.util.Utils.PREVIEW_LARGE;
import static com.belvania.spatio.util.Utils.PREVIEW_SMALL_H;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.MyApp;
import com.belvania.spatio.R;
import com.belvania.spatio.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Singleton loader whose memory cache, pause flag and preview width are static, so every instance
 * and every task shares them.
 */
public class ImageDownloader {
    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    public static final int TYPE_LOCAL = -100;
    /**
     * Together with TYPE_LOCAL, these negative serviceType values pick a naming and download
     * branch in doInBackground; a serviceType of 0 picks the avatar branch, and any other value
     * makes the task return null.
     */
    public static final int TYPE_FACEBOOK_PREVIEW = -101;
    public static final int TYPE_FACEBOOK_COVER = -102;
    public static final int TYPE_MAP = -104;
    public static final int TYPE_FACEBOOK_ARTICLE_PREVIEW = -103;
    public static final int TYPE_FACEBOOK_ALBUM_PHOTO = -105;

    private static final String TAG = "IMAGE.DOWNLOADER";

    ///////////////////////////////////////////////////////////////////////////
    // Singleton
    ///////////////////////////////////////////////////////////////////////////
    private static ImageDownloader mInstance;

    ///////////////////////////////////////////////////////////////////////////
    // Public Static Methods
    ///////////////////////////////////////////////////////////////////////////
    public static ImageDownloader getInstance() {
        // The constructor stores itself in mInstance, so the first call creates the instance and
        // later calls return that same one.
        if (mInstance == null) {
            return new ImageDownloader();
        } else {
            return mInstance;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Static Variables
    ///////////////////////////////////////////////////////////////////////////
    private static LruCache<String, BitmapDrawable> mMemoryCache;

    /**
     * Volatile so that background tasks polling in doInBackground see a change made by setPaused
     * on another thread.
     */
    private static volatile boolean mPaused;

    /**
     * Width in dp that replaces the requested width for PREVIEW_SMALL_H requests, so those
     * requests share one cache key.
     */
    private static int previewSmallWidth;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////
    private ImageDownloader() {
        // Assigned before anything else so that getInstance returns this object from now on.
        mInstance = this;

        mPaused = false;

        // getDimension returns pixels, and dividing by density turns them back into dp; for
        // example, 240 px at density 2.0 gives 120.
        final Resources res = MyApp.getContext().getResources();

        final float rawPreviewSmallWidth = res.getDimension(R.dimen.preview_small_width);
        previewSmallWidth = (int) (rawPreviewSmallWidth / res.getDisplayMetrics().density);

        Utils.printLogInfo(TAG, "preview small width: ", previewSmallWidth);

        // memory cache
        if (mMemoryCache == null) {
            // Get memory class of this device, exceeding this amount will throw an
            // OutOfMemory exception.
            final ActivityManager activityManager = (ActivityManager) MyApp.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryClass gives the app's heap limit in megabytes, and shifting right by 2
            // takes a quarter of it; for example, 64 gives 16.
            final int memCacheSize = activityManager.getMemoryClass() >> 2; // 1/4 of available

            Utils.printLogInfo(TAG, "cache size mb: ", memCacheSize);

            // Shifting left by 10 twice turns megabytes into bytes, which matches the unit that
            // sizeOf returns; for example, 16 becomes 16,777,216.
            mMemoryCache = new LruCache<String, BitmapDrawable>(memCacheSize << 10 << 10) {
                // Weighs each entry by its pixel bytes, for example 800 row bytes times 100 rows
                // gives 80,000; getByteCount only exists from HONEYCOMB_MR1 on, so older versions
                // multiply row bytes by height.
                @Override
                protected int sizeOf(String key, BitmapDrawable drawable) {
                    // The cache size will be measured in bytes rather than number
                    // of items.
                    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? drawable.getBitmap().getRowBytes() * drawable.getBitmap().getHeight() :
                            drawable.getBitmap().getByteCount();
                }
            };
        } else {
            // The cache is static and outlives any instance, so a new instance empties it rather
            // than replacing it.
            mMemoryCache.evictAll();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////
    public void setPaused(boolean paused) {
        // While this is true, every running download task stays in its sleep loops between stages;
        // setting it false lets them go on.
        mPaused = paused;
    }

    /**
     * Serves a cached drawable directly; otherwise it hands every argument to forceDownload. The
     * listener is called right away on a cache hit, and otherwise by the download path.
     */
    public void getPicture(ImageView imgView, String url, int imgWidth, int imgHeight, float imgDensity, String folder, int defResId, int serviceType, boolean cacheOriginal,
                           OnImageDownloadListener downloadListener) {
        BitmapDrawable d = null;

        if (mMemoryCache != null && !TextUtils.isEmpty(url)) {
            // Small previews are keyed by the fixed previewSmallWidth, and the changed width also
            // goes on to forceDownload.
            if (imgHeight == PREVIEW_SMALL_H) {
                imgWidth = previewSmallWidth;
            }

            d = mMemoryCache.get(imgWidth + url);
        }

        Utils.printLogInfo(TAG, "pic url: ", url);

        if (d == null) {
            forceDownload(imgView, url, imgWidth, imgHeight, imgDensity, defResId, folder, serviceType, cacheOriginal, downloadListener);
        } else {
            try {
                // views tagged fitCenter
                final Object iTag = imgView.getTag();

                // A view whose tag reads "fitCenter" is switched to FIT_CENTER and may have its
                // height shrunk to fit the picture; onPostExecute repeats the same steps for
                // downloaded pictures.
                if (iTag != null && "fitCenter".equals(String.valueOf(iTag))) {
                    imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imgView.setBackgroundResource(0);

                    // getScaledHeight converts the bitmap height from the bitmap's density to the
                    // display's density.
                    int h = d.getBitmap().getScaledHeight(imgView.getResources().getDisplayMetrics());

                    if (h > 0) {
                        ViewGroup.LayoutParams lp = imgView.getLayoutParams();

                        // Only shrinks. With a layout height of 400 and h of 150, h is doubled to
                        // 300 because it is under half; with h of 250 the height becomes 250. A
                        // negative layout height, such as MATCH_PARENT, is never changed.
                        if (h < lp.height) {
                            if (h < (lp.height / 2)) h *= 2;

                            lp.height = h;

                            imgView.setLayoutParams(lp);
                        }
                    }
                }

                imgView.setImageDrawable(d);
            } catch (Throwable t) {
                Utils.printLogInfo(TAG, "What a Terrible Failure! Cannot execute the AsyncTask...");
                Utils.printStackTrace(t);
            }

            // Called even if showing the drawable threw, since the catch above does not return.
            onDownloadFinished(downloadListener);
        }
    }

    /**
     * Same as the full getPicture with no listener.
     */
    public void getPicture(ImageView imgView, String url, int imgWidth, int imgHeight, float imgDensity, String folder, int defResId, int serviceType, boolean cacheOriginal) {
        this.getPicture(imgView, url, imgWidth, imgHeight, imgDensity, folder, defResId, serviceType, cacheOriginal, null);
    }

    /**
     * Null-safe hook used by both the cache path and the download path.
     */
    public static void onDownloadFinished(OnImageDownloadListener downloadListener) {
        if (downloadListener != null) {
            downloadListener.onFinished();
        }
    }

    /**
     * Empties the shared memory cache only; picture files on disk are not touched.
     */
    public static void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////
    private void forceDownload(ImageView imgView, String url, int imgWidth, int imgHeight, float imgDensity, int defResId, String folder, int serviceType, boolean allSizes, OnImageDownloadListener downloadListener) {
        // A null URL cannot be downloaded. A negative defResId means there is no default picture,
        // so the view is cleared; otherwise the default resource is shown.
        if (url == null) {
            if (defResId < 0) {
                imgView.setImageDrawable(null);
            } else {
                imgView.setImageResource(defResId);

                onDownloadFinished(downloadListener);
            }
        } else {
            // True when no task, or a task for another URL, owns the view; a task already loading
            // this same URL is left running.
            if (cancelPotentialDownload(url, imgView)) {
                final BitmapDownloaderTask task = new BitmapDownloaderTask(imgView, downloadListener);

                DownloadingBitmapDrawable downloadedDrawable = null;

                try {
                    // The placeholder shows the default resource (or nothing) while the task runs;
                    // being the view's drawable is what ties the view to this task.
                    downloadedDrawable = new DownloadingBitmapDrawable(task, imgView.getContext().getResources(), defResId);
                } catch (Throwable t) {
                    Utils.printLogInfo(TAG, t.getMessage());
                }

                // If building the placeholder failed, the view gets no link to the task, so
                // onPostExecute's identity check will not match and the result will not be shown.
                if (downloadedDrawable == null) {
                    if (defResId < 0) {
                        imgView.setImageDrawable(null);
                    } else {
                        try {
                            imgView.setImageResource(defResId);
                        } catch (Throwable t) {
                            Utils.printLogInfo(TAG, "What a Terrible Failure! Cannot execute the AsyncTask...");
                            Utils.printStackTrace(t);
                        }
                    }
                } else {
                    try {
                        imgView.setImageDrawable(downloadedDrawable);
                    } catch (Throwable t) {
                        Utils.printLogInfo(TAG, "What a Terrible Failure! Cannot execute the AsyncTask...");
                        Utils.printStackTrace(t);
                    }
                }

                try {
                    // Turns the view's measured pixel width into dp; for example, 720 px at
                    // density 2.0 gives 360. A view that has not been laid out yet reports 0.
                    if (imgWidth == IMAGE_MATCH_PARENT) {
                        imgWidth = (int) (imgView.getWidth() / imgDensity);
                    }

                    // All values are passed as strings in a fixed order that doInBackground reads
                    // as params[0] to params[6]. From Honeycomb on, plain execute runs tasks one
                    // at a time, so the thread pool executor is named to download in parallel.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        task.execute(url, String.valueOf(imgWidth), String.valueOf(imgHeight), String.valueOf(imgDensity), folder, String.valueOf(serviceType), String.valueOf(allSizes));
                    } else {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, String.valueOf(imgWidth), String.valueOf(imgHeight), String.valueOf(imgDensity), folder, String.valueOf(serviceType), String.valueOf(allSizes));
                    }
                } catch (Throwable t) {
                    Utils.printLogInfo(TAG, "What a Terrible Failure! Cannot execute the AsyncTask...");
                    Utils.printStackTrace(t);
                }
            }
            // Otherwise the view keeps the running task's placeholder, which links it to that
            // task, and the task shows the picture and calls its own listener when it ends.
        }
    }

    /**
     * Returns whether a new download should start for this view. It cancels the view's current
     * task unless that task is already fetching the same URL. keyUrl is only set once
     * doInBackground runs, so a task still waiting to start has a null keyUrl and is cancelled
     * even for the same URL.
     */
    public static boolean cancelPotentialDownload(String url, ImageView imgView) {
        final BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imgView);

        if (bitmapDownloaderTask != null) {
            final String bitmapUrl = bitmapDownloaderTask.keyUrl;

            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }

        return true;
    }

    /**
     * Follows the view's drawable back to its task; returns null for a null view, a drawable of
     * another kind, or a task that has been garbage collected.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imgView) {
        if (imgView != null) {
            final Drawable drawable = imgView.getDrawable();

            if (drawable instanceof DownloadingBitmapDrawable) {
                final DownloadingBitmapDrawable downloadedDrawable = (DownloadingBitmapDrawable) drawable;

                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }

        return null;
    }

    /**
     * Lightweight drawable that draws its bitmap at its own pixel size, centered in the bounds,
     * with no scaling; alpha, color filter, dither and filtering are ignored.
     */
    private static class FastBitmapDrawable extends Drawable {
        ///////////////////////////////////////////////////////////////////////////
        // Private variables
        ///////////////////////////////////////////////////////////////////////////
        private final Bitmap mBitmap;

        private final int mWidth;
        private final int mHeight;

        private int mDrawLeft;
        private int mDrawTop;

        ///////////////////////////////////////////////////////////////////////////
        // Constructors
        ///////////////////////////////////////////////////////////////////////////
        private FastBitmapDrawable(Bitmap bitmap) {
            mBitmap = bitmap;

            // A null bitmap, which happens when there is no default resource, gives a drawable of
            // size 0 that draws nothing.
            if (bitmap != null) {
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();

                // setBounds is final here, so this call runs the centering code below, after
                // mWidth and mHeight are set, and gives offsets of 0.
                setBounds(0, 0, mWidth, mHeight);
            } else {
                Utils.printLogInfo("FAST.BMP.DRAWABLE", "Bitmap is null !!!");

                mWidth = mHeight = 0;
            }

        }

        ///////////////////////////////////////////////////////////////////////////
        // Public Methods
        ///////////////////////////////////////////////////////////////////////////
        @Override
        public void draw(Canvas canvas) {
            // Drawn with no Paint at the stored offsets.
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, mDrawLeft, mDrawTop, null);
            } else {
                Utils.printLogInfo("FAST.BMP.DRAWABLE", "Bitmap is null !!!");
            }
        }

        /**
         * Always reports OPAQUE, whatever the bitmap holds.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
            // No effect
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // No effect
        }

        @Override
        public void setDither(boolean dither) {
            // No effect
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            // No effect
        }

        @Override
        public int getIntrinsicWidth() {
            return mWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mHeight;
        }

        @Override
        public int getMinimumWidth() {
            return mWidth;
        }

        @Override
        public int getMinimumHeight() {
            return mHeight;
        }

        /**
         * Only the draw offsets are stored. For example, bounds of 0, 0, 300, 200 with a 100 by 50
         * bitmap give a left of (200 >> 1) + 0 = 100 and a top of (150 >> 1) + 0 = 75.
         */
        @Override
        public final void setBounds(int left, int top, int right, int bottom) {
            // centers the bitmap inside the given bounds
            mDrawLeft = (((right - left) - mWidth) >> 1) + left;
            mDrawTop = (((bottom - top) - mHeight) >> 1) + top;
        }
    }

    /**
     * Placeholder shown while a download runs; it carries the link back to its task for
     * cancelPotentialDownload and onPostExecute.
     */
    private static class DownloadingBitmapDrawable extends FastBitmapDrawable {
        ///////////////////////////////////////////////////////////////////////////
        // Private variables
        ///////////////////////////////////////////////////////////////////////////
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        ///////////////////////////////////////////////////////////////////////////
        // Constructors
        ///////////////////////////////////////////////////////////////////////////
        private DownloadingBitmapDrawable(BitmapDownloaderTask bitmapDownloaderTask, Resources res, int resId) {
            // The default resource is decoded here on the calling thread; a negative resId gives a
            // null bitmap.
            super((resId < 0) ? null : BitmapFactory.decodeResource(res, resId));

            // Weak, so the view's placeholder does not keep a finished or cancelled task alive;
            // the task in turn holds the view weakly.
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Background download. It builds a file name from the URL and size, loads the cached file if
     * there is one, and otherwise fetches, resizes and saves the picture, returning the drawable
     * to show or null.
     */
    private static class BitmapDownloaderTask extends AsyncTask<String, BitmapDrawable, BitmapDrawable> {
        ///////////////////////////////////////////////////////////////////////////
        // Private variables
        ///////////////////////////////////////////////////////////////////////////
        private String keyUrl;
        /**
         * Memory-cache key built in doInBackground the same way as in getPicture; onPostExecute
         * uses it to store the result.
         */
        private String key;

        /**
         * Weak, so a pending download does not keep a discarded view alive; a collected view makes
         * onPostExecute do nothing.
         */
        private final WeakReference<ImageView> imageViewReference;

        // Held strongly: callers pass listeners that nothing else keeps until the task ends.
        private final OnImageDownloadListener downloadListener;

        ///////////////////////////////////////////////////////////////////////////
        // Constructors
        ///////////////////////////////////////////////////////////////////////////
        private BitmapDownloaderTask(ImageView imgView, OnImageDownloadListener downloadListener) {
            imageViewReference = new WeakReference<ImageView>(imgView);

            this.downloadListener = downloadListener;
        }

        ///////////////////////////////////////////////////////////////////////////
        // Protected Methods
        ///////////////////////////////////////////////////////////////////////////
        /**
         * Actual download method.
         */
        @Override
        protected BitmapDrawable doInBackground(String... params) {
            // Waits in 100 ms steps while loading is paused; an interrupt from cancel(true) ends
            // only the current sleep, and the loop keeps waiting while the pause lasts.
            while (mPaused) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            // The parameter order matches the strings that forceDownload passes to execute.
            final String url = params[0];

            final int imgWidth = Integer.parseInt(params[1]);
            final int imgHeight = Integer.parseInt(params[2]);
            final float imgDensity = Float.parseFloat(params[3]);
            final String folder = params[4];
            final int serviceType = Integer.parseInt(params[5]);
            final boolean cacheOriginal = Boolean.parseBoolean(params[6]);

            BitmapDrawable d;

            // keyUrl becomes visible here for cancelPotentialDownload to compare with new
            // requests.
            key = imgWidth + url;
            keyUrl = url;

            final StringBuilder sbName = new StringBuilder(url);

            String fileName, tag = null;

            try {
                switch (serviceType) {
                    case TYPE_FACEBOOK_ALBUM_PHOTO:
                    case TYPE_FACEBOOK_PREVIEW:
                    case TYPE_FACEBOOK_ARTICLE_PREVIEW:
                        sbName.setCharAt(sbName.lastIndexOf("/"), '_');
                        sbName.setCharAt(sbName.lastIndexOf("."), '_');

                        sbName.delete(0, sbName.lastIndexOf("/") + 1);

                        // size prefix
                        switch (imgHeight) {
                            case IMAGE_ORIGINAL:
                                tag = "original_";
                                break;

                            case PHOTO_SMALL:
                            case PREVIEW_SMALL_H:
                                tag = "small_";
                                break;

                            case PHOTO_LARGE:
                            case PREVIEW_LARGE:
                                tag = "large_";
                                break;

                            case PREVIEW_ARTICLE:
                                tag = "article_";
                                break;
                        }

                        // Adds the size prefix, giving for example "small_b_pic_jpg", so each size
                        // of the same picture has its own file.
                        sbName.insert(0, tag);
                        break;

                    // Covers use the same naming but only know the original and wrap-content
                    // prefixes.
                    case TYPE_FACEBOOK_COVER:
                        sbName.setCharAt(sbName.lastIndexOf("/"), '_');
                        sbName.setCharAt(sbName.lastIndexOf("."), '_');

                        sbName.delete(0, sbName.lastIndexOf("/") + 1);

                        // size prefix
                        switch (imgHeight) {
                            case IMAGE_ORIGINAL:
                                tag = "original_";
                                break;

                            case IMAGE_WRAP_CONTENT:
                                tag = "cover_";
                                break;
                        }

                        sbName.insert(0, tag);
                        break;

                    // Maps get the flat name with no size prefix.
                    case TYPE_MAP:
                        sbName.setCharAt(sbName.lastIndexOf("/"), '_');
                        sbName.setCharAt(sbName.lastIndexOf("."), '_');

                        sbName.delete(0, sbName.lastIndexOf("/") + 1);
                        break;

                    // Local pictures need no download: the file named by url in folder is decoded,
                    // center-cropped to the requested size and returned at once. A missing file
                    // gives null.
                    case TYPE_LOCAL:
                        final Uri dUri = ImageUtils.getPictureUri(folder, url);

                        if (dUri == null) {
                            return null;
                        }

                        final BitmapDrawable d1 = new BitmapDrawable(MyApp.getContext().getResources(), BitmapFactory.decodeFile(dUri.getEncodedPath()));

                        d = ImageUtils.resizePicture(d1, imgWidth, imgHeight, imgDensity, folder, null, null, ImageUtils.TYPE_CENTER_CROP);

                        // Before Honeycomb, bitmap pixels live outside the Java heap, so the
                        // full-size source is recycled at once after resizing.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            d1.getBitmap().recycle();
                        }

                        return d;

                    // A serviceType of 0 is the avatar branch, which picks its prefix by width
                    // instead of height.
                    case 0:
                        sbName.setCharAt(sbName.lastIndexOf("/"), '_');
                        sbName.setCharAt(sbName.lastIndexOf("."), '_');

                        sbName.delete(0, sbName.lastIndexOf("/") + 1);

                        // size prefix
                        switch (imgWidth) {
                            case IMAGE_ORIGINAL:
                                tag = "original_";
                                break;

                            case AVATAR_SMALL:
                                tag = "small_";
                                break;

                            case AVATAR_LARGE:
                                tag = "large_";
                                break;
                        }

                        sbName.insert(0, tag);
                        break;
                }

                // fileName keeps the prefixed name, while sbName is changed further below to build
                // the names of sibling files.
                fileName = sbName.toString();

                while (mPaused) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                }

                // A non-null Uri is decoded as the finished picture; otherwise the branches below
                // build it.
                final Uri dUri = ImageUtils.getPictureUri(folder, fileName);

                if (dUri != null) {
                    d = new BitmapDrawable(MyApp.getContext().getResources(), BitmapFactory.decodeFile(dUri.getEncodedPath()));
                } else {
                    switch (serviceType) {
                        case TYPE_FACEBOOK_ALBUM_PHOTO:
                        case TYPE_FACEBOOK_PREVIEW:
                        case TYPE_FACEBOOK_COVER:
                            // Chooses how the picture is fitted to the requested height; sizes not
                            // listed keep their original size.
                            int resizeType = ImageUtils.TYPE_ORIGINAL;

                            switch (imgHeight) {
                                case IMAGE_WRAP_CONTENT:
                                case PREVIEW_SMALL_H:
                                case PHOTO_SMALL:
                                case PHOTO_LARGE:
                                    resizeType = ImageUtils.TYPE_CENTER_CROP;
                                    break;

                                case PREVIEW_LARGE:
                                    resizeType = ImageUtils.TYPE_FIT_CENTER;
                                    break;
                            }

                            // Swaps the size prefix for "original_", so "small_b_pic_jpg" becomes
                            // "original_b_pic_jpg"; this changes sbName itself.
                            String opName = sbName.replace(0, tag.length(), "original_").toString();

                            // If a saved original exists, it is resized into this size. The break
                            // leaves the serviceType switch, so no download happens.
                            if (imgHeight != IMAGE_ORIGINAL) {
                                final Uri opUri = ImageUtils.getPictureUri(folder, opName);

                                if (opUri != null) {
                                    final BitmapDrawable pd = new BitmapDrawable(MyApp.getContext().getResources(), BitmapFactory.decodeFile(opUri.getEncodedPath()));

                                    while (mPaused) {
                                        try {
                                            Thread.sleep(250);
                                        } catch (InterruptedException e) {
                                        }
                                    }

                                    Utils.printLogInfo(TAG, "cached original preview resize: ", imgHeight, " ", fileName);

                                    d = ImageUtils.resizePicture(pd, imgWidth, imgHeight, imgDensity, folder, fileName, null, resizeType);

                                    break;
                                }
                            }

                            // The size asked for from the network: one larger size serves both the
                            // small and large variants, and other heights get the screen size in
                            // pixels.
                            int reqWidth, reqHeight;

                            switch (imgHeight) {
                                case PHOTO_SMALL:
                                case PHOTO_LARGE:
                                    reqWidth = (int) (PHOTO_LARGE * imgDensity + 0.5f);
                                    reqHeight = (int) (PHOTO_LARGE * imgDensity + 0.5f);
                                    break;

                                case PREVIEW_SMALL_H:
                                case PREVIEW_LARGE:
                                    reqWidth = (int) (PREVIEW_LARGE * imgDensity + 0.5f);
                                    reqHeight = (int) (PREVIEW_LARGE * imgDensity + 0.5f);
                                    break;

                                default:
                                    final DisplayMetrics dm = MyApp.getContext().getResources().getDisplayMetrics();

                                    reqWidth = (int) (dm.widthPixels + 0.5f);
                                    reqHeight = (int) (dm.heightPixels + 0.5f);
                                    break;
                            }

                            // ImageUtils.getPicture fetches the URL at the size it is given; the
                            // network result feeds both the saved copy and the resized one.
                            final BitmapDrawable pd = ImageUtils.getPicture(url, reqWidth, reqHeight);

                            while (mPaused) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                }
                            }

                            // An original-size request is saved under its own name and returned
                            // without resizing or going into the shared-size path.
                            if (imgHeight == IMAGE_ORIGINAL) {
                                ImageUtils.savePicture(folder, fileName, pd, false);

                                return pd;
                            } else if (cacheOriginal) {
                                if (imgHeight != IMAGE_WRAP_CONTENT) {
                                    // Renames "original_b_pic_jpg" to "large_b_pic_jpg".
                                    // Wrap-content covers keep the "original_" name, so that
                                    // source is saved under the name checked above.
                                    opName = sbName.replace(0, "original_".length(), "large_").toString();
                                }

                                ImageUtils.savePicture(folder, opName, pd, false);
                            }

                            // The resized result is saved in folder under fileName, so the next
                            // request finds it through getPictureUri.
                            d = ImageUtils.resizePicture(pd, imgWidth, imgHeight, imgDensity, folder, fileName, null, resizeType);
                            break;

                        case TYPE_MAP:
                            EasyTracker.getInstance().setContext(MyApp.getContext());
                            // Each map download is counted as an analytics event before the fetch.
                            EasyTracker.getTracker().sendEvent("NET", "DOWNLOAD.MAP", "GOOGLE.STATIC_MAPS", 1L);

                            final BitmapDrawable md = ImageUtils.getPicture(url);

                            while (mPaused) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {

                                }
                            }

                            // The map image is center-cropped to the requested size and saved
                            // under its flat name.
                            d = ImageUtils.resizePicture(md, imgWidth, imgHeight, imgDensity, folder, fileName, null, ImageUtils.TYPE_CENTER_CROP);
                            break;

                        case TYPE_FACEBOOK_ARTICLE_PREVIEW:
                            // Article previews are fetched at the requested size, fitted inside it
                            // without cropping, and have no original-file lookup.
                            final BitmapDrawable apd = ImageUtils.getPicture(url, imgWidth, imgHeight);

                            while (mPaused) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                }
                            }

                            final BitmapDrawable apb = ImageUtils.resizePicture(apd, imgWidth, imgHeight, imgDensity, folder, fileName, null, ImageUtils.TYPE_FIT_CENTER);

                            // Before Honeycomb, the fetched source is recycled once the resized
                            // copy exists.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                apd.getBitmap().recycle();
                            }

                            return apb;

                        // As with the photo branch, a saved original of this avatar is reused when
                        // there is one, and the break skips the network.
                        case 0:
                            // Avatar
                            String oName = sbName.replace(0, tag.length(), "original_").toString();

                            if (imgWidth != IMAGE_ORIGINAL) {
                                final Uri oUri = ImageUtils.getPictureUri(folder, oName);

                                if (oUri != null) {
                                    final BitmapDrawable d1 = new BitmapDrawable(MyApp.getContext().getResources(), BitmapFactory.decodeFile(oUri.getEncodedPath()));

                                    while (mPaused) {
                                        try {
                                            Thread.sleep(250);
                                        } catch (InterruptedException e) {
                                        }
                                    }

                                    Utils.printLogInfo(TAG, "cached original avatar resize: ", imgWidth, " ", fileName);

                                    d = ImageUtils.resizePicture(d1, imgWidth, imgHeight, imgDensity, folder, fileName, null, ImageUtils.TYPE_CENTER_CROP);

                                    break;
                                }
                            }

                            // Sets an initial capacity of 128 characters, which the builder grows
                            // past if needed.
                            final StringBuilder sbUrl = new StringBuilder(8 << 4);
                            sbUrl.append(url);

                            // Asks the server for a screen-sized picture for originals and a
                            // large-avatar-sized one otherwise; adding 0.5 before the cast rounds
                            // to the nearest pixel, so 74.6 becomes 75.
                            if (imgWidth == IMAGE_ORIGINAL) {
                                final DisplayMetrics metrics = MyApp.getContext().getResources().getDisplayMetrics();

                                sbUrl.append("?width=");
                                sbUrl.append((int) (metrics.widthPixels + 0.5f));
                                sbUrl.append("&height=");
                                sbUrl.append((int) (metrics.heightPixels + 0.5f));
                            } else {
                                sbUrl.append("?width=");
                                sbUrl.append((int) (AVATAR_LARGE * imgDensity + 0.5f));
                                sbUrl.append("&height=");
                                sbUrl.append((int) (AVATAR_LARGE * imgDensity + 0.5f));
                            }

                            Utils.printLogInfo(TAG, "actual url: ", sbUrl);

                            d = ImageUtils.getPicture(sbUrl.toString());

                            while (mPaused) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                }
                            }

                            // Originals are saved under their own name and returned unresized.
                            if (imgWidth == IMAGE_ORIGINAL) {
                                ImageUtils.savePicture(folder, fileName, d, true);

                                return d;
                            } else if (cacheOriginal) {
                                // Clearing "original_" and adding "large_" turns
                                // "original_b_pic_jpg" into "large_b_pic_jpg" for the saved full
                                // download.
                                ImageUtils.savePicture(folder, ("large_".concat(sbName.replace(0, "original_".length(), "").toString())), d, false);
                            }

                            // The final avatar is center-cropped to the requested size and saved
                            // under fileName.
                            d = ImageUtils.resizePicture(d, imgWidth, imgHeight, imgDensity, folder, fileName, null, ImageUtils.TYPE_CENTER_CROP);
                            break;

                        // Any serviceType not handled above gives no picture.
                        default:
                            return null;
                    }
                }
            } catch (Throwable t) {
                // Any failure while naming, reading, fetching or resizing ends as a null result,
                // which onPostExecute treats as a finished download with nothing to show.
                return null;
            }

            return d;
        }

        @Override
        protected void onPostExecute(BitmapDrawable d) {
            // A cancelled task or a failed download leaves the placeholder in place. A failed one
            // has still ended, so its listener is called.
            if (isCancelled() || d == null || imageViewReference == null) {
                if (!isCancelled() && d == null) {
                    onDownloadFinished(downloadListener);
                }
                return;
            }

            // The view may have been collected; then getBitmapDownloaderTask gets null and the
            // identity test below fails.
            final ImageView imgView = imageViewReference.get();

            final BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imgView);

            // The result is applied only if the view's placeholder still points to this task. A
            // view reused for another URL now points to a newer task, and this result is neither
            // cached nor shown.
            if (this == bitmapDownloaderTask) {
                try {
                    // Keeps an entry another task already stored under the same key rather than
                    // replacing it.
                    if (mMemoryCache != null && mMemoryCache.get(key) == null) {
                        mMemoryCache.put(key, d);
                    }

                    // views tagged fitCenter
                    final Object iTag = imgView.getTag();

                    if (iTag != null && "fitCenter".equals(String.valueOf(iTag))) {
                        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imgView.setBackgroundResource(0);

                        int h = d.getBitmap().getScaledHeight(imgView.getResources().getDisplayMetrics());

                        if (h > 0) {
                            ViewGroup.LayoutParams lp = imgView.getLayoutParams();

                            if (h < lp.height) {
                                if (h < (lp.height / 2)) h *= 2;

                                lp.height = h;

                                imgView.setLayoutParams(lp);
                            }
                        }
                    }

                    imgView.setImageDrawable(d);

                    // The listener is called only after the picture is set, and not if setting it
                    // threw.
                    onDownloadFinished(downloadListener);
                } catch (Throwable t) {
                    Utils.printLogInfo(TAG, t.getMessage());
                }
            }
        }
    }
}
