package com.belvania.spatio.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Unhandled exception manager that receives in a generic or
 * specialized collected information manner.<br/>
 * 
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Handler specific label.
	 */
	private static final String TAG = "CUSTOM.EXCEPTION";
	/**
	 * Represents current handler instance.
	 */
	private static CustomExceptionHandler INSTANCE = null;
	/**
	 * Current absolute path on storage to dump.
	 */
	private String			mFilePath = null;
	/**
	 * Indicates whether dump on server is enabled.
	 */
	private boolean			mOnlineDump = false;
	/**
	 * Indicates whether dump on memory card is enabled.
	 */
	private boolean			mCardDump = false;
	/**
	 * Device android OS version.<br/>
	 */
	private final String	mOsVersion;
	/**
	 * Device model text.<br/>
	 */
	private final String	mDeviceName;
	/**
	 * Current application installed version.<br/>
	 */
	private String		mAppVersion = null;
	/**
	 * Saved default uncaught handler.<br/>
	 */
	private Thread.UncaughtExceptionHandler mPreviousHandler = null;
	
	/**
	 * Default constructor.<br/>
	 * 
	 * @param dumpCard Indicates whether dump on memory card is enabled
	 * @param dumpOnline Indicates whether dump on server is enabled
	 * @param appVer Current application installed version
	 */
	private CustomExceptionHandler(final boolean dumpCard, 
			final boolean dumpOnline, final String appVer) {
		// This is captured before this instance is installed, so it is the handler to chain to. It
		// is called unconditionally at the end of uncaughtException.
		this.mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		String rootPath = null;
		File filesDir = null;
		String state = Environment.getExternalStorageState();
		// Dumps go to external storage only when it is mounted. Otherwise mFilePath stays null and
		// card dumps are skipped for the life of the singleton.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// APP_FOLDER starts with "/", and File joins it under the storage root. The result of
			// mkdirs is ignored; if the folder is missing, the later FileWriter throws an
			// IOException, which is logged.
			filesDir = new File(rootPath, Config.APP_FOLDER);
			filesDir.mkdirs();
			rootPath = filesDir.getAbsolutePath();
		}
		this.mFilePath = rootPath;
		this.mOnlineDump = dumpOnline;
		this.mCardDump = dumpCard;
		this.mOsVersion = Build.VERSION.RELEASE;
		this.mDeviceName = Build.MODEL;
		this.mAppVersion = appVer;
	}
	/**
	 * Recovery singleton instance.<br/>
	 * 
	 * @param dumpCard Indicates whether dump on memory card is enabled
	 * @param dumpOnline Indicates whether dump on server is enabled
	 * @param appVer Current application installed version
	 * @return The singleton instance
	 */
	public static CustomExceptionHandler getInstance(
			final boolean dumpCard, final boolean dumpOnline,
			final String appVer) {
		// Only the first call fixes the dump path and the previous handler. Later calls change
		// only the two flags and the app version.
		if (INSTANCE == null) {
			INSTANCE = new CustomExceptionHandler(dumpCard, 
					dumpOnline, appVer);
		} else {
			INSTANCE.mOnlineDump = dumpOnline;
			INSTANCE.mCardDump = dumpCard;
			INSTANCE.mAppVersion = appVer;
		}
		return INSTANCE;
	}
	/**
	 * Manages unhandled exception in application manner.<br/>
	 * 
	 * @see java.lang.Thread.UncaughtExceptionHandler#
	 * uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(final Thread thr, final Throwable ex) {
		Writer wr = new StringWriter();
		PrintWriter err = new PrintWriter(wr);
		ex.printStackTrace(err);
		String stacktrace = wr.toString();
		err.close();
		// Locale.US keeps the digits ASCII in the file name. With one name per second, two crashes
		// in the same second use the same file, and the later one overwrites it.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyyMMdd'_'HHmmss", Locale.US);
		String timestamp = dateFormatter.format(new Date());
		if (this.mCardDump && this.mFilePath != null) {
			dump(timestamp, stacktrace);
		}
		// The handler always chains to the previous one, whether or not a dump was written, so the
		// platform's normal crash handling still runs.
		this.mPreviousHandler.uncaughtException(thr, ex);
	}
	/**
	 * Deliver information stack of thrown exception into memory card.<br/>
	 * 
	 * @param timestamp Date time generation format
	 * @param stacktrace Detailed exception information
	 */
	private void dump(final String timestamp, final String stacktrace) {
		String fileName = timestamp + ".dump";
		try {
			FileWriter filewriter = new FileWriter(this.mFilePath 
					+ "/" + fileName);
			BufferedWriter bw = new BufferedWriter(filewriter);
			try {
				bw.write("Version: " + this.mAppVersion + "\n");
				bw.write("Device: " + this.mDeviceName + "\n");
				bw.write("OS: " + this.mOsVersion + "\n");
				bw.write(stacktrace);
				bw.flush();
			} finally {
				bw.close();
			}
		} catch (final IOException e) {
			Utils.printLogInfo(CustomExceptionHandler.TAG, "dump() ", e);
		}
	}
}
