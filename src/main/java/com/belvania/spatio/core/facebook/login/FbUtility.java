/*
 * Reads one string from the app's own manifest meta-data through the package manager. It returns
 * null rather than throwing when the package lookup fails.
 */
package com.belvania.spatio.core.facebook.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.belvania.spatio.util.Utils;

/**
 * Static helpers for the Facebook login.
 */
public final class FbUtility {

	private FbUtility() {
		// nothing to do here
	}

	/**
	 * Reads the Facebook application id from the manifest meta-data
	 * {@link FbLogin#APPLICATION_ID_PROPERTY}.
	 * 
	 * @param context Any context of the app
	 * @return The application id, or null when the meta-data is absent
	 */
	public static String getMetadataApplicationId(final Context context) {
		try {
			// Without GET_META_DATA the returned ApplicationInfo has no metaData bundle.
			final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// Bundle.getString also gives null when the meta-data value was stored as a number
				// rather than a string.
				return ai.metaData.getString(FbLogin.APPLICATION_ID_PROPERTY);
			}
		} catch (final PackageManager.NameNotFoundException e) {
			Utils.printStackTrace(e);
		}
		return null;
	}
}
