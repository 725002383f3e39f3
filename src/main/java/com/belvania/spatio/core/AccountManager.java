/*
 * Loads accounts from the accounts table through DbProvider's content resolver and caches one
 * current account in two static fields. The current id is also saved under the "current_account"
 * preference. setCurrentAccount is the only method that fills the cache from the database and
 * writes that preference. loadCurrentAccount and getCurrentAccount(Context) reach it lazily by
 * reading the saved id first. getAccount answers from the cache when asked for the current id and
 * otherwise reads a fresh row.
 */
package com.belvania.spatio.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.preference.PreferenceManager;
import android.text.TextUtils;

import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.util.Utils;

public class AccountManager {

	private static final String TAG = "ACCOUNT.MANAGER";

	/**
	 * Column order here does not matter for reads, because every column is located by name with
	 * getColumnIndex.
	 */
	private static final String[] ACCOUNT_FULL_PROJECTION = new String[] {
		"_id",
		"accounts_name",
		"accounts_expire",
		"accounts_added_index",
		"accounts_type",
		"accounts_secret",
		"accounts_token",
		"accounts_avatar_url",
		"accounts_home_pos",
		"accounts_home_y"
	};
	
	/**
	 * The id can be cached without the account, as getCurrentAccountId(Context) does, so the two
	 * fields may be out of step.
	 */
	private static String crtAccountId = null;
	private static Account crtAccount = null;
	
	public static Account getAccount(String id) {
		Cursor c = null;
		Account ret = null;
		
		if (id != null) {
			// Hands back the cached instance itself, so setter calls on it are seen by every
			// holder of the current account.
			if (crtAccount != null && id.equals(crtAccountId)) {
				ret = crtAccount;
			}
			else {
				// Any other id is queried again on each call, and the result is not cached.
				c = DbProvider.contentResolver.query(DB.Accounts.URI, ACCOUNT_FULL_PROJECTION, "_id=?",
						new String[] { id }, null);
				if (c != null && c.moveToFirst()) {
					ret = new Account(c.getString(c.getColumnIndex("accounts_name")));
					ret.setId(id);
					ret.setAddedIdx(c.getLong(c.getColumnIndex("accounts_added_index")));
					ret.setServiceType(c.getInt(c.getColumnIndex("accounts_type")));
					ret.setToken(c.getString(c.getColumnIndex("accounts_token")));
					ret.setSecret(c.getString(c.getColumnIndex("accounts_secret")));
					ret.setExpireDate(c.getLong(c.getColumnIndex("accounts_expire")));
					ret.setAvatarUrl(c.getString(c.getColumnIndex("accounts_avatar_url")));
					ret.setHomePos(c.getInt(c.getColumnIndex("accounts_home_pos")));
					ret.setHomeY(c.getInt(c.getColumnIndex("accounts_home_y")));
				}
				else {
					Utils.printLogInfo(TAG, "Error getting ID " + id);
				}
				if (c != null) {
					c.close();
				}
			}
		}
		
		// Null when id is null or no row matches it.
		return ret;
	}
	
	/**
	 * Never loads anything, so this returns null until a loading method has run.
	 */
	public static Account getCurrentAccount() {
		return crtAccount;
	}
	
	public static String getCurrentAccountId() {
		return crtAccountId;
	}

	public static Account getCurrentAccount(Context ctx) {
		if (crtAccount == null) {
			loadCurrentAccount(ctx);
		}
		return crtAccount;
	}
	
	public static String getCurrentAccountId(Context ctx) {
		// Caches only the id, so crtAccount may still be null afterwards.
		if (TextUtils.isEmpty(crtAccountId)) {
			crtAccountId = loadCurrentAccountId(ctx);
		}
		return crtAccountId;
	}
	
	public static void setCurrentAccount(Context ctx, String id) {
		// Builds the selection "_id=?" so the id is passed as a bound argument.
		final StringBuilder sbWhere = new StringBuilder(40);
		
		sbWhere.append("_id");
		sbWhere.append('=');
		sbWhere.append('?');

		Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, ACCOUNT_FULL_PROJECTION, 
				sbWhere.toString(), new String[] { id }, null);
		if (c != null && c.moveToFirst()) {
			crtAccount = new Account(c.getString(c.getColumnIndex("accounts_name")));
			crtAccount.setId(id);
			crtAccount.setAddedIdx(c.getLong(c.getColumnIndex("accounts_added_index")));
			crtAccount.setServiceType(c.getInt(c.getColumnIndex("accounts_type")));
			crtAccount.setToken(c.getString(c.getColumnIndex("accounts_token")));
			crtAccount.setSecret(c.getString(c.getColumnIndex("accounts_secret")));
			crtAccount.setExpireDate(c.getLong(c.getColumnIndex("accounts_expire")));
			crtAccount.setAvatarUrl(c.getString(c.getColumnIndex("accounts_avatar_url")));
			crtAccount.setHomePos(c.getInt(c.getColumnIndex("accounts_home_pos")));
			crtAccount.setHomeY(c.getInt(c.getColumnIndex("accounts_home_y")));
			
			// The preference is rewritten only when the id changes, so setting the same id again
			// writes nothing.
			if (TextUtils.isEmpty(crtAccountId) || !crtAccountId.equals(id)) {
				crtAccountId = id;
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("current_account", crtAccountId);
				editor.apply();
			}
		}
		else {
			// When no row matches, the previous current account and id are left as they were.
			Utils.printLogInfo(TAG, "Error getting ID " + id);
		}
		if (c != null) {
			c.close();
		}
	}

	public static void clearCurrentAccount(Context ctx) {
		crtAccountId = null;
		crtAccount = null;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = pref.edit();
		// With the key removed, later loads find no saved id, so getCurrentAccount(Context)
		// returns null.
		editor.remove("current_account");
		editor.apply();
	}

	public static String loadCurrentAccountId(Context ctx) {
		String ret = null;
		
		if (!TextUtils.isEmpty(crtAccountId)) {
			ret = crtAccountId;
		}
		else{
			Utils.printLogInfo(TAG, "Loading current account id from SP");
		
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			try {
				// A value stored under this key with a non-String type raises ClassCastException,
				// which is swallowed and leaves the result null.
				ret = pref.getString("current_account", null);
			}
			catch(ClassCastException ex) {
			}
		}
		
		return ret;
	}

	public static void loadCurrentAccount(Context ctx) {
		// Does nothing when an account is already cached or no id was saved.
		if (crtAccount == null) {
			String id = loadCurrentAccountId(ctx);
			if(!TextUtils.isEmpty(id)) {
				setCurrentAccount(ctx, id);
			}
		}
	}
	
	public static String getServiceId(String serviceId) {
		// Drops exactly the first two characters; a non-null id shorter than two characters throws
		// StringIndexOutOfBoundsException.
		return serviceId == null ? null : serviceId.substring(2);
	}	
}
