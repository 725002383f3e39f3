/*
 * Static helpers shared across the app: a cached screen-size check, logging that prints only when
 * Config.DEBUG_MODE is set, StrictMode switching, query-string encoding to and from Bundles, and
 * external-storage file handling. The file helpers report each deletion through printLogInfo and
 * report security failures through printStackTrace. scheduleCleanup arms a one-shot alarm that
 * broadcasts to SpatioBroadcastReceiver at the wall-clock time computed by getCleanupInterval.
 * Storage methods do nothing, or return null, unless external storage is mounted.
 */
package com.belvania.spatio.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.format.Time;
import android.util.Log;

import com.belvania.spatio.core.service.SpatioBroadcastReceiver;
import com.belvania.spatio.util.ui.ImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Utils {
    private static final String TAG = "APP.UTILS";

    public static final String SCHEME = "spatio";
    public static final String TWITTER_PATH = "twitter";
    /**
     * Built from a scheme and an authority only, with no path or query.
     */
    public static final Uri TWITTER_CALLBACK = new Uri.Builder()
                                                .scheme(SCHEME)
                                                .authority(TWITTER_PATH)
                                                .build();

    // Images
    public static final int AVATAR_SMALL = 48;
    public static final int AVATAR_LARGE = 72;
    public static final int PHOTO_SMALL = 48;
    public static final int PHOTO_LARGE = 72;

    /**
     * These negative values cannot collide with the positive pixel sizes above.
     */
    public static final int IMAGE_ORIGINAL = -1;
    public static final int IMAGE_MATCH_PARENT = -2;
    public static final int IMAGE_WRAP_CONTENT = -3;

    public static final String TAG_ORIGINAL = "original_";
    public static final String TAG_LARGE = "large_";
    public static final String TAG_SMALL = "small_";
    public static final String TAG_COVER = "cover_";
    public static final String TAG_ARTICLE = "article_";

    public static final int CORNER_SIZE = 3;

    public static final int PREVIEW_LARGE = 300;
    public static final int PREVIEW_ARTICLE = 96;
    public static final int PREVIEW_THUMBNAIL_LARGE = 96;
    public static final int PREVIEW_THUMBNAIL_SMALL = 64;

    public static final int PREVIEW_SMALL_H = 94;

    public static final int MAP_W = 300;
    public static final int MAP_H = 168;

    public static final int SCROLL_THRESHOLD = 3;
    public static final String AVATARS_FOLDER = "/Android/data/com.belvania.spatio/cache/avatars/";
    public static final String COVERS_FOLDER = "/Android/data/com.belvania.spatio/cache/covers/";
    public static int settingsBit = 0;

    /**
     * -1 means not yet computed; afterwards it holds 1 or 0 for the rest of the process.
     */
    private static int mTabletUI = -1;
    private static String appVersion = null;

    public static boolean isTabletUI(Context ctx) {
        if (mTabletUI < 0) {
            Configuration config = ctx.getResources().getConfiguration();
            // Only the XLARGE size class counts, so a LARGE screen yields 0. The first context
            // passed decides the cached answer.
            mTabletUI = ( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE ) ? 1 : 0;
        }
        return mTabletUI > 0;
    }

    /**
     * Avatars and covers are subfolders of the cache folder, so they are emptied first. A folder
     * delete succeeds only when the folder is empty, so reversing the order would leave the cache
     * folder in place.
     */
    public static void cleanupFiles() {
        // Clear the ImageDownloader cache
        ImageDownloader.clearCache();
        // Delete files in avatars folder
        deleteFiles(AVATARS_FOLDER);
        // Delete files in covers folder
        deleteFiles(COVERS_FOLDER);
        // Delete files in cache folder
        deleteFiles("/Android/data/com.belvania.spatio/cache/");
    }

    /**
     * folderName is resolved under the external storage root. Only direct entries are deleted: a
     * subfolder that still has content fails to delete and is reported as false rather than
     * throwing.
     */
    public static void deleteFiles(String folderName) {
        String state = Environment.getExternalStorageState();
        if ( state.equals(Environment.MEDIA_MOUNTED) ) {
            // media available and writeable
            File sdRoot = Environment.getExternalStorageDirectory();
            File currentFolder = new File(sdRoot.getAbsolutePath(), folderName);
            String folderPath = currentFolder.getAbsolutePath();
            String[] imageFiles = currentFolder.list();
            if ((imageFiles == null)||(imageFiles.length == 0)) {
                Utils.printLogInfo("CLEANUP_FILES", folderName, ": no files to be cleaned!");
            } else {
                for (String imgFile : imageFiles) {
                    File currentFile = new File(folderPath, imgFile);
                    try {
                        boolean ok = currentFile.delete();
                        Utils.printLogInfo("CLEANUP_FILES", "File ", imgFile, " deleted: ", ok);
                    } catch (SecurityException se) {
                        Utils.printStackTrace(se);
                    }
                }
                try {
                    // The folder itself is removed only when every entry above was deleted. It is
                    // not attempted when the folder was already empty or missing.
                    boolean ok = currentFolder.delete();
                    Utils.printLogInfo("CLEANUP_FILES", "Folder ", folderPath, " deleted: ", ok);
                } catch (SecurityException se) {
                    Utils.printStackTrace(se);
                }
            }
        }
    }

    public static void printStackTrace(Throwable throwable) {
        if (Config.DEBUG_MODE) {
            Log.e(TAG, "", throwable);
        }
    }

    /**
     * The arguments are concatenated with no separator. For example ("T", "File ", "a.png", "
     * deleted: ", true) logs "File a.png deleted: true". Nothing is built when debug mode is off.
     */
    public static void printLogInfo(String tag, Object... txt) {
        if (Config.DEBUG_MODE) {
            StringBuilder sb = new StringBuilder();
            for (Object o : txt) {
                sb.append(o);
            }
            Log.i(tag, sb.toString());
        }
    }

    /**
     * Installs the crash dump handler, which writes each uncaught exception to a .dump file.
     */
    public static void enableDump(Context ctx) {
        // The version name is looked up only once. If the lookup fails it stays null, and the next
        // call tries again.
        if (appVersion == null) {
            try {
                appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                printStackTrace(e);
            }
        }
        // The default handler is replaced on every call, even when a version name is already
        // cached.
        Thread.setDefaultUncaughtExceptionHandler(CustomExceptionHandler.getInstance(true, false, appVersion));
    }

    public static void setStrictMode(boolean enable){
        if (Config.DEVELOPER_MODE) {
            // run() is called directly rather than posted, so the thread policy lands on the
            // caller's thread.
            new StrictModeRunnable(enable).run();
        }
    }

    /**
     * Disable or enable StrictMode according to param
     */
    static void doSetStrictMode(boolean enable){
        if(enable){
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            // The VM policy applies process-wide, while the thread policy above covers only the
            // current thread.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        } else {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitAll()
                    .build());
            // This builder adds no detectors, so penaltyLog has nothing to report and VM checks
            // are effectively off.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .penaltyLog()
                    .build());
        }
    }


    public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(300);
        boolean first = true;
        // Only String values are written; other value types are skipped and get no separator. The
        // output order follows the Bundle's key iteration. Example: {q:"a b", n:5} gives "q=a+b".
        for (String key : parameters.keySet()) {
            Object parameter = parameters.get(key);
            if (parameter instanceof String) {
                if (first) {
                    first = false;
                } else {
                    sb.append('&');
                }
                try {
                    sb.append(URLEncoder.encode(key, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    printStackTrace(e);
                }
                sb.append('=');
                try {
                    sb.append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    printStackTrace(e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * A null input gives an empty Bundle, and a repeated key keeps its last value. Example:
     * "x=1&y=%20z&w" gives x="1" and y=" z".
     */
    public static Bundle decodeUrl(String value) {
        Bundle params = new Bundle();
        if (value != null) {
            String array[] = value.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                try {
                    // Pieces without exactly one '=' are dropped. "w" and "a=b=c" are dropped, and
                    // so is "k=", because split discards the trailing empty string.
                    if (v.length == 2) {
                        params.putString(URLDecoder.decode(v[0], "UTF-8"),
                                URLDecoder.decode(v[1], "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    printStackTrace(e);
                }
            }
        }
        return params;
    }

    public static void enableLoaderManagerDebug(boolean enabled) {
    }

    /**
     * Returns null when storage is not mounted or the folder cannot be created.
     */
    public static File getTempFolder() {
        File dir = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdRoot = Environment.getExternalStorageDirectory();
            StringBuilder tempDirPath = new StringBuilder(sdRoot.getAbsolutePath());
            tempDirPath.append("/Android/data/com.belvania.spatio/temp/");
            dir = new File(tempDirPath.toString());
            if(!dir.exists()) {
                // if the directory is not there, create it
                boolean mkDirSuccess = dir.mkdirs();
                if(!mkDirSuccess) {
                    dir = null;
                } else {
                    // create the .nomedia file
                    File noMediaFile = new File(tempDirPath.toString(), ".nomedia");
                    try {
                        if (!noMediaFile.exists()) {
                            noMediaFile.createNewFile();
                        }
                    } catch (IOException ioe) {
                        printStackTrace(ioe);
                    }

                }
            }
        }
        return dir;
    }


    /** SET ALARM FOR CLEANING FILES **/

    public static void scheduleCleanup(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent has a fixed request code and action, so scheduling again replaces the
        // pending alarm instead of adding another. RTC_WAKEUP wakes the device at that time.
        am.set( AlarmManager.RTC_WAKEUP,
                getCleanupInterval(),
                getCleanupIntent(context.getApplicationContext()) );
    }

    public static PendingIntent getCleanupIntent(Context context) {
        Intent intent = new Intent(context, SpatioBroadcastReceiver.class);
        intent.setAction("com.belvania.spatio.START_CLEANUP_SERVICE");
        // FLAG_UPDATE_CURRENT keeps one shared PendingIntent and refreshes its extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns an absolute epoch time, not a duration.
     */
    public static long getCleanupInterval() {
        Time sometime = new Time();
        sometime.setToNow();
        sometime.hour = 3;
        sometime.minute = 0;
        sometime.second = 0;
        // Setting the time to 03:00:00 today and then adding 72 hours gives the third day after
        // today at 03:00 local time. Called at 22:15 on day D, it gives D+3 at 03:00.
        sometime.hour += 72;
        // normalize carries the 75-hour value over into the day, month and year fields.
        sometime.normalize(true);
        long thetime = sometime.toMillis(true);
        return thetime;
    }

}
