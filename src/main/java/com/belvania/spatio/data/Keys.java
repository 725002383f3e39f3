/*
 * Holds the string keys used for bundle and intent extras, preference keys and preference
 * defaults. The literal keys are compile-time constants, while the KEY_* preference keys are read
 * from string resources when the class is loaded, through the context that MyApp.getContext()
 * returns, so that context must exist before any member of this class is first used.
 */
package com.belvania.spatio.data;

import android.content.Context;

import com.belvania.spatio.MyApp;
import com.belvania.spatio.R;

public class Keys {
	/**
	 * Read once during class initialization and used only to resolve the preference keys below.
	 */
	public static final Context ctx = MyApp.getContext();
	
	public static final String DATA_KEY = "data";
	public static final String NAME_KEY = "name";
	public static final String TEXT_KEY = "text";
	public static final String PICTURE_KEY = "picture";
	public static final String TAGS_KEY = "tags";
	public static final String PLACES_IDS_KEY = "places_ids";
	public static final String PLACES_NAMES_KEY = "places_names";
	public static final String DIALOG_TITLE_KEY = "dialog_title";
	public static final String DIALOG_ID_KEY = "dialog_id";
	public static final String DIALOG_MESSAGE_KEY = "dialog_message";
	public static final String VERIFIER_KEY = "verifier";
	public static final String ALBUM_KEY = "album_id";
	public static final String ACCOUNTS_KEY = "accounts";
	public static final String ID_KEY = "id";
	
	public static final String CURRENT_ACCOUNT_ID = "current_account";
	public static final String IS_FIRST_RUN = "is_first_run";
	
	/**
	 * These are resource lookups made at runtime, not constant expressions, so unlike the literal
	 * keys above they cannot serve as switch case labels.
	 */
	public static final String KEY_VERSION = ctx.getString(R.string.key_version);
	public static final String KEY_PHOTO_SIZE = ctx.getString(R.string.key_photo_size);
	public static final String KEY_SHOW_SEND_NOTIFICATIONS = ctx.getString(R.string.key_show_send_notifications);
	public static final String KEY_THEME = ctx.getString(R.string.key_theme);
	public static final String KEY_REMEMBER_POS = ctx.getString(R.string.key_remember_pos);
	public static final String KEY_TEXT_SIZE = ctx.getString(R.string.key_text_size);
	public static final String KEY_CLEAR_CACHE = ctx.getString(R.string.key_clear_cache);
	
	public static final String DEFAULT_TEXT_SIZE = "14";
	public static final boolean DEFAULT_SEND_NOTIFICATIONS = false;
	public static final boolean DEFAULT_REMEMBER_POS = false;
}
