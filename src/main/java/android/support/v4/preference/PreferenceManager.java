/*
 * Static helper that keeps the support package's class name and sends both calls straight to the
 * platform PreferenceManager, so callers share one default preferences file with platform code.
 */
package android.support.v4.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preference XML uses the platform's android: attributes, so both calls go to
 * android.preference.PreferenceManager: the file is pkg + "_preferences", and setDefaultValues
 * keeps its "_has_set_default_values" flag that CoreActivity reads.
 */
public class PreferenceManager {

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * With readAgain false the platform skips resId once its defaults flag is set; true applies
	 * the XML defaults again.
	 */
	public static void setDefaultValues(Context context, int resId, boolean readAgain) {
		android.preference.PreferenceManager.setDefaultValues(context, resId, readAgain);
	}
}
