/*
 * Parses JSON responses for social-network requests and turns them into content-provider rows for
 * accounts, feeds, posts, authors, people, profiles, friend lists, albums and photos.
 * parseResponse is the single entry point. It opens one streaming Jackson parser on the ungzipped
 * HTTP body, hands it to a private parser chosen by the request's parser type, then closes the
 * parser and the connection. Each private parser reads its inputs from the request's aux data
 * array, walks the tokens, batches ContentValues and writes them with bulkInsert, update or
 * delete. Most then replace the aux data with a result (a count, an id, a Bundle, or a failure
 * value such as 0, -1 or an empty string) for the caller. getStringObject, parseUser,
 * getLargePicture and getTime are shared helpers for cleaning text, reading author objects,
 * rewriting picture URLs and computing a next birthday.
 */
package com.belvania.spatio.core.facebook;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import com.belvania.spatio.core.Account;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.util.AndroidHttpClient;
import com.belvania.spatio.util.CollectedData;
import com.belvania.spatio.util.Config;
import com.belvania.spatio.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class FacebookParser {
	/**
	 * Log tag passed to every Utils.printLogInfo call in this class.
	 */
	private final static String TAG = "FACEBOOK.PARSER";

	// keys
	private final static String DATA_KEY = "data";
	/**
	 * Field names are compared case-insensitively with equalsIgnoreCase against the parser's
	 * current field name. The same constant serves at several nesting levels: NAME_KEY is read for
	 * a post's link name, an application, a place, a user, an album and a photo.
	 */
	private final static String ID_KEY = "id";
	private final static String NAME_KEY = "name";
	private final static String CATEGORY_KEY = "category";
	private final static String ACCESS_TOKEN_KEY = "access_token";
	// feed keys
	private final static String FROM_KEY = "from";
	private final static String TO_KEY = "to";
	private final static String CREATED_TIME_KEY = "created_time";
	private final static String UPDATED_TIME_KEY = "updated_time";
	private final static String MESSAGE_KEY = "message";
	private final static String STORY_KEY = "story";
	private final static String PICTURE_KEY = "picture";
	private final static String SOURCE_KEY = "source";
	private final static String LINK_KEY = "link";
	private final static String CAPTION_KEY = "caption";
	private final static String DESCRIPTION_KEY = "description";
	private final static String TYPE_KEY = "type";
	private final static String APPLICATION_KEY = "application";
	private final static String LIKES_KEY = "likes";
	private final static String COMMENTS_KEY = "comments";
	private final static String SHARES_KEY = "shares";
	private final static String PRIVACY_KEY = "privacy";
	private final static String COUNT_KEY = "count";
	private final static String OBJECT_ID_KEY = "object_id";
	private final static String PLACE_KEY = "place";
	private final static String LOCATION_KEY = "location";
	private final static String LATITUDE_KEY = "latitude";
	private final static String LONGITUDE_KEY = "longitude";
	// types
	private final static String TYPE_STATUS = "status";
	private final static String TYPE_LINK = "link";
	private final static String TYPE_PHOTO = "photo";
	private final static String TYPE_VIDEO = "video";
	// more keys
	private final static String MUSIC_KEY = "music";
	private final static String LIKE_COUNT_KEY = "like_count";
	private final static String SCHOOL_KEY = "school";
	private final static String EMPLOYER_KEY = "employer";
	private final static String POSITION_KEY = "position";
	// profiles keys
	private final static String EMAIL_KEY = "email";
    private final static String BIO_KEY = "bio";
	private final static String BIRTHDAY_KEY = "birthday";
	private final static String WEBSITE_KEY = "website";
	private final static String GENDER_KEY = "gender";
	private final static String POLITICAL_KEY = "political";
	private final static String HOMETOWN_KEY = "hometown";
	private final static String COUNTRY_KEY = "country";
	private final static String CITY_KEY = "city";
	private final static String QUOTES_KEY = "quotes";
	private final static String COVER_KEY = "cover";
	private final static String ACTIVITIES_KEY = "activities";
	private final static String BOOKS_KEY = "books";
	private final static String MOVIES_KEY = "movies";
	private final static String WORK_KEY = "work";
	private final static String EDUCATION_KEY = "education";
	private final static String YEAR_KEY = "year";
	private final static String PHONE_KEY = "phone";
	// page profile keys
	private final static String FOUNDED_KEY = "founded";
	private final static String COMPANY_OVERVIEW_KEY = "company_overview";
	private final static String MISSION_KEY = "mission";
	private final static String ABOUT_KEY = "about";
	private final static String PRODUCTS_KEY = "products";
	private final static String COVER_PHOTO_KEY = "cover_photo";
	private final static String COMPANY_NAME_KEY = "company_name";
	private final static String SUBCATEGORY_KEY = "subcategory";
	private final static String STARRING_KEY = "starring";
	private final static String DIRECTED_BY_KEY = "directed_by";
	private final static String PLOT_OUTLINE_KEY = "plot_outline";
	private final static String RELEASE_DATE_KEY = "release_date";
	private final static String GENRE_KEY = "genre";
	private final static String STUDIO_KEY = "studio";
	private final static String RECORD_LABEL_KEY = "record_label";
	private final static String PERSONAL_INFO_KEY = "personal_info";
	private final static String PERSONAL_INTERESTS_KEY = "personal_interests";

	// parser types for CollectedData
	protected final static int TYPE_PARSER_NONE = 0;
	protected final static int TYPE_PARSER_ACCOUNT = 1;
	protected final static int TYPE_PARSER_NEWS_FEED = 2;
	protected final static int TYPE_PARSER_WALL_FEED = 3;
	protected final static int TYPE_PARSER_COMMENTS_FEED = 4;
	protected final static int TYPE_PARSER_FRIENDS = 5;
	protected final static int TYPE_PARSER_PAGES = 6;
	protected final static int TYPE_PARSER_FRIENDLISTS = 7;
	protected final static int TYPE_PARSER_MY_PAGES = 8;
	protected final static int TYPE_PARSER_COMMENT = 9;
	protected final static int TYPE_PARSER_PROFILE_USER = 10;
	protected final static int TYPE_PARSER_PROFILE_PAGE = 11;
	protected final static int TYPE_PARSER_LIKE = 12;
	protected final static int TYPE_PARSER_LIKE_COMMENT = 13;
	protected final static int TYPE_PARSER_DELETE = 14;
	protected final static int TYPE_PARSER_DELETE_COMMENT = 15;
	protected final static int TYPE_PARSER_POST = 16;
	protected final static int TYPE_PARSER_PROFILE_USERID = 17;
	protected final static int TYPE_PARSER_LIKERS = 18;
	protected final static int TYPE_PARSER_PLACES = 19;
	protected final static int TYPE_PARSER_ALBUMS = 20;
	protected final static int TYPE_PARSER_PHOTOS = 21;
	protected final static int TYPE_PARSER_SEARCH_USERS = 22;
	
	/**
	 * Created on the first parseResponse call and reused for every later response; it only builds
	 * parsers and holds no per-response state.
	 */
	private static JsonFactory JSON_FACTORY = null;
	
	private FacebookParser() {
		// nothing to do here
	}
	
	/**
	 * Runs one response through the parser matching its type. After this returns, the request's
	 * aux data holds whatever result that parser wrote, or the original request values if no
	 * parser set one.
	 */
	protected static void parseResponse(final CollectedData data) {
		if (JSON_FACTORY == null) {
			JSON_FACTORY = new JsonFactory();
		}
		// Read before the body is opened so the dispatch below still runs, and the chosen parser
		// can report its own failure value, even when opening the body throws.
		final int parserType = data.getParserType();
		JsonParser jp = null;
		try {
			// getUngzippedContent supplies the body stream, so compressed and plain responses
			// reach the JSON parser the same way.
			jp = JSON_FACTORY.createJsonParser(AndroidHttpClient.getUngzippedContent(data.getHttpEntity()));
		} catch (final Exception e) {
			// jp stays null and aux data keeps the request's values: the chosen parser then fails
			// in its own try and sets its own failure value, the one its callers read.
			Utils.printStackTrace(e);
			data.closeConnection();
		}
		// A type with no case here, such as TYPE_PARSER_NONE, parses nothing and leaves the aux
		// data as the request set it; the stream and connection are still closed below.
		switch (parserType) {
		case TYPE_PARSER_ACCOUNT:
			parseAccount(jp, data);
			break;
		case TYPE_PARSER_NEWS_FEED:
		case TYPE_PARSER_WALL_FEED:
		case TYPE_PARSER_COMMENTS_FEED:
			parseFeed(jp, data, parserType);
			break;
		case TYPE_PARSER_FRIENDS:
		case TYPE_PARSER_PAGES:
		case TYPE_PARSER_MY_PAGES:
		case TYPE_PARSER_LIKERS:
		case TYPE_PARSER_SEARCH_USERS:
			parsePeople(jp, data, parserType);
			break;
		case TYPE_PARSER_FRIENDLISTS:
			parseLists(jp, data);
			break;
		case TYPE_PARSER_COMMENT:
			parseComment(jp, data);
			break;
		case TYPE_PARSER_PROFILE_USER:
			parseProfileUser(jp, data);
			break;
		case TYPE_PARSER_PROFILE_PAGE:
			parseProfilePage(jp, data);
			break;
		case TYPE_PARSER_LIKE:
		case TYPE_PARSER_LIKE_COMMENT:
			parseLike(jp, data);
			break;
		case TYPE_PARSER_DELETE:
		case TYPE_PARSER_DELETE_COMMENT:
			parseDelete(jp, data, parserType);
			break;
		case TYPE_PARSER_POST:
			parsePost(jp, data);
			break;
		case TYPE_PARSER_PROFILE_USERID:
			parseProfileUserId(jp, data);
			break;
		case TYPE_PARSER_PLACES:
			parsePlaces(jp, data);
			break;
		case TYPE_PARSER_ALBUMS:
			parseAlbums(jp, data);
			break;
		case TYPE_PARSER_PHOTOS:
			parsePhotos(jp, data);
			break;
		}
		// Most parsers close jp themselves; the isClosed check avoids a second close and covers
		// parsers that return early or never reach their own close.
		if (jp != null && !jp.isClosed()) {
			try {
				jp.close();
			} catch (final IOException e) {
				Utils.printStackTrace(e);
			}
		}
		// closeConnection is reached from several places for one response (each parser's body, its
		// finally block and here), so it is called more than once on the same data object.
		data.closeConnection();
	}

	// parsers
	
	/** @param data aux data will be account id or empty string */
	private static void parseAccount(final JsonParser jp, final CollectedData data) {
		// aux data on entry holds the access token at index 0 and its expiry as a Long at index 1.
		// Both casts run before the try, so a missing or mistyped element throws out of this
		// method and no aux result is written.
		final String token = (String)data.getAuxData()[0];
		final long expiresIn = (Long)data.getAuxData()[1];
		
		String userId = null;
		// One-element arrays because bulkInsert takes a ContentValues array; element 0 is filled
		// in place while the JSON is read.
		final ContentValues[] accountValues = {new ContentValues(10)};
		final ContentValues[] authorValues = {new ContentValues(5)};
		// Collects the composite account key: the account type code, '#', then the user id. It
		// stays empty if the response has no id field.
		final StringBuilder accountId = new StringBuilder(64);
		
		try {
			// Only a top-level JSON object is read; any other first token skips straight to the
			// database writes with no user id.
			JsonToken jsonToken = jp.nextToken();
			if (jsonToken == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					// Common pattern in this class: nextToken lands on a FIELD_NAME,
					// getCurrentName returns the key, and nextValue steps onto that key's value so
					// getText or a nested loop can read it.
					final String userKey = jp.getCurrentName();
					jp.nextValue();
					if (ID_KEY.equals(userKey)) {
						userId = jp.getText();
						authorValues[0].put("_id", userId);
						accountId.append(DB.Accounts.TYPE_FACEBOOK);
						accountId.append('#');
						accountId.append(userId);
					} else if (NAME_KEY.equals(userKey)) {
						accountValues[0].put("accounts_fullname", jp.getText());
						// The one name fills the account's full name, its display name and the
						// author's full name.
						accountValues[0].put("accounts_name", jp.getText());
						authorValues[0].put("facebook_authors_full_name", jp.getText());
					} else {
						// skipChildren jumps over a nested object or array to its matching end
						// token and does nothing on a scalar. This keeps the loop aligned on the
						// next field name of this object.
						jp.skipChildren();
					}
				}
			}
			
			// Closing here means the connection is not held open during the content-provider
			// writes that follow. The finally block repeats both calls for paths that throw first.
			jp.close();
			data.closeConnection();
			// Account columns other than the name are filled only when the response carried an id.
			// Without an id the account row gets only the name columns.
			if (userId != null) {
				accountValues[0].put("accounts_added_index", System.currentTimeMillis());
				// Each successful login resets the saved home position and scroll offset of the
				// account to 0.
				accountValues[0].put("accounts_home_pos", 0);
				accountValues[0].put("accounts_home_y", 0);
				accountValues[0].put("accounts_type", DB.Accounts.TYPE_FACEBOOK);
				// The avatar is a URL, not image data: FACEBOOK_GRAPH_URL + "/" + userId +
				// "/picture". For id 42 it ends in "/42/picture".
				accountValues[0].put("accounts_avatar_url", Config.FACEBOOK_GRAPH_URL + "/" + userId + "/picture");
				accountValues[0].put("accounts_token", token);
				accountValues[0].put("accounts_expire", expiresIn);
			}
			// Update first, insert only when no row matched the composite _id. This acts as an
			// upsert, so logging in again refreshes the token and expiry of the existing row
			// instead of adding a second one.
			int count = DbProvider.contentResolver.update(DB.Accounts.URI, accountValues[0],
					"_id=?", new String[]{accountId.toString()});
			if (count == 0) {
				// _id goes into the values only for the insert; the update matched on it through
				// the selection instead.
				accountValues[0].put("_id", accountId.toString());
				DbProvider.contentResolver.bulkInsert(DB.Accounts.URI, accountValues);
			}
			// Observers of the accounts URI are told the row changed; the false argument asks for
			// no sync.
			DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
			authorValues[0].put("facebook_authors_avatar_url", Config.FACEBOOK_GRAPH_URL + "/" + userId + "/picture");
			// The logged-in user is also written as an author so posts by this user can resolve a
			// name and avatar.
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI, authorValues);
			// Success result: the composite account key, e.g. the Facebook type code followed by
			// "#42" for user id 42.
			data.setAuxData(accountId.toString());
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			// Any exception while reading or writing leaves the empty string as the result, which
			// callers read as failure.
			data.setAuxData("");
		} finally {
			if (jp != null && !jp.isClosed()) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}

	/**
	 * @param data aux data will be the number of parsed posts
	 */
	private static void parseFeed(final JsonParser jp, final CollectedData data, final int parserType) {
		// feed types: 0-news, 1-wall, 2-comments
		int feedType = DB.Facebook.Feeds.TYPE_NEWS;
		// Maps the parser type to the feed type stored in each feed row. An unexpected type keeps
		// the TYPE_NEWS default set just above.
		switch (parserType) {
		case TYPE_PARSER_NEWS_FEED:
			feedType = DB.Facebook.Feeds.TYPE_NEWS;
			break;
		case TYPE_PARSER_WALL_FEED:
			feedType = DB.Facebook.Feeds.TYPE_WALL;
			break;
		case TYPE_PARSER_COMMENTS_FEED:
			feedType = DB.Facebook.Feeds.TYPE_COMMENTS;
			break;
		}
		final ArrayList<ContentValues> feedValuesList = new ArrayList<ContentValues>(100);
		final ArrayList<ContentValues> authorValuesList = new ArrayList<ContentValues>(100);
		final ArrayList<ContentValues> postValuesList = new ArrayList<ContentValues>(100);
		// aux data on entry is [owner id, notify flag, requested-newer flag]. The owner id is
		// stored in every feed row and is part of its unique id.
		final String accountId = data.getAccountId();
		final String ownerId = (String)data.getAuxData()[0];
		final boolean notifyMe = (Boolean)data.getAuxData()[1];
		// True when this page holds items newer than those already stored; together with a news
		// feed it triggers the home-position shift after the inserts.
		final boolean requestedNewer = (Boolean)data.getAuxData()[2];

		try {
			JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String key = jp.getCurrentName();
					jp.nextValue();
					// Only the "data" array is walked; each of its elements is one post or, for
					// the comments feed, one comment.
					if (DATA_KEY.equalsIgnoreCase(key)) {
						// Each pass of this loop starts on the START_OBJECT of one item, so the
						// inner loop below reads that item's fields up to its END_OBJECT.
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							final ContentValues feedValues = new ContentValues(6);
							final ContentValues postValues = new ContentValues(26);
							final ContentValues fromAuthorValues = new ContentValues(4);
							final ArrayList<ContentValues> toAuthorValues = new ArrayList<ContentValues>(10);
							// Per-item state. Counts are kept as the JSON text, and "empty" stays
							// true until the item shows a message, story, link or owned picture.
							String postId = null, commentsCount = null, likesCount = null;
							boolean likeIt = false, empty = true;
							// post types: 0-status, 1-link, 2-photo, 3-video, 4-comment, -1 unknown
							int type = -1;
							String objectId = null, picUrl = null, sharesCount = null;
							boolean weird = false;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								final String itemKey = jp.getCurrentName();
								jp.nextValue();
								// Once an item is marked weird, every later field is skipped.
								// Fields read before the id are still parsed, but the item is
								// dropped at the end.
								if (weird == true) {
									// if it is weird... then just ignore it
									jp.skipChildren();
								}else if (ID_KEY.equalsIgnoreCase(itemKey)) { // id
									postId = jp.getText();
									// A missing id, or one starting with "0_", marks the item
									// weird, so it produces no feed, post or author rows.
									if (TextUtils.isEmpty(postId) || postId.startsWith("0_")) {
										// missing or invalid id
										weird = true;
									} else {
										postValues.put("facebook_posts_my_post_id", postId);
									}
								} else if (FROM_KEY.equalsIgnoreCase(itemKey)) { // from
									// parseUser returns a list, and get(0) takes the first author.
									// A "from" value that yields no author makes get(0) throw,
									// which sends the whole page to the catch with result 0.
									fromAuthorValues.putAll(parseUser(jp).get(0));
			                        final String fromId = fromAuthorValues.getAsString("_id");
			                        postValues.put("facebook_posts_from_id", fromId);
								} else if (feedType != DB.Facebook.Feeds.TYPE_COMMENTS && TO_KEY.equalsIgnoreCase(itemKey)) { // to
									toAuthorValues.addAll(parseUser(jp));
									final int usersCount = toAuthorValues.size();
									final String users[] = new String[usersCount];
		                            for (int i = 0; i < usersCount; ++i) {
		                                // Recipient names are joined with ", ", e.g. authors Ann
		                                // and Bob give "Ann, Bob". A recipient without a name
		                                // contributes the text "null" from TextUtils.join.
		                                users[i] = toAuthorValues.get(i).getAsString("facebook_authors_full_name");
		                            }
		                            postValues.put("facebook_posts_to_user", TextUtils.join(", ", users));
								} else if (CREATED_TIME_KEY.equalsIgnoreCase(itemKey)) { // created_time
									// Appending "000" turns a whole-second epoch value into
									// milliseconds as text, e.g. "1300000000" becomes
									// "1300000000000".
									postValues.put("facebook_posts_created_date", jp.getText() + "000");
								} else if (UPDATED_TIME_KEY.equalsIgnoreCase(itemKey)) { // updated_time
									postValues.put("facebook_posts_updated_date", jp.getText() + "000");
								} else if (MESSAGE_KEY.equalsIgnoreCase(itemKey)) { // message
									// getStringObject turns a literal "null" into null. An empty
									// result stores an explicit NULL and leaves the item counted
									// as empty.
									String txt = getStringObject(jp.getText());
									if (TextUtils.isEmpty(txt)) {
										postValues.putNull("facebook_posts_message");
									} else {
										empty = false;
										postValues.put("facebook_posts_message", txt.trim());
									}
								} else if (STORY_KEY.equalsIgnoreCase(itemKey)) { // story
									String txt = getStringObject(jp.getText());
									if (TextUtils.isEmpty(txt)) {
										postValues.putNull("facebook_posts_message");
									} else {
										empty = false;
										postValues.put("facebook_posts_message", txt.trim());
									}
								} else if (PICTURE_KEY.equalsIgnoreCase(itemKey)) { // picture
									// Kept aside rather than stored: which column gets it depends
									// on the type and object id, and those may appear later in the
									// item.
									picUrl = jp.getText();
								} else if (SOURCE_KEY.equalsIgnoreCase(itemKey)) { // source
									String txt = jp.getText();
									postValues.put("facebook_posts_source_url", txt);
								} else if (LINK_KEY.equalsIgnoreCase(itemKey)) { // link
									String txt = jp.getText();
									if (TextUtils.isEmpty(txt)) {
										postValues.putNull("facebook_posts_link_url");
									} else {
										empty = false;
										postValues.put("facebook_posts_link_url", txt);
									}
								} else if (NAME_KEY.equalsIgnoreCase(itemKey)) { // name
									String txt = getStringObject(jp.getText());
									if (TextUtils.isEmpty(txt)) {
										postValues.putNull("facebook_posts_link_name");
									} else {
										postValues.put("facebook_posts_link_name", txt.trim());
									}
								} else if (CAPTION_KEY.equalsIgnoreCase(itemKey)) { // caption
									String txt = getStringObject(jp.getText());
									if (TextUtils.isEmpty(txt)) {
										postValues.putNull("facebook_posts_link_caption");
									} else {
										postValues.put("facebook_posts_link_caption", txt.trim());
									}
								} else if (DESCRIPTION_KEY.equalsIgnoreCase(itemKey)) { // description
									String txt = getStringObject(jp.getText());
									if (TextUtils.isEmpty(txt)) {
										postValues.putNull("facebook_posts_link_description");
									} else {
										postValues.put("facebook_posts_link_description", txt.trim());
									}
	
								} else if (TYPE_KEY.equalsIgnoreCase(itemKey)) { // type
									final String txt = jp.getText();
									// Only the four known type strings set a type; the check below
									// logs anything else and leaves the type column unset.
									if (txt.equals(TYPE_STATUS)) {
										type = DB.Facebook.Posts.TYPE_STATUS;
									} else if (txt.equals(TYPE_LINK)) {
										type = DB.Facebook.Posts.TYPE_LINK;
									} else if (txt.equals(TYPE_PHOTO)) {
										type = DB.Facebook.Posts.TYPE_PHOTO;
									} else if (txt.equals(TYPE_VIDEO)) {
										type = DB.Facebook.Posts.TYPE_VIDEO;
									}
									if (type < 0) {
										// unknown type, ignore it
										Utils.printLogInfo(TAG, "unknown type: ", txt);
									} else {
										postValues.put("facebook_posts_type", type);
									}
								} else if (OBJECT_ID_KEY.equalsIgnoreCase(itemKey)) { // object id
									objectId = jp.getText();
								} else if (APPLICATION_KEY.equalsIgnoreCase(itemKey)) { // application
									// Only the application's name is kept, as the "via" column. A
									// non-object value is left where it is, and the next field
									// read continues after it.
									token = jp.getCurrentToken();
									if (token.equals(JsonToken.START_OBJECT)) {
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											final String appKey = jp.getCurrentName();
											jp.nextValue();
											if (NAME_KEY.equalsIgnoreCase(appKey)) { // application name
												postValues.put("facebook_posts_via", jp.getText());
											} else {
												jp.skipChildren();
											}
										}
									}
								} else if (feedType == DB.Facebook.Feeds.TYPE_COMMENTS && LIKE_COUNT_KEY.equalsIgnoreCase(itemKey)) { // like count
									likesCount = jp.getText();
								} else if (feedType != DB.Facebook.Feeds.TYPE_COMMENTS && LIKES_KEY.equalsIgnoreCase(itemKey)) { // likes
									token = jp.getCurrentToken();
									if (token.equals(JsonToken.START_OBJECT)) {
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											final String likesKey = jp.getCurrentName();
											jp.nextValue();
											if (COUNT_KEY.equalsIgnoreCase(likesKey)) { // like count
												likesCount = jp.getText();
											} else if (DATA_KEY.equalsIgnoreCase(likesKey)) { // data
												// Each liker object is scanned for its id. likeIt
												// becomes true when any liker id equals the service
												// id of the account that fetched the feed.
												while (jp.nextToken() != JsonToken.END_ARRAY) {
													while (jp.nextToken() != JsonToken.END_OBJECT) {
														final String likeKey = jp.getCurrentName();
														jp.nextValue();
														if (ID_KEY.equalsIgnoreCase(likeKey)) {
															final String id = jp.getText();
															if (id.equals(AccountManager.getServiceId(accountId))) {
																likeIt = true;
															}
														} else {
															jp.skipChildren();
														}
													}
												}
											} else {
												jp.skipChildren();
											}
										}
									}
								} else if (feedType != DB.Facebook.Feeds.TYPE_COMMENTS && COMMENTS_KEY.equalsIgnoreCase(itemKey)) { // comments
									// Only the comments count is taken; the comment bodies inside
									// this object are skipped.
									token = jp.getCurrentToken();
									if (token.equals(JsonToken.START_OBJECT)) {
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											final String commentsKey = jp.getCurrentName();
											jp.nextValue();
											if (COUNT_KEY.equalsIgnoreCase(commentsKey)) { // comment count
												commentsCount = jp.getText();
											} else {
												jp.skipChildren();
											}
										}
									}
								} else if (feedType != DB.Facebook.Feeds.TYPE_COMMENTS && SHARES_KEY.equalsIgnoreCase(itemKey)) { // shares
									token = jp.getCurrentToken();
									if (token.equals(JsonToken.START_OBJECT)) {
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											final String sharesKey = jp.getCurrentName();
											jp.nextValue();
											if (COUNT_KEY.equalsIgnoreCase(sharesKey)) { // share count
												sharesCount = jp.getText();
											} else {
												jp.skipChildren();
											}
										}
									}
								} else if (PRIVACY_KEY.equalsIgnoreCase(itemKey)) { // privacy
									token = jp.getCurrentToken();
									if (token.equals(JsonToken.START_OBJECT)) {
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											final String privacyKey = jp.getCurrentName();
											jp.nextValue();
											if (DESCRIPTION_KEY.equalsIgnoreCase(privacyKey)) { // privacy
												postValues.put("facebook_posts_privacy", jp.getText());
											} else {
												jp.skipChildren();
											}
										}
									}
								} else if (feedType != DB.Facebook.Feeds.TYPE_COMMENTS && PLACE_KEY.equalsIgnoreCase(itemKey)) { // place
									token = jp.getCurrentToken();
									if (token.equals(JsonToken.START_OBJECT)) {
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											final String placeKey = jp.getCurrentName();
											jp.nextValue();
											if (NAME_KEY.equalsIgnoreCase(placeKey)) { // name
												postValues.put("facebook_posts_location", jp.getText());
											} else if (LOCATION_KEY.equalsIgnoreCase(placeKey)) { // location
												token = jp.getCurrentToken();
												if (token.equals(JsonToken.START_OBJECT)) {
													while (jp.nextToken() != JsonToken.END_OBJECT) {
														final String locationKey = jp.getCurrentName();
														jp.nextValue();
														if (LATITUDE_KEY.equalsIgnoreCase(locationKey)) { // latitude
															postValues.put("facebook_posts_latitude", jp.getText());
														} else if (LONGITUDE_KEY.equalsIgnoreCase(locationKey)) { // longitude
															postValues.put("facebook_posts_longitude", jp.getText());
														} else {
															jp.skipChildren();
														}
													}
												}
											} else {
												jp.skipChildren();
											}
										}
									}
								} else {
									// Unhandled keys, and keys excluded for the comments feed, are
									// skipped whole.
									jp.skipChildren();
								}
							}
							// without an object id the picture is a link thumbnail,
							// otherwise it is the post's own picture
							if (type == DB.Facebook.Posts.TYPE_STATUS || type == DB.Facebook.Posts.TYPE_PHOTO || type == DB.Facebook.Posts.TYPE_LINK || type == DB.Facebook.Posts.TYPE_VIDEO) {
								if (TextUtils.isEmpty(objectId)) {
									postValues.put("facebook_posts_link_picture_url", getLargePicture(picUrl));
								} else if (!TextUtils.isEmpty(picUrl)) {
									// A picture that belongs to the post counts as content, so a
									// photo post without text is still kept.
									empty = false;
									postValues.put("facebook_posts_picture_url", getLargePicture(picUrl));
								}
							}
							// Order of checks: weird items are dropped first, then empty ones;
							// only the rest produce rows.
							if (weird) {
								// it is weird... then just ignore it
								Utils.printLogInfo(TAG, "weird post! ignored: ", postId);
							} else if (empty) {
								// and we don't add the post if it is empty
								Utils.printLogInfo(TAG, "empty post! ignored: ", postId, ", type: ", type);
							} else {
								// The feed row links an account, a post and an owner for one feed
								// type; the post's content goes to the posts table.
								feedValues.put("facebook_feeds_account_id", accountId);
								feedValues.put("facebook_feeds_post_id", postId);
								feedValues.put("facebook_feeds_owner_id", ownerId);
								feedValues.put("facebook_feeds_feed_type", feedType);
								// The unique id is the hash of accountId + postId + ownerId +
								// feedType joined as text. For example "a1", "p9", "o3" and type 1
								// hash the string "a1p9o31", so the same post seen again in the
								// same feed maps to the same _id.
								final StringBuilder sbUniqueId = new StringBuilder(128);
								sbUniqueId.append(accountId);
								sbUniqueId.append(postId);
								sbUniqueId.append(ownerId);
								sbUniqueId.append(feedType);
								feedValues.put("_id", sbUniqueId.toString().hashCode());
								feedValuesList.add(feedValues);
								
								postValues.put("facebook_posts_account_id", accountId);
								// Missing counts are stored as "0" rather than NULL.
								postValues.put("facebook_posts_comments_count", (commentsCount == null) ? "0" : commentsCount);
								postValues.put("facebook_posts_likes_count", (likesCount == null) ? "0" : likesCount);
								postValues.put("facebook_posts_shares_count", (sharesCount == null) ? "0" : sharesCount);
								postValues.put("facebook_posts_is_liked", likeIt ? 1 : 0);
								// Items from the comments feed are stored as comments whatever
								// type field they carried.
								if (parserType == TYPE_PARSER_COMMENTS_FEED) {
									postValues.put("facebook_posts_type", DB.Facebook.Posts.TYPE_COMMENT);
								}
								postValuesList.add(postValues);
								// Authors are collected per kept item, so the same author can
								// appear several times in the batch.
								authorValuesList.add(fromAuthorValues);
								authorValuesList.addAll(toAuthorValues);
							}
						}
					}
				}
			} else {
				// A non-object response gives 0. The return still runs the finally block, which
				// closes the parser and the connection.
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}
			jp.close();
			data.closeConnection();
			// The result is the count bulkInsert reports for the feed rows. It is stored before
			// the posts and authors are written, so an exception in those later inserts replaces
			// it with 0 in the catch.
			final int okCount = DbProvider.contentResolver.bulkInsert(DB.Facebook.Feeds.URI,
					feedValuesList.toArray(new ContentValues[feedValuesList.size()]));
			data.setAuxData(okCount);
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Posts.URI,
					postValuesList.toArray(new ContentValues[postValuesList.size()]));
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI,
					authorValuesList.toArray(new ContentValues[authorValuesList.size()]));
			
			// Only a news-feed page of newer items that inserted at least one row moves the saved
			// home position.
			if (okCount > 0 && feedType == DB.Facebook.Feeds.TYPE_NEWS && requestedNewer == true) {
				// if the requested newer
				final Account account = AccountManager.getAccount(accountId);
				if (account != null) {
					// The stored position moves down by the inserted count, e.g. home position 3
					// with 5 new rows becomes 8. It is changed both on the cached Account and in
					// its database row.
					final int hPos = account.getHomePos() + okCount;
					account.setHomePos(hPos);
					final ContentValues values = new ContentValues(1);
					values.put("accounts_home_pos", hPos);
					DbProvider.contentResolver.update(DB.Accounts.URI,
							values,
							"_id=?",
							new String[]{accountId});
				}
			}
			// Observers are told only when the request asked for it.
			if (notifyMe) {
				DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			// Failure result; the rows built so far are not written.
			data.setAuxData(0);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/** @param data aux data will be the number of inserted feed rows */
	private static void parsePost(final JsonParser jp, final CollectedData data) {
		final String accountId = data.getAccountId();
		final String ownerId = (String)data.getAuxData()[0];
		// Here the feed type arrives as a String in aux data index 1, and it is stored and
		// appended to the unique id as that text.
		final String feedType = (String)data.getAuxData()[1];
		final boolean notifyMe = (Boolean)data.getAuxData()[2];

		final ArrayList<ContentValues> feedValuesList = new ArrayList<ContentValues>(1);
		final ArrayList<ContentValues> authorValuesList = new ArrayList<ContentValues>(1);
		final ArrayList<ContentValues> postValuesList = new ArrayList<ContentValues>(1);

		try {
			JsonToken token = jp.nextToken();
			// A non-object response gives 0; the finally block still closes the parser and the
			// connection.
			if (token != JsonToken.START_OBJECT) {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}
			final ContentValues feedValues = new ContentValues(6);
			final ContentValues postValues = new ContentValues(26);
			final ContentValues fromAuthorValues = new ContentValues(3);
			final ArrayList<ContentValues> toAuthorValues = new ArrayList<ContentValues>(10);
			String postId = null, commentsCount = null, likesCount = null;
			boolean likeIt = false;
			// post types: 0-status, 1-link, 2-photo, 3-video, -1 unknown
			int type = -1;
			String objectId = null, picUrl = null, sharesCount = null;
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				final String itemKey = jp.getCurrentName();
				jp.nextValue();
				// The id is stored without the empty or "0_" checks parseFeed applies.
				if (ID_KEY.equalsIgnoreCase(itemKey)) { // id
					postId = jp.getText();
					postValues.put("facebook_posts_my_post_id", postId);
				} else if (FROM_KEY.equalsIgnoreCase(itemKey)) { // from
					fromAuthorValues.putAll(parseUser(jp).get(0));
                    final String fromId = fromAuthorValues.getAsString("_id");
                    postValues.put("facebook_posts_from_id", fromId);
				} else if (TO_KEY.equalsIgnoreCase(itemKey)) { // to
					// Recipients are always read here, since this path has no comments-feed case
					// to exclude them.
					toAuthorValues.addAll(parseUser(jp));
					final int usersCount = toAuthorValues.size();
					final String users[] = new String[usersCount];
                    for (int i = 0; i < usersCount; ++i) {
                        users[i] = toAuthorValues.get(i).getAsString("facebook_authors_full_name");
                    }
                    postValues.put("facebook_posts_to_user", TextUtils.join(", ", users));
				} else if (CREATED_TIME_KEY.equalsIgnoreCase(itemKey)) { // created_time
					postValues.put("facebook_posts_created_date", jp.getText() + "000");
				} else if (UPDATED_TIME_KEY.equalsIgnoreCase(itemKey)) { // updated_time
					postValues.put("facebook_posts_updated_date", jp.getText() + "000");
				} else if (MESSAGE_KEY.equalsIgnoreCase(itemKey)) { // message
					String txt = getStringObject(jp.getText());
					if (TextUtils.isEmpty(txt)) {
						postValues.putNull("facebook_posts_message");
					} else {
						postValues.put("facebook_posts_message", txt.trim());
					}
				} else if (STORY_KEY.equalsIgnoreCase(itemKey)) { // story
					String txt = getStringObject(jp.getText());
					if (TextUtils.isEmpty(txt)) {
						postValues.putNull("facebook_posts_message");
					} else {
						postValues.put("facebook_posts_message", txt.trim());
					}
				} else if (PICTURE_KEY.equalsIgnoreCase(itemKey)) { // picture
					picUrl = jp.getText();
				} else if (SOURCE_KEY.equalsIgnoreCase(itemKey)) { // source
					String txt = jp.getText();
					postValues.put("facebook_posts_source_url", txt);
				} else if (LINK_KEY.equalsIgnoreCase(itemKey)) { // link
					// Unlike parseFeed, the link is stored as-is, including an empty string, and
					// does not decide whether the post is kept.
					String txt = jp.getText();
					postValues.put("facebook_posts_link_url", txt);
				} else if (NAME_KEY.equalsIgnoreCase(itemKey)) { // name
					String txt = getStringObject(jp.getText());
					if (TextUtils.isEmpty(txt)) {
						postValues.putNull("facebook_posts_link_name");
					} else {
						postValues.put("facebook_posts_link_name", txt.trim());
					}
				} else if (CAPTION_KEY.equalsIgnoreCase(itemKey)) { // caption
					String txt = getStringObject(jp.getText());
					if (TextUtils.isEmpty(txt)) {
						postValues.putNull("facebook_posts_link_caption");
					} else {
						postValues.put("facebook_posts_link_caption", txt.trim());
					}
				} else if (DESCRIPTION_KEY.equalsIgnoreCase(itemKey)) { // description
					String txt = getStringObject(jp.getText());
					if (TextUtils.isEmpty(txt)) {
						postValues.putNull("facebook_posts_link_description");
					} else {
						postValues.put("facebook_posts_link_description", txt.trim());
					}
				} else if (TYPE_KEY.equalsIgnoreCase(itemKey)) { // type
					final String txt = jp.getText();
					if (txt.equals(TYPE_STATUS)) {
						type = DB.Facebook.Posts.TYPE_STATUS;
					} else if (txt.equals(TYPE_LINK)) {
						type = DB.Facebook.Posts.TYPE_LINK;
					} else if (txt.equals(TYPE_PHOTO)) {
						type = DB.Facebook.Posts.TYPE_PHOTO;
					} else if (txt.equals(TYPE_VIDEO)) {
						type = DB.Facebook.Posts.TYPE_VIDEO;
					}
					if (type < 0) {
						// unknown type, ignore it
						Utils.printLogInfo(TAG, "unknown type: ", txt);
					} else {
						postValues.put("facebook_posts_type", type);
					}
				} else if (OBJECT_ID_KEY.equalsIgnoreCase(itemKey)) { // object id
					objectId = jp.getText();
				} else if (APPLICATION_KEY.equalsIgnoreCase(itemKey)) { // application
					token = jp.getCurrentToken();
					if (token.equals(JsonToken.START_OBJECT)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							final String appKey = jp.getCurrentName();
							jp.nextValue();
							if (NAME_KEY.equalsIgnoreCase(appKey)) { // application name
								postValues.put("facebook_posts_via", jp.getText());
							} else {
								jp.skipChildren();
							}
						}
					}
				} else if (LIKES_KEY.equalsIgnoreCase(itemKey)) { // likes
					token = jp.getCurrentToken();
					if (token.equals(JsonToken.START_OBJECT)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							final String likesKey = jp.getCurrentName();
							jp.nextValue();
							if (COUNT_KEY.equalsIgnoreCase(likesKey)) { // like count
								likesCount = jp.getText();
							} else if (DATA_KEY.equalsIgnoreCase(likesKey)) { // data
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										final String likeKey = jp.getCurrentName();
										jp.nextValue();
										if (ID_KEY.equalsIgnoreCase(likeKey)) {
											final String id = jp.getText();
											if (id.equals(AccountManager.getServiceId(accountId))) {
												likeIt = true;
											}
										} else {
											jp.skipChildren();
										}
									}
								}
							} else {
								jp.skipChildren();
							}
						}
					}
				} else if (COMMENTS_KEY.equalsIgnoreCase(itemKey)) { // comments
					token = jp.getCurrentToken();
					if (token.equals(JsonToken.START_OBJECT)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							final String commentsKey = jp.getCurrentName();
							jp.nextValue();
							if (COUNT_KEY.equalsIgnoreCase(commentsKey)) { // comment count
								commentsCount = jp.getText();
							} else {
								jp.skipChildren();
							}
						}
					}
				} else if (SHARES_KEY.equalsIgnoreCase(itemKey)) { // shares
					token = jp.getCurrentToken();
					if (token.equals(JsonToken.START_OBJECT)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							final String sharesKey = jp.getCurrentName();
							jp.nextValue();
							if (COUNT_KEY.equalsIgnoreCase(sharesKey)) { // share count
								sharesCount = jp.getText();
							} else {
								jp.skipChildren();
							}
						}
					}
				} else if (PRIVACY_KEY.equalsIgnoreCase(itemKey)) { // privacy
					token = jp.getCurrentToken();
					if (token.equals(JsonToken.START_OBJECT)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							final String privacyKey = jp.getCurrentName();
							jp.nextValue();
							if (DESCRIPTION_KEY.equalsIgnoreCase(privacyKey)) { // privacy
								postValues.put("facebook_posts_privacy", jp.getText());
							} else {
								jp.skipChildren();
							}
						}
					}
				} else if (PLACE_KEY.equalsIgnoreCase(itemKey)) { // place
					token = jp.getCurrentToken();
					if (token.equals(JsonToken.START_OBJECT)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							final String placeKey = jp.getCurrentName();
							jp.nextValue();
							if (NAME_KEY.equalsIgnoreCase(placeKey)) { // name
								postValues.put("facebook_posts_location", jp.getText());
							} else if (LOCATION_KEY.equalsIgnoreCase(placeKey)) { // location
								token = jp.getCurrentToken();
								if (token.equals(JsonToken.START_OBJECT)) {
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										final String locationKey = jp.getCurrentName();
										jp.nextValue();
										if (LATITUDE_KEY.equalsIgnoreCase(locationKey)) { // latitude
											postValues.put("facebook_posts_latitude", jp.getText());
										} else if (LONGITUDE_KEY.equalsIgnoreCase(locationKey)) { // longitude
											postValues.put("facebook_posts_longitude", jp.getText());
										} else {
											jp.skipChildren();
										}
									}
								}
							} else {
								jp.skipChildren();
							}
						}
					}
				} else {
					jp.skipChildren();
				}
			}
			// The feed row is written even when the id field was missing, in which case postId is
			// null.
			feedValues.put("facebook_feeds_account_id", accountId);
			feedValues.put("facebook_feeds_post_id", postId);
			feedValues.put("facebook_feeds_owner_id", ownerId);
			feedValues.put("facebook_feeds_feed_type", feedType);
			final StringBuilder sbUniqueId = new StringBuilder(128);
			sbUniqueId.append(accountId);
			sbUniqueId.append(postId);
			sbUniqueId.append(ownerId);
			// The text feed type is appended, so the hash matches the one parseFeed computes for
			// the same post only when this string is the decimal form of the same feed-type code.
			sbUniqueId.append(feedType);
			feedValues.put("_id", sbUniqueId.toString().hashCode());
			feedValuesList.add(feedValues);
			
			postValues.put("facebook_posts_account_id", accountId);
			postValues.put("facebook_posts_comments_count", (commentsCount == null) ? "0" : commentsCount);
			postValues.put("facebook_posts_likes_count", (likesCount == null) ? "0" : likesCount);
			postValues.put("facebook_posts_shares_count", (sharesCount == null) ? "0" : sharesCount);
			postValues.put("facebook_posts_is_liked", likeIt ? 1 : 0);
			// without an object id the picture is a link thumbnail,
			// otherwise it is the post's own picture
			if (type == DB.Facebook.Posts.TYPE_STATUS || type == DB.Facebook.Posts.TYPE_PHOTO || type == DB.Facebook.Posts.TYPE_LINK || type == DB.Facebook.Posts.TYPE_VIDEO) {
				if (TextUtils.isEmpty(objectId)) {
					postValues.put("facebook_posts_link_picture_url", getLargePicture(picUrl));
				} else if (!TextUtils.isEmpty(picUrl)) {
					postValues.put("facebook_posts_picture_url", getLargePicture(picUrl));
				}
			}
			
			// Closed before the inserts so the connection is not held during the database work.
			jp.close();
			data.closeConnection();
			postValuesList.add(postValues);
			authorValuesList.add(fromAuthorValues);
			authorValuesList.addAll(toAuthorValues);
			// The result is the feed-row count bulkInsert reports: 1 for an inserted row, or 0 on
			// failure.
			final int okCount = DbProvider.contentResolver.bulkInsert(DB.Facebook.Feeds.URI,
					feedValuesList.toArray(new ContentValues[feedValuesList.size()]));
			data.setAuxData(okCount);
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Posts.URI,
					postValuesList.toArray(new ContentValues[postValuesList.size()]));
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI,
					authorValuesList.toArray(new ContentValues[authorValuesList.size()]));
			if (notifyMe) {
				DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/**
	 * Parses a "data" array of users or pages into people rows tied to an owner and a relationship
	 * type, plus author rows. For the admin's own pages it also writes page account rows.
	 */
	private static void parsePeople(final JsonParser jp, final CollectedData data, final int parserType) {
		// relationship types: 0-likers, 1-friends, 2-my pages, 3-pages, 4-search users
		int peopleType = DB.Facebook.People.TYPE_FRIEND;
		switch (parserType) {
		case TYPE_PARSER_FRIENDS:
			peopleType = DB.Facebook.People.TYPE_FRIEND;
			break;
		case TYPE_PARSER_MY_PAGES:
			peopleType = DB.Facebook.People.TYPE_MY_PAGE;
			break;
		case TYPE_PARSER_PAGES:
			peopleType = DB.Facebook.People.TYPE_PAGE;
			break;
		case TYPE_PARSER_LIKERS:
			peopleType = DB.Facebook.People.TYPE_LIKER;
			break;
		case TYPE_PARSER_SEARCH_USERS:
			peopleType = DB.Facebook.People.TYPE_SEARCH;
			break;
		}
		
		final ArrayList<ContentValues> peopleValuesList = new ArrayList<ContentValues>(100);
		final ArrayList<ContentValues> authorsValuesList = new ArrayList<ContentValues>(100);
		final ArrayList<ContentValues> adminPagesValuesList = new ArrayList<ContentValues>(100);
		
		final String accountId = data.getAccountId();
		// aux data on entry is [owner id, notify flag]. The owner id is the object the list
		// belongs to, for example the post whose likers these are.
		final String ownerId = (String)data.getAuxData()[0];
		final boolean notifyMe = (Boolean)data.getAuxData()[1];
		
		try {
			JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String key = jp.getCurrentName();
					jp.nextValue();
					if (DATA_KEY.equalsIgnoreCase(key)) {
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							final ContentValues peopleValues = new ContentValues(8);
							final ContentValues authorValues = new ContentValues(8);
							final ContentValues adminPagesValues = new ContentValues(8);
							String userId = null;
							String name = null;
							String category = null;
							// pageToken holds the page access token; it is used only for the
							// admin-page account rows.
							String pageToken = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								final String itemKey = jp.getCurrentName();
								jp.nextValue();
								// The id becomes both the people row's user id and the author
								// row's key, which joins the two tables.
								if (ID_KEY.equalsIgnoreCase(itemKey)) { // id
									userId = jp.getText();
									peopleValues.put("facebook_people_user_id", userId);
									authorValues.put("_id", userId);
								} else if (NAME_KEY.equalsIgnoreCase(itemKey)) { // name
									name = jp.getText();
									authorValues.put("facebook_authors_full_name", name);
								} else if (CATEGORY_KEY.equalsIgnoreCase(itemKey)) { // category
									category = getStringObject(jp.getText());
									authorValues.put("facebook_authors_category", category);
								} else if (BIRTHDAY_KEY.equalsIgnoreCase(itemKey)) { // birthday
									// The birthday is stored as the next occurrence in
									// milliseconds, computed by getTime, rather than as the
									// original text.
									final String bDay = getStringObject(jp.getText()).trim();
									authorValues.put("facebook_authors_next_birthday", getTime(bDay));
								} else if (ACCESS_TOKEN_KEY.equalsIgnoreCase(itemKey)) { // access token
									// Only my-pages responses use this token; it becomes the page
									// account's token below.
									pageToken = getStringObject(jp.getText());
								} else {
									jp.skipChildren();
								}
							}
							// applications are not listed among my pages
							if (authorValues.size() > 0 && !TextUtils.isEmpty(name) && !name.equalsIgnoreCase("null")
									&& (peopleType != DB.Facebook.People.TYPE_MY_PAGE || !category.equalsIgnoreCase("Application"))) {
								peopleValues.put("facebook_people_account_id", accountId);
								peopleValues.put("facebook_people_owner_id", ownerId);
								peopleValues.put("facebook_people_relationship_type", peopleType);
								// Each row is stamped with the time it was saved.
								peopleValues.put("facebook_people_saved", System.currentTimeMillis());
								peopleValuesList.add(peopleValues);
								// add also author...
								authorValues.put("facebook_authors_avatar_url", Config.FACEBOOK_GRAPH_URL + "/" + userId + "/picture");
								authorsValuesList.add(authorValues);
								if (peopleType == DB.Facebook.People.TYPE_MY_PAGE) {
									// A page the user administers becomes its own account, keyed
									// as the page account type, '#', then the page id.
									adminPagesValues.put("_id", DB.Accounts.TYPE_FACEBOOK_PAGE + "#" + userId);
									adminPagesValues.put("accounts_avatar_url", Config.FACEBOOK_GRAPH_URL + "/" + userId + "/picture");
									adminPagesValues.put("accounts_name", name);
									adminPagesValues.put("accounts_token", pageToken);
                                    adminPagesValues.put("accounts_secret", accountId); // parent account
									// An expiry of 0 is stored for every page account.
									adminPagesValues.put("accounts_expire", 0);
									adminPagesValues.put("accounts_type", DB.Accounts.TYPE_FACEBOOK_PAGE);
									adminPagesValues.put("accounts_added_index", System.currentTimeMillis());
									adminPagesValuesList.add(adminPagesValues);
									Utils.printLogInfo(TAG, "added one page to list");
								}
							}
						}			
					}
				}
				// The stream is closed before the inserts; the finally block repeats the close for
				// the non-object and exception paths.
				jp.close();
				data.closeConnection();
				// The result is the count bulkInsert reports for the people rows; authors and page
				// accounts are written afterwards.
				final int okCount = DbProvider.contentResolver.bulkInsert(DB.Facebook.People.URI,
						peopleValuesList.toArray(new ContentValues[peopleValuesList.size()]));
				data.setAuxData(okCount);
				DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI,
						authorsValuesList.toArray(new ContentValues[authorsValuesList.size()]));
				// Page accounts are written only for my-pages requests, and in that case the
				// accounts URI is also notified below.
				if (peopleType == DB.Facebook.People.TYPE_MY_PAGE) {
					Utils.printLogInfo(TAG, "insert the list to db");
					DbProvider.contentResolver.bulkInsert(DB.Accounts.URI,
							adminPagesValuesList.toArray(new ContentValues[adminPagesValuesList.size()]));
				}
				if (notifyMe) {
					DbProvider.contentResolver.notifyChange(DB.Facebook.People.URI, null, false);
					if (peopleType == DB.Facebook.People.TYPE_MY_PAGE) {
						DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
					}
				}
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/** @param data aux data will be the number of parsed profiles */
	private static void parseProfileUser(final JsonParser jp, final CollectedData data) {
		final ContentValues[] authorValues = {new ContentValues(8)};
		final ContentValues[] profileValues = {new ContentValues(24)};
		final String accountId = data.getAccountId();
		// aux data on entry is [user id, notify flag]. The stored rows use this id, not any id
		// field in the JSON.
		final String userId = (String)data.getAuxData()[0];
		final boolean notifyMe = (Boolean)data.getAuxData()[1];
		
		try {
			final JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String key = jp.getCurrentName();
					jp.nextValue();
					// The name goes only to the author row, so a response that carries only a name
					// writes nothing.
					if (NAME_KEY.equalsIgnoreCase(key)) {
						authorValues[0].put("facebook_authors_full_name", jp.getText());
					} else if (BIO_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_profiles_bio");
                        } else {
                            profileValues[0].put("facebook_profiles_bio", txt.trim());
                        }
					} else if (BIRTHDAY_KEY.equalsIgnoreCase(key)) {
						String txt = getStringObject(jp.getText());
						if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_profiles_birthday");
                        } else {
                            profileValues[0].put("facebook_profiles_birthday", txt.trim());
                        }
					} else if (EMAIL_KEY.equalsIgnoreCase(key)) {
						// Stored as returned, including null when the text is missing or "null".
						profileValues[0].put("facebook_profiles_email", getStringObject(jp.getText()));
					} else if (WEBSITE_KEY.equalsIgnoreCase(key)) {
						String txt = getStringObject(jp.getText());
						if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_profiles_website");
                        } else {
                            // Website text is trimmed, then doubled newlines are collapsed, then
                            // each space becomes a newline, e.g. "a.com b.com" becomes
                            // "a.com\nb.com".
                            profileValues[0].put("facebook_profiles_website",
                                    txt.trim().replace("\n\n", "\n").replace(' ', '\n'));
                        }
					} else if (QUOTES_KEY.equalsIgnoreCase(key)) {
						String txt = getStringObject(jp.getText());
						if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_profiles_quotes");
                        } else {
                            profileValues[0].put("facebook_profiles_quotes", txt.trim());
                        }
					} else if (GENDER_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_profiles_gender");
                        } else {
                            profileValues[0].put("facebook_profiles_gender", txt.trim());
                        }
					} else if (POLITICAL_KEY.equalsIgnoreCase(key)) {
						String txt = getStringObject(jp.getText());
						if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_profiles_political");
                        } else {
                            profileValues[0].put("facebook_profiles_political", txt.trim());
                        }
					} else if (UPDATED_TIME_KEY.equalsIgnoreCase(key)) {
						// Epoch seconds become milliseconds by appending "000".
						profileValues[0].put("facebook_profiles_last_updated", jp.getText() + "000");
					} else if (COVER_KEY.equalsIgnoreCase(key)) {
                        // These nested loops expect the value to be an object. nextValue has
                        // already stepped onto its START_OBJECT, so each nextToken yields a field
                        // name until the object ends.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            final String coverKey = jp.getCurrentName();
                            jp.nextValue();
                            if (SOURCE_KEY.equalsIgnoreCase(coverKey)) { // picture
                                String picUrl = getStringObject(jp.getText());
                                if (!TextUtils.isEmpty(picUrl)) {
                                    profileValues[0].put("facebook_profiles_cover_url", getLargePicture(picUrl));
                                }
                            } else {
                                jp.skipChildren();
                            }
                        }
					} else if (HOMETOWN_KEY.equalsIgnoreCase(key)) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            final String homeKey = jp.getCurrentName();
                            jp.nextValue();
                            if (NAME_KEY.equalsIgnoreCase(homeKey)) { // name
                                profileValues[0].put("facebook_profiles_hometown", getStringObject(jp.getText()));
                            } else {
                                jp.skipChildren();
                            }
                        }
                    } else if (LOCATION_KEY.equalsIgnoreCase(key)) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            final String locationKey = jp.getCurrentName();
                            jp.nextValue();
                            if (NAME_KEY.equalsIgnoreCase(locationKey)) { // name
                                profileValues[0].put("facebook_profiles_location", getStringObject(jp.getText()));
                            } else {
                                jp.skipChildren();
                            }
                        }
                    } else if (ACTIVITIES_KEY.equalsIgnoreCase(key)) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            final String activitiesKey = jp.getCurrentName();
                            jp.nextValue();
                            if (DATA_KEY.equalsIgnoreCase(activitiesKey)) { // data
                                // Names are joined with ", ", e.g. items A and B first build "A,
                                // B, ".
                                final StringBuilder sb = new StringBuilder(200);
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        final String dataKey = jp.getCurrentName();
                                        jp.nextValue();
                                        if (NAME_KEY.equalsIgnoreCase(dataKey)) { // name
                                            String txt = getStringObject(jp.getText());
                                            if (txt != null) {
                                                sb.append(txt);
                                                sb.append(',');
                                                sb.append(' ');
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                }
                                // Removing the last two characters drops the trailing ", ",
                                // turning "A, B, " into "A, B". An empty list stores nothing.
                                final int sbLen = sb.length();
                                if (sbLen > 0) {
                                    sb.deleteCharAt(sbLen - 1);
                                    sb.deleteCharAt(sbLen - 2);
                                    profileValues[0].put("facebook_profiles_activities", sb.toString());
                                }
                            } else {
                                jp.skipChildren();
                            }
                        }
                    } else if (MUSIC_KEY.equalsIgnoreCase(key)) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            final String musicKey = jp.getCurrentName();
                            jp.nextValue();
                            if (DATA_KEY.equalsIgnoreCase(musicKey)) { // data
                                final StringBuilder sb = new StringBuilder(200);
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        final String dataKey = jp.getCurrentName();
                                        jp.nextValue();
                                        if (NAME_KEY.equalsIgnoreCase(dataKey)) { // name
                                            String txt = getStringObject(jp.getText());
                                            if (txt != null) {
                                                sb.append(txt);
                                                sb.append(',');
                                                sb.append(' ');
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                }
                                final int sbLen = sb.length();
                                if (sbLen > 0) {
                                    sb.deleteCharAt(sbLen - 1);
                                    sb.deleteCharAt(sbLen - 2);
                                    profileValues[0].put("facebook_profiles_music", sb.toString());
                                }
                            } else {
                                jp.skipChildren();
                            }
                        }
                    } else if (BOOKS_KEY.equalsIgnoreCase(key)) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            final String booksKey = jp.getCurrentName();
                            jp.nextValue();
                            if (DATA_KEY.equalsIgnoreCase(booksKey)) { // data
                                final StringBuilder sb = new StringBuilder(200);
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        final String dataKey = jp.getCurrentName();
                                        jp.nextValue();
                                        if (NAME_KEY.equalsIgnoreCase(dataKey)) { // name
                                            String txt = getStringObject(jp.getText());
                                            if (txt != null) {
                                                sb.append(txt);
                                                sb.append(',');
                                                sb.append(' ');
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                }
                                final int sbLen = sb.length();
                                if (sbLen > 0) {
                                    sb.deleteCharAt(sbLen - 1);
                                    sb.deleteCharAt(sbLen - 2);
                                    profileValues[0].put("facebook_profiles_books", sb.toString());
                                }
                            } else {
                                jp.skipChildren();
                            }
                        }
                    } else if (MOVIES_KEY.equalsIgnoreCase(key)) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            final String moviesKey = jp.getCurrentName();
                            jp.nextValue();
                            if (DATA_KEY.equalsIgnoreCase(moviesKey)) { // data
                                final StringBuilder sb = new StringBuilder(200);
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        final String dataKey = jp.getCurrentName();
                                        jp.nextValue();
                                        if (NAME_KEY.equalsIgnoreCase(dataKey)) { // name
                                            String txt = getStringObject(jp.getText());
                                            if (txt != null) {
                                                sb.append(txt);
                                                sb.append(',');
                                                sb.append(' ');
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                }
                                final int sbLen = sb.length();
                                if (sbLen > 0) {
                                    sb.deleteCharAt(sbLen - 1);
                                    sb.deleteCharAt(sbLen - 2);
                                    profileValues[0].put("facebook_profiles_movies", sb.toString());
                                }
                            } else {
                                jp.skipChildren();
                            }
                        }
					} else if (WORK_KEY.equalsIgnoreCase(key)) {
                        // Each work entry gives "employer - position" on its own line, e.g.
                        // employer X with position Y followed by employer Z give "X - Y\nZ\n"
                        // before the last newline is removed.
                        final StringBuilder sb = new StringBuilder(200);
					    // The value is an array, so each nextToken lands either on an entry's
					    // START_OBJECT or on END_ARRAY.
					    while (jp.nextToken() != JsonToken.END_ARRAY) {
	                        while (jp.nextToken() != JsonToken.END_OBJECT) {
	                            final String workKey = jp.getCurrentName();
	                            jp.nextValue();
	                            if (EMPLOYER_KEY.equalsIgnoreCase(workKey)) { // employer
	                                while (jp.nextToken() != JsonToken.END_OBJECT) {
	                                    final String employerKey = jp.getCurrentName();
	                                    jp.nextValue();
	                                    if (NAME_KEY.equalsIgnoreCase(employerKey)) { // name
	                                        String txt = getStringObject(jp.getText());
	                                        if (txt != null) {
	                                            sb.append(txt);
	                                        }
	                                    } else {
	                                        jp.skipChildren();
	                                    }
	                                }
	                            } else if (POSITION_KEY.equalsIgnoreCase(workKey)) { // position
	                                while (jp.nextToken() != JsonToken.END_OBJECT) {
	                                    final String positionKey = jp.getCurrentName();
	                                    jp.nextValue();
	                                    if (NAME_KEY.equalsIgnoreCase(positionKey)) { // name
	                                        String txt = getStringObject(jp.getText());
	                                        if (txt != null) {
	                                            sb.append(' ');
	                                            sb.append('-');
	                                            sb.append(' ');
	                                            sb.append(txt);
	                                        }
	                                    } else {
	                                        jp.skipChildren();
	                                    }
	                                }
	                            } else {
	                                jp.skipChildren();
	                            }
	                        }
	                        // after we get the employer to position, add new line
	                        if (sb.length() > 0) {
	                            sb.append('\n');
	                        }
	                    }
					    // check if we got at least one employer
					    final int sbLen = sb.length();
                        // Removing the final character drops the trailing newline, so "X - Y\n" is
                        // stored as "X - Y".
                        if (sbLen > 0) {
                            // delete the last new line
                            sb.deleteCharAt(sbLen - 1);
                            profileValues[0].put("facebook_profiles_work", sb.toString());
                        }
                    } else if (EDUCATION_KEY.equalsIgnoreCase(key)) {
                        // Each education entry gives "school (year)" on its own line, e.g. school
                        // S with year name Y gives "S (Y)".
                        final StringBuilder sb = new StringBuilder(200);
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                final String educationKey = jp.getCurrentName();
                                jp.nextValue();
                                if (SCHOOL_KEY.equalsIgnoreCase(educationKey)) { // school
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        final String schoolKey = jp.getCurrentName();
                                        jp.nextValue();
                                        if (NAME_KEY.equalsIgnoreCase(schoolKey)) { // name
                                            String txt = getStringObject(jp.getText());
                                            if (txt != null) {
                                                sb.append(txt);
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                } else if (YEAR_KEY.equalsIgnoreCase(educationKey)) { // year
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        final String yearKey = jp.getCurrentName();
                                        jp.nextValue();
                                        if (NAME_KEY.equalsIgnoreCase(yearKey)) { // name
                                            String txt = getStringObject(jp.getText());
                                            if (txt != null) {
                                                sb.append(' ');
                                                sb.append('(');
                                                sb.append(txt);
                                                sb.append(')');
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                } else {
                                    jp.skipChildren();
                                }
                            }
                            if (sb.length() > 0) {
                                sb.append('\n');
                            }
                        }
                        final int sbLen = sb.length();
                        if (sbLen > 0) {
                            // delete the last new line
                            sb.deleteCharAt(sbLen - 1);
                            profileValues[0].put("facebook_profiles_education", sb.toString());
                        }
                    } else {
						jp.skipChildren();
					}
				}
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}
			jp.close();
			data.closeConnection();
			int okCount = 0;
			// The profile row is written only if at least one profile column was set; columns set
			// to NULL count, but the name alone does not.
			if (profileValues[0].size() > 0) {
				// The author row is keyed by the requested user id and gets the Graph picture URL
				// as its avatar.
				authorValues[0].put("_id", userId);
				authorValues[0].put("facebook_authors_avatar_url", Config.FACEBOOK_GRAPH_URL + "/" + userId + "/picture");
				DbProvider.contentResolver.bulkInsert(DB.Facebook.Authors.URI, authorValues);
                profileValues[0].put("facebook_profiles_user_id", userId);
				profileValues[0].put("facebook_profiles_account_id", accountId);
				// The result is the count bulkInsert reports for the single profile row.
				okCount = DbProvider.contentResolver.bulkInsert(DB.Facebook.Profiles.URI, profileValues);
				data.setAuxData(okCount);
			    if (notifyMe) {
                    DbProvider.contentResolver.notifyChange(DB.Facebook.Authors.URI, null, false);
                    DbProvider.contentResolver.notifyChange(DB.Facebook.Profiles.URI, null, false);
                }
			} else {
				// No profile fields gives 0, the same value as a failure.
				data.setAuxData(0);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/** @param data aux data will be new user id or empty string */
	private static void parseProfileUserId(final JsonParser jp, final CollectedData data) {
		try {
			String userId = null;
			final JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String key = jp.getCurrentName();
					jp.nextValue();
					if (ID_KEY.equalsIgnoreCase(key)) {
						userId = jp.getText();
					} else {
						jp.skipChildren();
					}
				}
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData("");
				return;
			}
			jp.close();
			data.closeConnection();
			// If the object had no id field, the result is null rather than the empty string used
			// for failures.
			data.setAuxData(userId);
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData("");
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/** @param data aux data will be the number of parsed profiles */
	private static void parseProfilePage(final JsonParser jp, final CollectedData data) {
		final ContentValues[] authorValues = {new ContentValues(5)};
		final ContentValues[] profileValues = {new ContentValues(32)};
		final String accountId = data.getAccountId();
		// aux data on entry is [page id, notify flag]; the stored row uses this id.
		final String pageId = (String)data.getAuxData()[0];
		final boolean notifyMe = (Boolean)data.getAuxData()[1];
		
		try {
			final JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String key = jp.getCurrentName();
					jp.nextValue();
					if (NAME_KEY.equalsIgnoreCase(key)) {
						authorValues[0].put("facebook_authors_full_name", jp.getText());
					} else if (FOUNDED_KEY.equalsIgnoreCase(key)) {
						String txt = getStringObject(jp.getText());
						if (TextUtils.isEmpty(txt)) {
							profileValues[0].putNull("facebook_page_profiles_founded");
						} else {
							profileValues[0].put("facebook_page_profiles_founded", txt.trim());
						}
					} else if (COMPANY_OVERVIEW_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_company_overview");
                        } else {
                            profileValues[0].put("facebook_page_profiles_company_overview", txt.trim());
                        }
					} else if (MISSION_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_mission");
                        } else {
                            profileValues[0].put("facebook_page_profiles_mission", txt.trim());
                        }
					} else if (ABOUT_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_about");
                        } else {
                            profileValues[0].put("facebook_page_profiles_about", txt.trim());
                        }
					} else if (PHONE_KEY.equalsIgnoreCase(key)) {
						String txt = getStringObject(jp.getText());
						if (TextUtils.isEmpty(txt)) {
							profileValues[0].putNull("facebook_page_profiles_phone");
						} else {
							// Phone text keeps single line breaks but collapses doubled ones.
							profileValues[0].put("facebook_page_profiles_phone", txt.trim().replace("\n\n", "\n"));
						}
					} else if (WEBSITE_KEY.equalsIgnoreCase(key)) {
						String txt = getStringObject(jp.getText());
						if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_website");
                        } else {
                            profileValues[0].put("facebook_page_profiles_website",
                                    txt.trim().replace("\n\n", "\n").replace(' ', '\n'));
                        }
					} else if (PRODUCTS_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_products");
                        } else {
                            profileValues[0].put("facebook_page_profiles_products", txt.trim());
                        }
					} else if (COVER_KEY.equalsIgnoreCase(key)) {
					    while (jp.nextToken() != JsonToken.END_OBJECT) {
	                        final String coverKey = jp.getCurrentName();
	                        jp.nextValue();
	                        if (SOURCE_KEY.equalsIgnoreCase(coverKey)) { // picture
	                            String picUrl = getStringObject(jp.getText());
	                            if (!TextUtils.isEmpty(picUrl)) {
	                                profileValues[0].put("facebook_page_profiles_cover_url", getLargePicture(picUrl));
	                            }
	                        } else {
	                            jp.skipChildren();
	                        }
	                    }
	                } else if (LOCATION_KEY.equalsIgnoreCase(key)) {
	                    // Only city and country are kept, joined as "city, country", e.g. "Paris,
	                    // France". The trailing ", " is removed below.
	                    final StringBuilder sb = new StringBuilder(120);
	                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                            final String locationKey = jp.getCurrentName();
                            jp.nextValue();
                            if (CITY_KEY.equalsIgnoreCase(locationKey)) { // city
                                final String txt = getStringObject(jp.getText());
                                if (txt != null) {
                                    sb.append(txt);
                                    sb.append(',');
                                    sb.append(' ');
                                }
                            } else if (COUNTRY_KEY.equalsIgnoreCase(locationKey)) { // country
                                final String txt = getStringObject(jp.getText());
                                if (txt != null) {
                                    sb.append(txt);
                                    sb.append(',');
                                    sb.append(' ');
                                }
                            } else {
                                jp.skipChildren();
                            }
                        }
                        final int sbLen = sb.length();
                        if (sbLen > 0) {
                            // delete the last comma and space
                            sb.deleteCharAt(sbLen - 1);
                            sb.deleteCharAt(sbLen - 2);
                            profileValues[0].put("facebook_page_profiles_location", sb.toString());
                        }
                    } else if (COMPANY_NAME_KEY.equalsIgnoreCase(key)) {
						String txt = getStringObject(jp.getText());
						if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_company_name");
                        } else {
                            profileValues[0].put("facebook_page_profiles_company_name", txt.trim());
                        }
					} else if (DESCRIPTION_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_description");
                        } else {
                            profileValues[0].put("facebook_page_profiles_description", txt.trim());
                        }
					} else if (CATEGORY_KEY.equalsIgnoreCase(key)) {
                        // The category is written both to the author values and to the profile
                        // row.
                        final String txt = getStringObject(jp.getText());
                        authorValues[0].put("facebook_authors_category", txt);
                        profileValues[0].put("facebook_page_profiles_page_category", txt);
					} else if (SUBCATEGORY_KEY.equalsIgnoreCase(key)) {
                        profileValues[0].put("facebook_page_profiles_subcategory", getStringObject(jp.getText()));
                    } else if (LIKES_KEY.equalsIgnoreCase(key)) {
                        // Stored as the JSON text; a number arrives as its digits.
                        profileValues[0].put("facebook_page_profiles_likes", getStringObject(jp.getText()));
					} else if (STARRING_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_starring");
                        } else {
                            profileValues[0].put("facebook_page_profiles_starring", txt.trim());
                        }
					} else if (DIRECTED_BY_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_directed_by");
                        } else {
                            profileValues[0].put("facebook_page_profiles_directed_by", txt.trim());
                        }
					} else if (PLOT_OUTLINE_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_plot_outline");
                        } else {
                            profileValues[0].put("facebook_page_profiles_plot_outline", txt.trim());
                        }
					} else if (RELEASE_DATE_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_release_date");
                        } else {
                            profileValues[0].put("facebook_page_profiles_release_date", txt.trim());
                        }
					} else if (GENRE_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_genre");
                        } else {
                            profileValues[0].put("facebook_page_profiles_genre", txt.trim());
                        }
					} else if (STUDIO_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_studio");
                        } else {
                            profileValues[0].put("facebook_page_profiles_studio", txt.trim());
                        }
					} else if (BIRTHDAY_KEY.equalsIgnoreCase(key)) {
						String txt = getStringObject(jp.getText());
						if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_birthday");
                        } else {
                            profileValues[0].put("facebook_page_profiles_birthday", txt.trim());
                        }
					} else if (BIO_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_bio");
                        } else {
                            profileValues[0].put("facebook_page_profiles_bio", txt.trim());
                        }
					} else if (RECORD_LABEL_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_record_label");
                        } else {
                            profileValues[0].put("facebook_page_profiles_record_label", txt.trim());
                        }
					} else if (PERSONAL_INFO_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_personal_info");
                        } else {
                            profileValues[0].put("facebook_page_profiles_personal_info", txt.trim());
                        }
					} else if (PERSONAL_INTERESTS_KEY.equalsIgnoreCase(key)) {
                        String txt = getStringObject(jp.getText());
                        if (TextUtils.isEmpty(txt)) {
                            profileValues[0].putNull("facebook_page_profiles_personal_interests");
                        } else {
                            profileValues[0].put("facebook_page_profiles_personal_interests", txt.trim());
                        }
                    } else {
						jp.skipChildren();
					}
				}
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
				return;
			}
			jp.close();
			data.closeConnection();
			int okCount = 0;
			// The profile row is written only if the response carried a name or category; fields
			// such as about or phone alone do not cause a write.
			if (authorValues[0].size() > 0) {
                profileValues[0].put("facebook_page_profiles_user_id", pageId);
                profileValues[0].put("facebook_page_profiles_account_id", accountId);
                // The result is the count bulkInsert reports for the one page-profile row.
                okCount = DbProvider.contentResolver.bulkInsert(DB.Facebook.PageProfiles.URI, profileValues);
	            data.setAuxData(okCount);
                if (notifyMe) {
                    DbProvider.contentResolver.notifyChange(DB.Facebook.PageProfiles.URI, null, false);
                }
			} else {
				data.setAuxData(0);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}

	/** @param data aux data will be last updated comment count or -1 */
	private static void parseComment(final JsonParser jp, final CollectedData data) {
		// aux data on entry is [comment text, parent post id, notify flag]. The text comes from
		// the request because the reply carries only the new id.
		final String message = (String)data.getAuxData()[0];
		final String ownerId = (String)data.getAuxData()[1];
		final boolean notifyMe = (Boolean)data.getAuxData()[2];
		
		String commentId = null;
		// The local time at parse start is used as both the created and updated date of the local
		// comment.
		final long date = System.currentTimeMillis();
		try {
			final JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String key = jp.getCurrentName();
					jp.nextValue();
					if (ID_KEY.equalsIgnoreCase(key)) {
						commentId = getStringObject(jp.getText());
						// Parsing stops at the first id field; the rest of the object is left
						// unread and the close below discards it.
						break;
					} else {
						jp.skipChildren();
					}
				}
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(-1);
				return;
			}
			jp.close();
			data.closeConnection();
			// No id means the comment is not stored and the result is -1.
			if (TextUtils.isEmpty(commentId)) {
				data.setAuxData(-1);
				return;
			}
			int count = -1;
			// Reads the current comment count of the parent post, found by its post id in the
			// posts table.
			Cursor c = DbProvider.contentResolver.query(DB.Facebook.Posts.URI,
					new String[]{
					"facebook_posts_my_post_id",
					"facebook_posts_comments_count"},
					"facebook_posts_my_post_id=?", new String[]{ownerId}, null);

			if (c != null && c.moveToFirst()) {
				count = c.getInt(c.getColumnIndex("facebook_posts_comments_count"));
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			// A parent found with count 4 is updated to 5, and 5 is the result. If the parent row
			// is missing the result is -1, but the comment rows below are still written.
			if (count >= 0) {
				final ContentValues v = new ContentValues(1);
				v.put("facebook_posts_comments_count", count + 1);
				DbProvider.contentResolver.update(DB.Facebook.Posts.URI, v,
						"facebook_posts_my_post_id=?", new String[]{ownerId});
				data.setAuxData(count + 1);
			} else {
				data.setAuxData(-1);
			}
			final ContentValues postValues = new ContentValues(10);
			postValues.put("facebook_posts_my_post_id", commentId);
			// The author of the local comment is this account's own service id.
			postValues.put("facebook_posts_from_id", AccountManager.getServiceId(data.getAccountId()));
			postValues.put("facebook_posts_created_date", date);
			postValues.put("facebook_posts_updated_date", date);
			postValues.put("facebook_posts_message", message);
			postValues.put("facebook_posts_likes_count", 0);
			postValues.put("facebook_posts_is_liked", 0);
			// post type 4: comment
			postValues.put("facebook_posts_type", DB.Facebook.Posts.TYPE_COMMENT);
			postValues.put("facebook_posts_account_id", data.getAccountId());
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Posts.URI, new ContentValues[]{postValues});
			final ContentValues values = new ContentValues(6);
			values.put("facebook_feeds_account_id", data.getAccountId());
			values.put("facebook_feeds_post_id", commentId);
			// feed type 2: comments
			values.put("facebook_feeds_feed_type", DB.Facebook.Feeds.TYPE_COMMENTS);
			values.put("facebook_feeds_owner_id", ownerId);
			final StringBuilder sbUniqueId = new StringBuilder(128);
			sbUniqueId.append(data.getAccountId());
			sbUniqueId.append(commentId);
			sbUniqueId.append(ownerId);
			// The unique id is built the same way as in parseFeed, with the comments feed type, so
			// a later comments-feed fetch of the same comment maps to the same feed row.
			sbUniqueId.append(DB.Facebook.Feeds.TYPE_COMMENTS);
			values.put("_id", sbUniqueId.toString().hashCode());
			DbProvider.contentResolver.bulkInsert(DB.Facebook.Feeds.URI, new ContentValues[]{values});
			if (notifyMe) {
				DbProvider.contentResolver.notifyChange(DB.Facebook.Posts.URI, null, false);
				DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(-1);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/**
	 * Handles the reply to liking or unliking a post or comment. It updates the stored like count
	 * and liked flag and adds or removes this account in the likers list of that post.
	 */
	private static void parseLike(final JsonParser jp, final CollectedData data) {
		final String postId = (String)data.getAuxData()[0];
		final boolean notifyMe = (Boolean)data.getAuxData()[1];
		// aux data on entry is [post id, notify flag, 1 to like or 0 to unlike].
		final int likeIt = (Integer)data.getAuxData()[2];
		
		try {
			jp.nextToken();
			// Only a reply that is the literal JSON true changes anything. Any other reply writes
			// nothing and leaves the request values in aux data.
			if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
				jp.close();
				data.closeConnection();
				int count = -1;
				Cursor c = DbProvider.contentResolver.query(DB.Facebook.Posts.URI,
						new String[]{
						"facebook_posts_my_post_id",
						"facebook_posts_likes_count"},
						"facebook_posts_my_post_id=?", new String[]{postId}, null);

				if (c != null && c.moveToFirst()) {
					count = c.getInt(c.getColumnIndex("facebook_posts_likes_count"));
					// The stored count moves by one in the requested direction, e.g. 7 becomes 8
					// on a like or 6 on an unlike. If no row is found the count stays -1.
					count += (likeIt > 0) ? 1 : -1;
				}
				// "update" the like count
				if (c != null && !c.isClosed()) {
					c.close();
				}
				// A negative count, either no row or an unlike of 0, skips both updates and
				// reports -1.
				if (count >= 0) {
					ContentValues values = new ContentValues(1);
					values.put("facebook_posts_likes_count", count);
					DbProvider.contentResolver.update(DB.Facebook.Posts.URI, values,
							"facebook_posts_my_post_id=?", new String[]{postId});
					values.clear();
					// The liked flag is set only on this account's copy of the post, while the
					// count update above applies to every row with that post id.
					values.put("facebook_posts_is_liked", likeIt);
					DbProvider.contentResolver.update(DB.Facebook.Posts.URI, values,
							"facebook_posts_my_post_id=? AND facebook_posts_account_id=?",
							new String[]{postId, data.getAccountId()});
					// Result pair: the new like state and the new count.
					data.setAuxData(likeIt, count);
				} else {
					data.setAuxData(likeIt, -1);
				}
				
				// "update" people list
				if (likeIt == 1) {
					final ContentValues values = new ContentValues(6);
					values.put("facebook_people_account_id", data.getAccountId());
					values.put("facebook_people_user_id", AccountManager.getServiceId(data.getAccountId()));
					// relationship type 0: liker
					values.put("facebook_people_relationship_type", DB.Facebook.People.TYPE_LIKER);
					values.put("facebook_people_owner_id", postId);
					values.put("facebook_people_saved", System.currentTimeMillis());
					DbProvider.contentResolver.bulkInsert(DB.Facebook.People.URI, new ContentValues[]{values});
				} else {
					DbProvider.contentResolver.delete(DB.Facebook.People.URI,
							"facebook_people_user_id=? AND facebook_people_relationship_type=? AND facebook_people_account_id=? AND facebook_people_owner_id=?",
							new String[]{AccountManager.getServiceId(data.getAccountId()), String.valueOf(DB.Facebook.People.TYPE_LIKER),
							data.getAccountId(), postId});
				}
				if (notifyMe) {
					DbProvider.contentResolver.notifyChange(DB.Facebook.Posts.URI, null, false);
					DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
					DbProvider.contentResolver.notifyChange(DB.Facebook.People.URI, null, false);
				}
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			// On an exception the result pair holds the opposite of the requested state and -1 for
			// the count, so the caller sees the like state as unchanged.
			data.setAuxData((likeIt > 0) ? 0 : 1, -1);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/**
	 * Handles the reply to deleting a post or comment. It removes the local post and feed rows
	 * with that id and, for comments, lowers the parent's comment count. It writes no aux result.
	 */
	private static void parseDelete(final JsonParser jp, final CollectedData data, final int parserType) {
		final String postId = (String)data.getAuxData()[0];
		final boolean notifyMe = (Boolean)data.getAuxData()[1];
		
		try {
			jp.nextToken();
			// Only a literal JSON true reply deletes anything.
			if (jp.getCurrentToken() == JsonToken.VALUE_TRUE) {
				jp.close();
				data.closeConnection();
				// Every post row and every feed row with this id is removed, whatever account or
				// feed type they belong to.
				DbProvider.contentResolver.delete(DB.Facebook.Posts.URI,
						"facebook_posts_my_post_id=?",
						new String[]{postId});
				DbProvider.contentResolver.delete(DB.Facebook.Feeds.URI,
						"facebook_feeds_post_id=?",
						new String[]{postId});
				if (parserType == TYPE_PARSER_DELETE_COMMENT) {
					// For comment deletes, aux data index 2 holds the parent post id; it is read
					// only on this path.
					final String ownerId = (String)data.getAuxData()[2];
					int count = -1;
					final Cursor c = DbProvider.contentResolver.query(DB.Facebook.Posts.URI,
							new String[]{
									"facebook_posts_my_post_id",
									"facebook_posts_comments_count"},
							"facebook_posts_my_post_id=?",
							new String[]{ownerId}, null);
					if (c != null && c.moveToFirst()) {
						count = c.getInt(c.getColumnIndex("facebook_posts_comments_count"));
					}
					if (c != null && !c.isClosed()) {
						c.close();
					}
					// The count is lowered only when it is above zero, e.g. 3 becomes 2, so it
					// never goes below 0.
					if (count > 0) {
						final ContentValues values = new ContentValues(1);
						values.put("facebook_posts_comments_count", count - 1);
						DbProvider.contentResolver.update(DB.Facebook.Posts.URI, values,
								"facebook_posts_my_post_id=?",
								new String[]{ownerId});
					}
				}
				if (notifyMe) {
					DbProvider.contentResolver.notifyChange(DB.Facebook.Posts.URI, null, false);
					DbProvider.contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
				}
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/**
	 * Parses a "data" array of friend lists into friend-list rows for the account, each starting
	 * unchecked.
	 */
	private static void parseLists(final JsonParser jp, final CollectedData data) {
		String name, listId;

		final ArrayList<ContentValues> friendLists = new ArrayList<ContentValues>(100);

		final String accountId = data.getAccountId();
		try {
			String key, itemKey;
			final JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					key = jp.getCurrentName();
					jp.nextValue();
					if (DATA_KEY.equalsIgnoreCase(key)) {
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							final ContentValues friendListsValues = new ContentValues(5);
							name = null;
							listId = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								itemKey = jp.getCurrentName();
								jp.nextValue();
								if (ID_KEY.equalsIgnoreCase(itemKey)) { // id
									listId = jp.getText();
									// The list id becomes the row key. An entry without an id is
									// still added, with no _id value.
									friendListsValues.put("_id", listId);
								} else if (NAME_KEY.equalsIgnoreCase(itemKey)) { // name
									name = getStringObject(jp.getText());
									friendListsValues.put("facebook_friendlists_name", name);
								} else {
									Utils.printLogInfo(TAG, "unused item key: ", itemKey);
									jp.skipChildren();
								}
							}
							// Every row starts unchecked and of the plain friend-list type.
							friendListsValues.put("facebook_friendlists_account_id", accountId);
							friendListsValues.put("facebook_friendlists_checked", 0);
							friendListsValues.put("facebook_friendlists_type", DB.Facebook.FriendLists.TYPE_FRIENDLIST);
							
							friendLists.add(friendListsValues);
						}
					}
				}
				
				jp.close();
				data.closeConnection();
				// The result is the count bulkInsert reports for the friend-list rows.
				final int okCount = DbProvider.contentResolver.bulkInsert(DB.Facebook.FriendLists.URI,
						friendLists.toArray(new ContentValues[friendLists.size()]));
				data.setAuxData(okCount);
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}

	/**
	 * Parses a "data" array of places into two parallel arrays of names and ids for the caller.
	 * Nothing is written to the database.
	 */
	private static void parsePlaces(final JsonParser jp, final CollectedData data) {
		final ArrayList<CharSequence> placeNames = new ArrayList<CharSequence>(20);
		final ArrayList<CharSequence> placeIds = new ArrayList<CharSequence>(20);

		final String accountId = data.getAccountId();
		try {
			final JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String key = jp.getCurrentName();
					jp.nextValue();
					if (DATA_KEY.equalsIgnoreCase(key)) {
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String id = null, name = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								final String itemKey = jp.getCurrentName();
								jp.nextValue();
								if (ID_KEY.equalsIgnoreCase(itemKey)) { // id
									id = jp.getText();
								} else if (NAME_KEY.equalsIgnoreCase(itemKey)) { // name
									name = jp.getText();
								} else if (CATEGORY_KEY.equalsIgnoreCase(itemKey)) { // category
									final String category = getStringObject(jp.getText());
								} else {
									jp.skipChildren();
								}
							}
							// Both lists grow once per entry, so index i of the names matches
							// index i of the ids. A missing field adds null at that index.
							placeNames.add(name);
							placeIds.add(id);
						}
					}
				}
				jp.close();
				data.closeConnection();
				Bundle result = new Bundle();
				result.putCharSequenceArray("places_names", placeNames.toArray(new CharSequence[placeNames.size()]));
				result.putCharSequenceArray("places_ids", placeIds.toArray(new CharSequence[placeIds.size()]));
				// On success the aux data is a Bundle; on failure it is the integer 0, so readers
				// must tell the two apart by type.
				data.setAuxData(result);
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/** @param data aux data will be the number of parsed albums */
	private static void parseAlbums(final JsonParser jp, final CollectedData data) {
		final ArrayList<ContentValues> albums = new ArrayList<ContentValues>(30);
		final ArrayList<String> albumNames = new ArrayList<String>(20);
		final ArrayList<String> albumIds = new ArrayList<String>(20);

		final String accountId = data.getAccountId();
		// aux data on entry is [owner id, notify flag].
		final String ownerId = (String)data.getAuxData()[0];
		final boolean notifyMe = (Boolean)data.getAuxData()[1];
		
		try {
			final JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String key = jp.getCurrentName();
					jp.nextValue();
					if (DATA_KEY.equalsIgnoreCase(key)) {
						while (jp.nextToken() != JsonToken.END_ARRAY) {
						    final ContentValues albumValues = new ContentValues(8);
						    String id = null;
						    String name = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								final String itemKey = jp.getCurrentName();
								jp.nextValue();
								if (ID_KEY.equalsIgnoreCase(itemKey)) { // id
									id = jp.getText();
									albumValues.put("_id", id);
                                } else if (NAME_KEY.equalsIgnoreCase(itemKey)) { // name
                                    name = jp.getText();
                                    albumValues.put("facebook_albums_name", name);
                                } else if (COUNT_KEY.equalsIgnoreCase(itemKey)) { // count
                                    final String count = jp.getText();
                                    albumValues.put("facebook_albums_count", count);
                                } else if (COVER_PHOTO_KEY.equalsIgnoreCase(itemKey)) { // cover photo
                                    final String coverId = jp.getText();
                                    // The cover photo id becomes its Graph picture URL, e.g. id 55
                                    // gives FACEBOOK_GRAPH_URL + "/55/picture".
                                    albumValues.put("facebook_albums_cover_photo", Config.FACEBOOK_GRAPH_URL + "/" + coverId + "/picture");
                                } else if (UPDATED_TIME_KEY.equalsIgnoreCase(itemKey)) { // updated_time
                                    // Epoch seconds become milliseconds by appending "000".
                                    albumValues.put("facebook_albums_updated_time", jp.getText() + "000");
								} else {
									jp.skipChildren();
								}
							}
							albumValues.put("facebook_albums_account_id", accountId);
							albumValues.put("facebook_albums_owner_id", ownerId);
							albums.add(albumValues);
							// Parallel lists: index i of the names matches index i of the ids,
							// with null for a missing field.
							albumNames.add(name);
							albumIds.add(id);
						}
					}
				}
				jp.close();
				data.closeConnection();
				final int okCount = DbProvider.contentResolver.bulkInsert(DB.Facebook.Albums.URI,
						albums.toArray(new ContentValues[albums.size()]));
				if (notifyMe) {
    				DbProvider.contentResolver.notifyChange(DB.Facebook.Albums.URI, null, false);
				}
				Bundle result = new Bundle();
				result.putStringArrayList("name", albumNames);
				result.putStringArrayList("id", albumIds);
				// Success result pair: the album count bulkInsert reports and a Bundle with "name"
				// and "id" lists. Failure sets only the single value 0.
				data.setAuxData(okCount, result);
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/** @param data aux data will be the number of parsed photos */
	private static void parsePhotos(final JsonParser jp, final CollectedData data) {
		final ArrayList<ContentValues> photos = new ArrayList<ContentValues>(30);

		final String accountId = data.getAccountId();
		// aux data on entry is [owner id, notify flag].
		final String ownerId = (String)data.getAuxData()[0];
		final boolean notifyMe = (Boolean)data.getAuxData()[1];
		
		try {
			JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String key = jp.getCurrentName();
					jp.nextValue();
					if (DATA_KEY.equalsIgnoreCase(key)) {
						while (jp.nextToken() != JsonToken.END_ARRAY) {
						    final ContentValues photoValues = new ContentValues(8);
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								final String itemKey = jp.getCurrentName();
								jp.nextValue();
								if (ID_KEY.equalsIgnoreCase(itemKey)) { // id
									photoValues.put("_id", jp.getText());
                                } else if (NAME_KEY.equalsIgnoreCase(itemKey)) { // name
                                    photoValues.put("facebook_photos_name", jp.getText());
                                } else if (SOURCE_KEY.equalsIgnoreCase(itemKey)) { // source
                                    // The source URL goes through getLargePicture, so a recognised
                                    // small-size CDN name is rewritten to the "_b" size.
                                    photoValues.put("facebook_photos_url", getLargePicture(jp.getText()));
                                } else if (PLACE_KEY.equalsIgnoreCase(itemKey)) { // place
                                    token = jp.getCurrentToken();
                                    if (token.equals(JsonToken.START_OBJECT)) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            final String placeKey = jp.getCurrentName();
                                            jp.nextValue();
                                            if (NAME_KEY.equalsIgnoreCase(placeKey)) { // name
                                                photoValues.put("facebook_photos_location", jp.getText());
                                            } else if (LOCATION_KEY.equalsIgnoreCase(placeKey)) { // location
                                                token = jp.getCurrentToken();
                                                if (token.equals(JsonToken.START_OBJECT)) {
                                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                        final String locationKey = jp.getCurrentName();
                                                        jp.nextValue();
                                                        if (LATITUDE_KEY.equalsIgnoreCase(locationKey)) { // latitude
                                                            photoValues.put("facebook_photos_latitude", jp.getText());
                                                        } else if (LONGITUDE_KEY.equalsIgnoreCase(locationKey)) { // longitude
                                                            photoValues.put("facebook_photos_longitude", jp.getText());
                                                        } else {
                                                            jp.skipChildren();
                                                        }
                                                    }
                                                }
                                            } else {
                                                jp.skipChildren();
                                            }
                                        }
                                    }
                                } else if (UPDATED_TIME_KEY.equalsIgnoreCase(itemKey)) { // updated_time
                                    // Epoch seconds become milliseconds by appending "000".
                                    photoValues.put("facebook_photos_updated_time", jp.getText() + "000");
								} else {
									jp.skipChildren();
								}
							}
							photoValues.put("facebook_photos_account_id", accountId);
							photoValues.put("facebook_photos_owner_id", ownerId);
							photos.add(photoValues);
						}
					}
				}
				jp.close();
				data.closeConnection();
				final int okCount = DbProvider.contentResolver.bulkInsert(DB.Facebook.Photos.URI,
						photos.toArray(new ContentValues[photos.size()]));
				// The result is the photo count bulkInsert reports.
				data.setAuxData(okCount);
	            if (notifyMe) {
	                DbProvider.contentResolver.notifyChange(DB.Facebook.Photos.URI, null, false);
	            }
			} else {
				Utils.printLogInfo(TAG, "no valid json object");
				data.setAuxData(0);
			}
		} catch (final Exception e) {
			Utils.printStackTrace(e);
			data.setAuxData(0);
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (final IOException e) {
					Utils.printStackTrace(e);
				}
			}
			data.closeConnection();
		}
	}
	
	/**
	 * Returns null for null or for the literal text "null" in any case, and otherwise returns the
	 * text unchanged. Callers rely on this to treat a JSON null read through getText like a
	 * missing value.
	 */
	private static String getStringObject(final String txt) {
		String str = txt;
		if (str == null) {
			str = null;
		} else if (str.equalsIgnoreCase("null")) {
			str = null;
		}
		return str;
	}
	
	/**
	 * Reads the author value the parser is currently on. It handles both a single {id, name,
	 * category} object and an object with a "data" array of such users, and returns one
	 * ContentValues per author, each with an avatar URL.
	 */
	private static ArrayList<ContentValues> parseUser(final JsonParser jp) throws IOException {
		final ArrayList<ContentValues> authors = new ArrayList<ContentValues>(10);
        final ContentValues aUser = new ContentValues(5);
        String id = null;
        // Precondition: the parser must be on the value's START_OBJECT. Any other token returns an
        // empty list without moving the parser.
        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String userKey = jp.getCurrentName();
                jp.nextValue();
                if (ID_KEY.equalsIgnoreCase(userKey)) { // id
                    id = jp.getText();
                    aUser.put("_id", id);
                } else if (NAME_KEY.equalsIgnoreCase(userKey)) { // name
                    aUser.put("facebook_authors_full_name", jp.getText());
                } else if (CATEGORY_KEY.equalsIgnoreCase(userKey)) { // category
                    String txt = getStringObject(jp.getText());
                    aUser.put("facebook_authors_category", txt);
                } else if (DATA_KEY.equalsIgnoreCase(userKey)) { // data
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        final ContentValues aTempUser = new ContentValues(3);
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            final String uKey = jp.getCurrentName();
                            jp.nextValue();
                            if (ID_KEY.equalsIgnoreCase(uKey)) { // id
                                id = jp.getText();
                                aTempUser.put("_id", id);
                            } else if (NAME_KEY.equalsIgnoreCase(uKey)) { // name
                                aTempUser.put("facebook_authors_full_name", jp.getText());
                            } else if (CATEGORY_KEY.equalsIgnoreCase(uKey)) { // category
                                String txt = getStringObject(jp.getText());
                                aTempUser.put("facebook_authors_category", txt);
                            } else {
                                Utils.printLogInfo(TAG, "unused u key: ", uKey);
                                jp.skipChildren();
                            }
                        }
                        // The avatar URL uses the id most recently read, which is this element's
                        // id when it has one.
                        aTempUser.put("facebook_authors_avatar_url", Config.FACEBOOK_GRAPH_URL + "/" + id + "/picture");
                        authors.add(aTempUser);
                    }
                } else {
                    Utils.printLogInfo(TAG, "unused users key: ", userKey);
                    jp.skipChildren();
                }
            }
        }
        // The single-object form adds one author only if it had some field. For a pure "data"
        // wrapper this entry is empty and only the list entries are returned.
        if (aUser.size() > 0) {
            aUser.put("facebook_authors_avatar_url", Config.FACEBOOK_GRAPH_URL + "/" + id + "/picture");
            authors.add(aUser);
        }
        return authors;
	}
	
	/**
	 * Returns null for an empty URL. For CDN-hosted URLs it either swaps the size suffix to "_b"
	 * or extracts the original image URL carried in a query parameter. Any other URL is returned
	 * unchanged.
	 */
	private static String getLargePicture(String picUrl) {
		String url = picUrl;
		if (TextUtils.isEmpty(url)) {
			url = null;
		} else {
			// change the size suffix to "_b" for fbcdn urls
			if (url.startsWith("https://fbcdn") || url.startsWith("http://fbcdn") ||
					url.startsWith("https://fbexternal") || url.startsWith("http://fbexternal") ||
					url.contains("fbcdn.net")) {
				// The suffix check looks at the character six from the end, where "_x.jpg" starts.
				// For example ".../abc_s.jpg" has '_' there and becomes ".../abc_b.jpg".
				int idx = url.length() - 6;
				if (url.charAt(idx) == '_') {
					if (url.endsWith(".jpg")) {
						url = url.substring(0, idx) + "_b.jpg";
						// Returns at once, so a rewritten suffix skips the query-parameter
						// extraction below.
						return url;
					} else if (url.endsWith(".png")) {
						url = url.substring(0, idx) + "_b.png";
						return url;
					}
				}
				// external images carry the original url as a query parameter
				if (url.contains("&src=")) {
					// Adding 5 skips the five characters of "&src=", so the value starts right
					// after the '='.
					int idxStart = url.indexOf("&src=") + 5;
					String srcUrl = url.substring(idxStart);
					// The value ends at the next '&' or at the end of the URL, e.g.
					// "...&src=http%3A%2F%2Fx.com%2Fa.jpg&w=90" yields
					// "http%3A%2F%2Fx.com%2Fa.jpg".
					int idxEnd = srcUrl.indexOf('&');
					if (idxEnd >= 0) {
						srcUrl = srcUrl.substring(0, idxEnd);
					}
					try {
						url = URLDecoder.decode(srcUrl, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Utils.printStackTrace(e);
					}
				} else if (url.contains("&url=")) {
					// Same extraction for the "&url=" parameter; it is used only when no "&src="
					// is present.
					int idxStart = url.indexOf("&url=") + 5;
					String srcUrl = url.substring(idxStart);
					int idxEnd = srcUrl.indexOf('&');
					if (idxEnd >= 0) {
						srcUrl = srcUrl.substring(0, idxEnd);
					}
					try {
						url = URLDecoder.decode(srcUrl, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Utils.printStackTrace(e);
					}
				}
			}
		}
		return url;
	}
	
	/** @return the next occurrence of a "MM/DD/YYYY" birthday in millis, or 0 */
	private static long getTime(String bDay) {
		long timeInMillis = 0;
		if (!TextUtils.isEmpty(bDay)) {
			// Only exactly ten characters are parsed; any other length is logged and returns 0.
			if (bDay.length() != 10) {
				Utils.printLogInfo(TAG, "bDay: ", bDay);
			} else {
				Time tNow = new Time();
				tNow.setToNow();
				Time t = new Time();
				// Month digits are converted to android.text.format.Time's 0-based month, e.g.
				// "05" gives 4. The year in the input is not used.
				t.month = 10 * (bDay.charAt(0) - '0') + bDay.charAt(1) - '0' - 1;
				// Day digits at positions 3 and 4 give the day of the month, e.g. "09" gives 9.
				t.monthDay = 10 * (bDay.charAt(3) - '0') + bDay.charAt(4) - '0';
				// The year is chosen so the result is never before today: an earlier month, or the
				// same month with an earlier day, moves to next year. A birthday that falls today
				// stays in this year.
				if (t.month < tNow.month) {
					t.year = tNow.year + 1;
				} else if (t.month > tNow.month) {
					t.year = tNow.year;
				} else if (t.monthDay < tNow.monthDay) {
					t.year = tNow.year + 1;
				} else {
					t.year = tNow.year;
				}
				t.allDay = true;
				// normalize(true) fixes the fields ignoring daylight saving, and toMillis(true)
				// converts with the same rule to give the start-of-day time in milliseconds.
				t.normalize(true);
				timeInMillis = t.toMillis(true);
			}
		}
		return timeInMillis;
	}
}
