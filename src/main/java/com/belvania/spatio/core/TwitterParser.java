/*
 * Turns a response held in a CollectedData into database rows and results. parseResponse picks a
 * handler by the data's parser type, and the handler reads the HTTP body, writes what it found and
 * clears the body. Results go back through the aux data: an account row key or "" from the two
 * account handlers, the new status id or -1 from the status handler, and a Boolean from the
 * settings handler, which also copies it into the static geoTagging. JSON is streamed with Jackson
 * from one lazily created factory, while the credentials handler splits a form-encoded body.
 * Account rows are keyed by the service type, '#', and the service's user id.
 */
package com.belvania.spatio.core;

import android.content.ContentValues;

import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.util.CollectedData;
import com.belvania.spatio.util.Utils;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class TwitterParser {

	private static final String TAG							= "TWITTER.STREAM";
	
	public static final String AVATAR_NORMAL_SUFFIX			= "_normal.";
	public static final String AVATAR_FULL_SUFFIX			= ".";
	
	private static final String GEO_ENABLED_KEY				= "geo_enabled";
	private static final String FULL_NAME_ID				= "full_name";
	private static final String IMG_URL_KEY					= "profile_image_url";
	private static final String EXPANDED_URL_KEY			= "expanded_url";
	private static final String DISPLAY_URL_KEY				= "display_url";
	private static final String MEDIA_URL_KEY				= "media_url";
	private static final String SCREENNAME_KEY				= "screen_name";
	private static final String USER_ID_KEY					= "user_id";
	private static final String RECIPIENT_KEY				= "recipient";
	private static final String SENDER_KEY					= "sender";
	private static final String CREATED_KEY					= "created_at";
	private static final String ID_KEY						= "id";
	private static final String COORDS_KEY					= "coordinates";
	private static final String GEO_KEY						= "geo";
	private static final String SOURCE_KEY					= "source";
	private static final String RETWEETED_STATUS_KEY		= "retweeted_status";
	private static final String INREPLY_SCREENNAME_KEY		= "in_reply_to_screen_name";
	private static final String INREPLY_STATUS_KEY			= "in_reply_to_status_id";
	private static final String INREPLY_ID_KEY				= "in_reply_to_user_id";
	private static final String FAVORITED_KEY				= "favorited";
	private static final String MEDIA_KEY					= "media";
	private static final String USERS_KEY					= "users";
	private static final String NAME_KEY					= "name";
	private static final String USER_KEY					= "user";
	private static final String FROM_USER_KEY				= "from_user";
	private static final String FROM_USERID_KEY				= "from_user_id";
	private static final String TEXT_KEY					= "text";
	private static final String RELATIONSHIP_KEY			= "relationship";
	private static final String FOLLOWING_KEY				= "following";
	private static final String FOLLOWED_KEY				= "followed_by";
	private static final String ENTITIES_KEY				= "entities";
	private static final String URLS_KEY					= "urls";
	private static final String URL_KEY						= "url";
	private static final String OAUTH_TOKEN_KEY				= "oauth_token";
	private static final String OAUTH_TOKEN_SECRET_KEY		= "oauth_token_secret";
	private static final String RESULTS_KEY					= "results";
	private static final String MODE_KEY					= "mode";
	private static final String TARGET_KEY					= "target";
	private static final String LOCATION_KEY				= "location";
	private static final String DESCRIPTION_KEY				= "description";
	private static final String RETWEET_COUNT_KEY			= "retweet_count";
	private static final String STATUSES_COUNT_KEY			= "statuses_count";
	private static final String FOLLOWERS_COUNT_KEY			= "followers_count";
	private static final String FRIENDS_COUNT_KEY			= "friends_count";
	private static final String PROTECTED_KEY				= "protected";
	private static final String VERIFIED_KEY				= "verified";
	private static final String NEXT_CURSOR_KEY				= "next_cursor";
	private static final String FAVORITES_COUNT_KEY			= "favourites_count";
	private static final String IDS_KEY						= "ids";
	private static final String TRENDS_KEY					= "trends";
	private static final String LISTS_KEY					= "lists";
	private static final String SUBSCRIBER_COUNT_KEY		= "subscriber_count";
	private static final String MEMBER_COUNT_KEY			= "member_count";
	private static final String QUERY_KEY					= "query";
	private static final String SEARCH_MAXID_KEY			= "max_id";
	private static final String SEARCH_PAGE_KEY				= "page";
	private static final String BLOCKING_KEY                = "blocking";

	/**
	 * Compared with CollectedData.getParserType() in parseResponse; any other value falls to the
	 * default branch and leaves the data untouched.
	 */
	protected static final int TYPE_PARSER_NONE				= 0;
	protected static final int TYPE_PARSER_ACCOUNT			= 35;
	protected static final int TYPE_PARSER_SETTINGS_ACCOUNT = 36;
	protected static final int TYPE_PARSER_USER				= 7;
	protected static final int TYPE_PARSER_UPDATE_STATUS	= 19;
	protected static final int TYPE_PARSER_CREDENTIALS		= 40;
	
	/**
	 * Created on the first parseResponse call and reused afterwards; the private handlers rely on
	 * parseResponse having created it.
	 */
	private static JsonFactory JSON_FACTORY = null;

	/**
	 * Set by parseAccountSettings when a settings response contains geo_enabled; otherwise it
	 * keeps its previous value.
	 */
	public static boolean geoTagging;
	
	/**
	 * Private constructor to avoid direct instances of this class
	 */
	private TwitterParser() {
	}

	/**
	 * Parses the http response
	 * @param data
	 */
	protected static void parseResponse(CollectedData data) {
		if(JSON_FACTORY==null) JSON_FACTORY = new JsonFactory();
		
		int parserType = data.getParserType();
		
		// credentials responses carry the oauth token and secret
		if (parserType != TYPE_PARSER_CREDENTIALS) {
			Utils.printLogInfo(TAG, data.getHttpData());
		}

		switch (parserType) {
		case TYPE_PARSER_ACCOUNT:
			parseAccount(data);
			break;
		case TYPE_PARSER_SETTINGS_ACCOUNT:
			parseAccountSettings(data);
			break;
		case TYPE_PARSER_UPDATE_STATUS:
			parseTweetId(data);
			break;
		case TYPE_PARSER_CREDENTIALS:
			parseTwitterCredentials(data);
			break;
		default:
			break;
		}
	}
		
	private static void parseAccount(CollectedData data) {
		// A null body or the literal "null" ends here, with "" as the failure result and no row
		// written.
		if (getStringObject(data.getHttpData()) == null) {
			data.setAuxData("");
			return;
		}

		ContentValues[] values = new ContentValues[1];
		values[0] = new ContentValues(5);

		JsonParser jp = null;
		String id = null;
		StringBuilder userId = new StringBuilder(64);
		String token = null;
		String secret = null;
		// When present, the first two aux entries must be the token and the secret as Strings; the
		// aux data is overwritten with the result later.
		Object[] aux = data.getAuxData();

		if(aux!=null){
			token = (String) aux[0];
			secret = (String) aux[1];
		}

		try {
			jp = JSON_FACTORY.createJsonParser(data.getHttpData());
			if (jp.nextToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String name = jp.getCurrentName();
					// Moves from the field name to its value. skipChildren below jumps over nested
					// objects and arrays, so the loop sees only top-level fields and ends at the
					// outer END_OBJECT.
					jp.nextValue();
				
					if(ID_KEY.equals(name)) {
						id = jp.getText();
						// The type prefix matches accounts_type, and AccountManager.getServiceId
						// strips it again.
						userId.append(DB.Accounts.TYPE_TWITTER);
						userId.append('#');
						userId.append(id);
					}
					else if(SCREENNAME_KEY.equals(name)) {
						values[0].put("accounts_name", jp.getText());
					}
					else if(NAME_KEY.equals(name)) {
						values[0].put("accounts_fullname", jp.getText());
					}
					else if(IMG_URL_KEY.equals(name)) {
						// For example, "a/pic_normal.png" becomes "a/pic.png".
						String avatarUrl = jp.getText().replace(AVATAR_NORMAL_SUFFIX, AVATAR_FULL_SUFFIX);
						
						values[0].put("accounts_avatar_url", avatarUrl);
					}
					else {
						jp.skipChildren();
					}
				}
			}

			jp.close();
			jp = null;

			// Cleared once parsing succeeds; the finally block clears it again on the failure
			// paths.
			data.setHttpData(null);

			if (id != null) {
				values[0].put("accounts_added_index", System.currentTimeMillis());
				values[0].put("accounts_type", DB.Accounts.TYPE_TWITTER);
				
				// Without aux data the token and secret columns are not set, so an update keeps
				// the stored values.
				if(aux != null) {
					values[0].put("accounts_token", token);
					values[0].put("accounts_secret", secret);
				}
			} else {
				// A response without an id, such as an error object, writes no row.
				data.setAuxData("");
				return;
			}
			
			// Tries to update an existing row with this key first; only when no row matched is _id
			// added and the same values inserted as a new row.
			int updated = DbProvider.contentResolver.update(DB.Accounts.URI, values[0], "_id=?", new String[] { userId.toString() });
			if(updated==0) {
				values[0].put("_id", userId.toString());
				DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, values);
			}
			
			DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
			
			// The row key is the success result, in the form AccountManager.getAccount accepts.
			data.setAuxData(userId.toString());
		}
		catch (Exception ex) {
			Utils.printStackTrace(ex);
			// Any parse or database failure yields "" after the stack trace is printed.
			data.setAuxData("");
		}
		finally {
			if (jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch (IOException e) {
					Utils.printStackTrace(e);
				}
				jp = null;
			}
			data.setHttpData(null);
		}
	}

	private static void parseTwitterCredentials(CollectedData data) {
		// The body is form-encoded, e.g.
		// "oauth_token=t&oauth_token_secret=s&user_id=42&screen_name=n", which gives four tokens;
		// fewer than four is treated as a connection error.
		String[] credentialsTokens = data.getHttpData().split("&");
		data.setHttpData(null);

		if(credentialsTokens != null && credentialsTokens.length >= 4){
			long id = 0;
			String name = null;
			String token = null;
			String secret = null;

			for (String credentialsToken : credentialsTokens) {
				// Keys are matched by prefix, and the value is taken after the first '='.
				// oauth_token_secret is tested before oauth_token because the secret's key also
				// starts with "oauth_token"; in the other order the secret would be stored as the
				// token.
				if (credentialsToken.startsWith(USER_ID_KEY)) {
					// For "user_id=42" this yields 42; without a user_id token, id stays 0 and
					// becomes part of the row key.
					id = Long.parseLong(credentialsToken.substring(credentialsToken.indexOf('=')+1));
				}
				else if (credentialsToken.startsWith(SCREENNAME_KEY)) {
					name = credentialsToken.substring(credentialsToken.indexOf('=')+1);
				}
				else if (credentialsToken.startsWith(OAUTH_TOKEN_SECRET_KEY)) {
					secret = credentialsToken.substring(credentialsToken.indexOf('=')+1);
				}
				else if (credentialsToken.startsWith(OAUTH_TOKEN_KEY)) {
					token = credentialsToken.substring(credentialsToken.indexOf('=')+1);
				}
			}

			ContentValues[] values = new ContentValues[1];
			values[0] = new ContentValues(11);
			StringBuilder userId = new StringBuilder(128);
			
			userId.append(DB.Accounts.TYPE_TWITTER);
			userId.append('#');
			userId.append(id);
			
			values[0].put("_id", userId.toString());
			values[0].put("accounts_name", name);
			values[0].put("accounts_added_index", System.currentTimeMillis());
			values[0].put("accounts_type", DB.Accounts.TYPE_TWITTER);
			values[0].put("accounts_token", token);
			values[0].put("accounts_secret", secret);
			
			// Unlike parseAccount, this always inserts and never tries an update, and it writes no
			// full name or avatar.
			DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, values);
			DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
			
			data.setAuxData(userId.toString());
		}
		else {
			Utils.printLogInfo(TAG, "Connection error");
			data.setAuxData("");
		}
	}

	private static void parseAccountSettings(CollectedData data) {
		JsonParser jp = null;

		// A null or "null" body returns without touching the aux data or geoTagging, and the body
		// is not cleared on this path.
		if (getStringObject(data.getHttpData()) == null) {
			return;
		}

		try {
			jp = JSON_FACTORY.createJsonParser(data.getHttpData());
			if (jp.nextToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String name = jp.getCurrentName();
					jp.nextValue();
				
					if(GEO_ENABLED_KEY.equals(name)) {
						// Only VALUE_TRUE counts; false, null or a string value all give false.
						geoTagging = (jp.getCurrentToken() == JsonToken.VALUE_TRUE) ? true : false;
						data.setAuxData(geoTagging);
						// Stops at the first geo_enabled, so the rest of the object is never read;
						// the parser is closed in finally.
						break;
					}
					else {
						jp.skipChildren();
					}
				}
			}
		}
		catch (Exception ex) {
			Utils.printStackTrace(ex);
		}
		finally {
			if (jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch (IOException e) {
					Utils.printStackTrace(e);
				}
				jp = null;
			}
			data.setHttpData(null);
		}
	}
	
	private static void parseTweetId(CollectedData data) {
		JsonParser jp = null;

		if (getStringObject(data.getHttpData()) == null) {
			// -1 signals failure here, while success stores the id as a Long.
			data.setAuxData(-1);
			return;
		}

    	// The account is only checked for existence; an unknown account id ends with -1 before the
    	// body is parsed.
    	Account account = AccountManager.getAccount(data.getAccountId());
    	if (account == null) {
			data.setAuxData(-1);
			return;
    	}

		try {
			jp = JSON_FACTORY.createJsonParser(data.getHttpData());
			// A new parser has no current token yet, so this step advances onto the opening
			// START_OBJECT before the field loop runs.
			if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
				jp.nextToken();
			}

    		while (jp.nextToken() != JsonToken.END_OBJECT) {
    			String name = jp.getCurrentName();
    			jp.nextValue();
    			
    			if (ID_KEY.equals(name)) {
    				String tweetId = jp.getText();
    				// For example, "id":123456 gives 123456 as a Long; a body with no top-level id
    				// leaves the aux data unchanged.
    				data.setAuxData(Long.parseLong(tweetId));
    			}
    			else {
    				jp.skipChildren();
    			}
        	}
			
			jp.close();
			jp = null;
		}
		catch (Exception ex) {
			Utils.printStackTrace(ex);
			data.setAuxData(-1);
		}
		finally {
			if (jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch (IOException e) {
					Utils.printStackTrace(e);
				}
				jp = null;
			}
			data.setHttpData(null);
		}
	}
	
	protected static String getStringObject(String text) {
		// Both null and the text "null" in any letter case, such as "NULL", count as no body.
		if (text == null) {
			return null;
		}
		else if (text.equalsIgnoreCase("null")) {
			return null;
		}
		else {
			return text;
		}
	}
	
	/**
	 * Returns the text between the first '>' and the next '<', or between "&gt;" and the next '&'
	 * when the text is entity-encoded. For example "<a href=x>Web</a>" gives "Web". Text not
	 * starting with '<' or "&lt;" is returned unchanged. If no closing marker is found, the result
	 * is "".
	 */
	private static String getLinkText(String text) {
		String ret = text;
		
		int len = text.length();
		int pos = 0;
		boolean encoded = false;
		boolean found = false;
		char c[] = new char[len];
		StringBuilder sb = new StringBuilder(20);
		
		text.getChars(0, len, c, 0);
		
		// Only the first character, or the first four for "&lt;", decides whether the text is
		// treated as markup.
		if (c[0] == '<') {
			encoded = false;
		}
		else if (c[0] == '&' && c[1] == 'l' && c[2] == 't' && c[3] == ';') {
			encoded = true;
		}
		else {
			return text;
		}

		// In encoded text the bound leaves room for the four characters of "&gt;".
		while (pos < len - (encoded ? 4 : 1)) {
			if (encoded) {
				if (c[pos] == '&' && c[pos+1] == 'g' && c[pos+2] == 't' && c[pos+3] == ';') {
					found = true;
				}
				else {
					found = false;
				}
			}
			else {
				if (c[pos] == '>') {
					found = true;
				}
				else {
					found = false;
				}
			}
			
			
			if (found) {
				// In encoded text any '&' ends the link text, not only "&lt;".
				for (int i = pos+(encoded ? 4 : 1); i < len; i++) {
					if (encoded) {
						if (c[i] == '&') {
							break;
						}						
					}
					else {
						if (c[i] == '<') {
							break;
						}
					}
					sb.append(c[i]);
				}
				// Only the first opening marker is used, and any later one is never examined.
				break;
			}
			pos++;
		}
		
		// When no marker is found within the loop bound, sb stays empty and this returns "".
		ret = sb.toString();
		
		return ret;
	}
}
