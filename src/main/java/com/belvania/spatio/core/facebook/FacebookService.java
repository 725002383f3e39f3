/*
 * Talks to the Facebook Graph and REST endpoints on behalf of stored accounts. Each public method
 * builds a graph path and a Bundle of parameters, pairs them with a CollectedData that names a
 * parser type and carries aux data, and passes both to request. request adds the account's access
 * token when it is still valid and then calls openUrl. openUrl puts the parameters in the query
 * string for GET and DELETE, or in a multipart body for POST, sends the request and hands the
 * response entity to FacebookParser. Most public methods then return the CollectedData aux array,
 * which carries the results back; parseHttpResponse turns error status codes into
 * ConnectionException.
 */
package com.belvania.spatio.core.facebook;

import static com.belvania.spatio.core.facebook.FacebookParser.*;
import static com.belvania.spatio.util.ConnectionException.TYPE_AUTHENTICATION;
import static com.belvania.spatio.util.ConnectionException.TYPE_CONNECTION;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import com.belvania.spatio.R;
import com.belvania.spatio.core.Account;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.CoreService;
import com.belvania.spatio.core.facebook.login.FbUtility;
import com.belvania.spatio.core.facebook.widget.FacebookDialog;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.util.AndroidHttpClient;
import com.belvania.spatio.util.CollectedData;
import com.belvania.spatio.util.Config;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits getNewHttpClient, executeMethod and convertToString from CoreService and overrides its
 * parseHttpResponse hook; one shared instance is reached through getInstance.
 */
public class FacebookService extends CoreService {

	private static final String TAG = "FACEBOOK.SERVICE";

	/**
	 * Read permission names, mostly in user_ and friends_ pairs; public so other classes can read
	 * them.
	 */
	public static final String[] APP_READ_PERMISSIONS = { 
		// Common permissions
		"read_stream", "read_friendlists","read_mailbox","read_requests",
		// Updates permissions
		"user_status","friends_status",
		// Photos permissions
		"user_photos","friends_photos",
		// Videos permissions
		"user_videos","friends_videos",
		// Event permissions
		"user_events","friends_events",
		// Email permissions
		"email",
		// About you permissions
		"user_about_me","friends_about_me",
		// Birthday permissions
		"user_birthday","friends_birthday",
		// Work history permissions
		"user_work_history","friends_work_history",
		// Education history permissions
		"user_education_history","friends_education_history",
		// Website permissions
		"user_website","friends_website",
		// Hometown permissions
		"user_hometown","friends_hometown",
		// Location permissions
		"user_location","friends_location",
		// Religion and political views permissions
		"user_religion_politics","friends_religion_politics",
		// Activities permissions
		"user_activities","friends_activities",
		// Likes permissions
		"user_likes","friends_likes",
		// Groups permissions
		"user_groups","friends_groups",
		// Relationships permissions
		"user_relationships","friends_relationships",
		// Relationship details permissions
		"user_relationship_details","friends_relationship_details",
		// Interests permissions
		"user_interests","friends_interests"
	};

	/**
	 * Publish permission names, kept separate from the read set.
	 */
	public static final String[] APP_PUBLISH_PERMISSIONS = { 
		// Common permissions
		"publish_stream","manage_pages",
		// Event permissions
		"create_event","rsvp_event",
		// Friend list and notification permissions
		"manage_friendlists","manage_notifications",
	};

	/**
	 * Used as the target URL only when request is given a null graphPath.
	 */
	private static final String RESTSERVER_URL = "https://api.facebook.com/restserver.php";  
	private static final String GRAPH_BASE_URL = Config.FACEBOOK_GRAPH_URL + "/";  

	private static String POST_METHOD = "POST";

	/**
	 * Path templates are filled by String.format, so an id of "me" gives "me/feed", "me/photos"
	 * and so on.
	 */
	private static String POST_STATUS_PATH = "%s/feed";
	private static String POST_COMMENTS_PATH = "%s/comments";
	private static String POST_LIKES_PATH = "%s/likes";
	private static String PHOTOS_PATH = "%s/photos";
	private static String ALBUMS_PATH = "%s/albums";
	private static String SEARCH_PATH = "search";

	private static String MESSAGE_PARAM = "message";
	private static String LINK_PARAM = "link";
	/**
	 * openUrl treats a non-null value under this key as a local file path and uploads the file
	 * instead of sending the text.
	 */
	private static String SOURCE_PARAM = "source";
	private static String PLACE_PARAM = "place";
	private static String TAGS_PARAM = "tags";

	private static String FRIENDSLISTS_PATH = "me/friendlists";

	private static String NAME_PARAM = "name";
	private static String PICTURE_PARAM = "picture";
	private static String DESCRIPTION_PARAM = "description";
	private static String STATUS_TYPE_PARAM = "status_type";

	private static String STATUS_TYPE_VALUE = "shared_story";

	private static String PRIVACY_SOME_FRIENDS = "SOME_FRIENDS";

	private static String PRIVACY_PARAM = "privacy";
	private static String VALUE_KEY = "value";
	private static String FRIENDS_KEY = "friends";
	private static String ALLOW_KEY = "allow";

	/**
	 * Private so that getInstance is the only way to get an instance.
	 */
	private FacebookService() {
	}

	/**
	 * Lazily initialized singleton holder.
	 */
	private static class FacebookServiceManagerHolder 
	{
		/**
		 * The JVM builds this instance when the holder class is first used, that is, on the first
		 * getInstance call, and class initialization is thread-safe, so no locking is needed.
		 */
		public static final FacebookService INSTANCE =
				new FacebookService();
	}

	/**
	 * Gets service instance.
	 * 
	 * @return service instance.
	 */
	public static FacebookService getInstance()
	{
		return FacebookServiceManagerHolder.INSTANCE;
	}

	/**
	 * Sends one HTTP call and, when data is non-null, parses the response into it. For GET and
	 * DELETE the parameters go into the query string; for POST the URL stays bare and every
	 * parameter becomes a part of a multipart body. The timing values t, tStart and tParse are
	 * used only for the log lines at the end.
	 */
	private void openUrl(CollectedData data, String url, String method, Bundle params) throws ConnectionException {
		long t = System.currentTimeMillis();

		StringBuilder urlBuilder = new StringBuilder(200);
		urlBuilder.append(url);
		// POST is left out here because its parameters travel in the body built below.
		if (method.equals("GET") || method.equals("DELETE")) {
			urlBuilder.append('?');
			urlBuilder.append(Utils.encodeUrl(params));
		}
		// The query string may carry the access token, so only the base URL is logged
		Utils.printLogInfo(TAG, method, " URL: ", url);

		AndroidHttpClient client = getNewHttpClient();
		HttpRequestBase myRequest = null;

		URI uri = null;
		try {
			uri = new URI(urlBuilder.toString());
		} catch (URISyntaxException e) {
			Utils.printStackTrace(e);
			return;
		}

		try {
			if (method.equals("POST")) {
				// Only added when absent, so a caller's "method"="delete" survives and the POST is
				// sent as a delete.
				if(!params.containsKey("method"))
					params.putString("method", method);

				// The token is URL-decoded because multipart values are sent as plain UTF-8 text
				// and are not escaped.
				if (params.containsKey("access_token")) {
					String decoded_token = URLDecoder.decode(params
							.getString("access_token"), "UTF-8");
					params.putString("access_token", decoded_token);
				}

				myRequest = new HttpPost(uri);
				myRequest.setHeader("Connection", "Keep-Alive");
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(myRequest);
				// Disable the Expect: 100-continue header
				HttpProtocolParams.setUseExpectContinue(client.getParams(), false);

				MultipartEntity multiEntity =  new MultipartEntity();
				// Bundle keys are iterated in no fixed order, so the order of the body parts is
				// not guaranteed.
				if (!params.isEmpty()) {
					Iterator<String> iterator = params.keySet().iterator();
					while(iterator.hasNext())
					{
						String key = iterator.next();
						String param = params.getString(key);
						if (key.equals(SOURCE_PARAM)&&param!=null) {
							File file = new File(param);
							FileBody fBody = new FileBody(file);				
							multiEntity.addPart(key, fBody);
						}
						else
						{
							StringBody strBody = new StringBody(param,Charset.forName("UTF-8"));
							multiEntity.addPart(key, strBody);
						}
					}
				}
				((HttpPost) myRequest).setEntity(multiEntity);} 
			else if (method.equals("DELETE")) {
				myRequest = new HttpDelete(uri);
			} else {
				myRequest = new HttpGet(uri);
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(myRequest);
			}
		}
		catch (Exception e) {
			if (myRequest != null) 
				myRequest.abort();
			if (client != null)
				client.close();
			throw new ConnectionException(e);
		}

		HttpResponse httpResponse = executeMethod(client, myRequest);
		HttpEntity entity = httpResponse.getEntity();
		long tStart = System.currentTimeMillis();
		if (data != null) {
			long tParse = System.currentTimeMillis();
			// Parsing
			data.setConnection(client, myRequest, entity);
			FacebookParser.parseResponse(data);
			Utils.printLogInfo(TAG, "parse: ", (System.currentTimeMillis()-tParse), " ms");
		}

		Utils.printLogInfo(TAG, "request toString & parse: ", (System.currentTimeMillis()-tStart), " ms");
		Utils.printLogInfo(TAG, "request & parse: ", (System.currentTimeMillis()-t), " ms");
	}

	/**
	 * Shorthand for a GET with no extra parameters.
	 */
	private void request(CollectedData data, String graphPath) throws ConnectionException {
		request(data, graphPath, new Bundle(), "GET");
	}

	private void request(CollectedData data, String graphPath, Bundle parameters) throws ConnectionException {
		request(data, graphPath, parameters, "GET");
	}

	/**
	 * Finds the token and its expiry, adds the common parameters, picks the endpoint and calls
	 * openUrl. Both request overloads above end up here. data must not be null, because its parser
	 * type is read first.
	 */
	private void request(CollectedData data, String graphPath, Bundle params, String httpMethod) throws ConnectionException {
		// The value -1 remains when neither branch finds a token; the token is then null and is
		// not added.
		long expiresIn = -1;
		String access_token = null;
		// Parser type 1 is the login request: token and expiry come in the aux data
		if (data.getParserType() == TYPE_PARSER_ACCOUNT) {
			access_token = (String) data.getAuxData()[0];
			expiresIn = (Long) data.getAuxData()[1];
		}
		else if (data.getAccountId() != null) {
			// default case: getting the access_token from the account
			Account account = AccountManager.getAccount(data.getAccountId());
			if (account != null) {
				access_token = account.getToken();
				expiresIn = account.getExpireDate();
			}
		}
		Utils.printLogInfo(TAG, "access_token present: ", access_token != null);
		Utils.printLogInfo(TAG, "session_expires: ", expiresIn);
		// An expiry of 0 means the token never expires; any other value is compared in
		// milliseconds with the current time. For example, an expiry of 5000 checked at time 6000
		// fails, so no access_token is sent.
		if (access_token != null && (expiresIn == 0 || System.currentTimeMillis() < expiresIn)) {
			params.putString("access_token", access_token);
		} else {
			Utils.printLogInfo(TAG, "TOKEN EXPIRED! We should REFRESH it! or posting to page :)");
		}
		// These two keys are set after the caller's parameters, so they replace any caller values
		// under the same names.
		params.putString("sdk", "android");
		params.putString("format", "json");

		String url;
		if (graphPath != null) {
			url = GRAPH_BASE_URL + graphPath;
		} else {
			url = RESTSERVER_URL;
		}
		openUrl(data, url, httpMethod, params);
	}

	@Override
	protected void parseHttpResponse(HttpResponse httpResponse) throws ConnectionException {
		String entityString = null;
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		Utils.printLogInfo(TAG, "HTTP status code: ", statusCode);
		switch (statusCode) {
		case HttpStatus.SC_OK:
		case HttpStatus.SC_CREATED:
		case HttpStatus.SC_NO_CONTENT:
		case HttpStatus.SC_NOT_MODIFIED:
			return;
		case HttpStatus.SC_BAD_REQUEST:
		// Handled the same way as 400.
		case 420:
			try {
				entityString = convertToString(httpResponse.getEntity());
				Utils.printLogInfo(TAG, "Response Body: \n", entityString);
			} catch(Exception e) {}
			ConnectionException badRequestException = new ConnectionException(TYPE_CONNECTION, statusCode, entityString);
			badRequestException.setTextId(R.string.error_connection_bad_request);
			throw badRequestException;
		case HttpStatus.SC_UNAUTHORIZED:
			try {
				entityString = convertToString(httpResponse.getEntity());
				Utils.printLogInfo(TAG, "Response Body: \n", entityString);
			} catch(Exception e) {}
			ConnectionException authException = new ConnectionException(TYPE_AUTHENTICATION, statusCode, entityString);
			authException.setTextId(R.string.error_connection_authentication);
			throw authException;
		case HttpStatus.SC_FORBIDDEN:
			try {
				entityString = convertToString(httpResponse.getEntity());
				Utils.printLogInfo(TAG, "Response Body: \n", entityString);
			} catch(Exception e) {}
			ConnectionException forbiddenException = new ConnectionException(TYPE_CONNECTION, statusCode, entityString);
			forbiddenException.setTextId(R.string.error_connection_forbidden);
			throw forbiddenException;
		case HttpStatus.SC_NOT_FOUND:
		case HttpStatus.SC_NOT_ACCEPTABLE:
			try {
				entityString = convertToString(httpResponse.getEntity());
				Utils.printLogInfo(TAG, "Response Body: \n", entityString);
			} catch(Exception e) {}
			ConnectionException notFoundException = new ConnectionException(TYPE_CONNECTION, statusCode, entityString);
			notFoundException.setTextId(R.string.error_connection_not_found);
			throw notFoundException;
		case HttpStatus.SC_REQUEST_TIMEOUT:
			try {
				entityString = convertToString(httpResponse.getEntity());
				Utils.printLogInfo(TAG, "Response Body: \n", entityString);
			} catch(Exception e) {}
			ConnectionException timeoutException = new ConnectionException(TYPE_CONNECTION, statusCode, entityString);
			timeoutException.setTextId(R.string.error_connection_timeout);
			throw timeoutException;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
		case HttpStatus.SC_NOT_IMPLEMENTED:
		case HttpStatus.SC_BAD_GATEWAY:
		case HttpStatus.SC_SERVICE_UNAVAILABLE:
			try {
				entityString = convertToString(httpResponse.getEntity());
				Utils.printLogInfo(TAG, "Response Body: \n", entityString);
			} catch(Exception e) {}
			ConnectionException unavailableException = new ConnectionException(TYPE_CONNECTION, statusCode, entityString);
			unavailableException.setTextId(R.string.error_connection_unavailable);
			throw unavailableException;
		// Any code not listed above, including other 2xx and 3xx codes, falls through to the
		// generic connection error.
		default:
			try {
				entityString = convertToString(httpResponse.getEntity());
				Utils.printLogInfo(TAG, "Response Body: \n", entityString);
			} catch(Exception e) {}
			ConnectionException defaultException = new ConnectionException(TYPE_CONNECTION, statusCode, entityString);
			defaultException.setTextId(R.string.error_connection);
			throw defaultException;
		}
	}

	/**
	 * Builds a FacebookDialog with the app id and, when the account has one, its token. A non-null
	 * parameters bundle is changed in place. app_id and show_error are always overwritten, while
	 * redirect_uri is only set when the caller gave none.
	 */
	public FacebookDialog getDialog(String accountId, Context context, String action, Bundle parameters, int theme, FacebookDialog.OnCompleteListener listener) {
		String access_token = null;
		Account account = AccountManager.getAccount(accountId);
		if (account == null) 
			access_token = null;
		else 
			access_token = account.getToken();

		// Populate the parameters if they are null
		if (parameters == null) parameters = new Bundle();
		parameters.putString("app_id", FbUtility.getMetadataApplicationId(context));
		if (access_token != null) parameters.putString("access_token", access_token);
		if (!parameters.containsKey("redirect_uri")) parameters.putString("redirect_uri", "fbconnect://success");
		parameters.putString("show_error", "true");
		FacebookDialog theDialog = new FacebookDialog(context, action, parameters, theme, listener);
		return theDialog;
	}

	/**
	 * Same as the method above with a translucent, title-less theme.
	 */
	public FacebookDialog getDialog(String accountId, Context context, String action, Bundle parameters, FacebookDialog.OnCompleteListener listener) {
		return getDialog(accountId, context, action, parameters, android.R.style.Theme_Translucent_NoTitleBar, listener);
	}

	/**
	 * The token and expiry go in as aux data, because request reads them from there for
	 * TYPE_PARSER_ACCOUNT instead of from a stored account; the returned array is whatever aux
	 * data the parser leaves behind.
	 */
	public Object[] getLoginDetails(String access_token, long expires_in) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_ACCOUNT);
		data.setAuxData(access_token, expires_in);
		request(data, "me");
		return data.getAuxData();
	}

	/**
	 * The post id is used directly as the graph path; aux data gives the parser the owner, the
	 * feed type and the loading flag.
	 */
	public Object[] getPost(String accountId, String accountOwnerId, String feedType, String postId, boolean setLoading) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_POST, accountId);
		data.setAuxData(accountOwnerId, feedType, setLoading);
		Bundle params = new Bundle();
		// "U" asks the Graph API for dates as Unix timestamps; most read methods below send it as
		// well.
		params.putString("date_format", "U");
		String graphPath = postId;
		request(data, graphPath, params);
		return data.getAuxData();
	}

	/**
	 * Picks the wall or news path and the matching parser, then limits the time window. When
	 * accountOwnerId equals the account's service id, "me" is used in place of the owner id.
	 */
	public Object[] getFeed(String accountId, int type, String accountOwnerId, int limit, long since_time, long until_time, boolean setLoading) throws ConnectionException {
		int parserType;
		String graphPath = "me/home";
		String fields = null;
		switch (type) {
		case DB.Facebook.Feeds.TYPE_WALL:
			parserType = TYPE_PARSER_WALL_FEED;
			// An exception in this branch is only logged, which leaves graphPath at its starting
			// value "me/home"; the news branch below has no catch, so its errors propagate.
			try {
				if (accountOwnerId.equals(AccountManager.getServiceId(accountId)))
					graphPath = "me/feed";
				else
					graphPath = accountOwnerId + "/feed";
			}
			catch (Exception e) {
				Utils.printStackTrace(e);
			}
			break;
		case DB.Facebook.Feeds.TYPE_NEWS:
			parserType = TYPE_PARSER_NEWS_FEED;
			if (accountOwnerId.equals(AccountManager.getServiceId(accountId)))
				graphPath = "me/home";
			else
				graphPath = accountOwnerId + "/home";
			break;
		default:
			parserType = TYPE_PARSER_NEWS_FEED;
			graphPath = "me/home";
			break;
		}
		CollectedData data = new CollectedData(parserType, accountId);
		// The third aux value is true when there is no until bound, meaning the newest page is
		// being fetched rather than an older page.
		data.setAuxData(accountOwnerId, setLoading, (until_time<=0));
		Bundle params = new Bundle();
		params.putString("date_format", "U");
		if (!TextUtils.isEmpty(fields)) {
			params.putString("fields", fields);
		}
		Utils.printLogInfo(TAG, "since: ", since_time);
		Utils.printLogInfo(TAG, "until: ", until_time);
		// Both bounds are moved one second inward before formatting as RFC 3339. For example, a
		// since_time of 1700000000000 ms is sent as the local time for 1700000001000 ms; bounds of
		// 0 or less are not sent at all.
		if (since_time>0) {
			Time time = new Time(Time.getCurrentTimezone());
			time.set(since_time+1000L);
			params.putString("since", time.format3339(false));
		}
		if (until_time>0) {
			Time time = new Time(Time.getCurrentTimezone());
			time.set(until_time-1000L);
			params.putString("until", time.format3339(false));
		}
		if (limit>0) {
			params.putString("limit", String.valueOf(limit));
		}
		request(data, graphPath, params);
		return data.getAuxData();
	}

	/**
	 * Pages through an object's comments. limit is always sent, even when it is 0, while offset is
	 * only sent when positive. The third aux value marks the first page, where offset is 0 or
	 * less.
	 */
	public Object[] getCommentsFeed(String accountId, String objectId, int limit, long offset, boolean setLoading) throws ConnectionException {
		String graphPath = objectId + "/comments";
		int parserType = TYPE_PARSER_COMMENTS_FEED;
		CollectedData data = new CollectedData(parserType, accountId);
		data.setAuxData(objectId, setLoading, (offset<=0));
		Bundle params = new Bundle();
		params.putString("date_format", "U");
		params.putString("limit", String.valueOf(limit));
		if (offset>0) {
			params.putString("offset", String.valueOf(offset));
		}
		request(data, graphPath, params);
		return data.getAuxData();
	}

	/**
	 * Maps the people type to a path, a parser and optional fields. The friend, my-page and page
	 * cases, and the default case, replace the owner id with "me" when it is the account's own id.
	 * The liker case always uses accountOwnerId/likes as given. limit is always sent; offset only
	 * when positive.
	 */
	public Object[] getPeople(String accountId, int type, String accountOwnerId, long limit, long offset, boolean setLoading) throws ConnectionException {
		int parserType;
		String graphPath;
		String fields = null;
		switch (type) {
		case DB.Facebook.People.TYPE_FRIEND:
			parserType = TYPE_PARSER_FRIENDS;
			if (accountOwnerId.equals(AccountManager.getServiceId(accountId)))
				graphPath = "me/friends";
			else
				graphPath = accountOwnerId + "/friends";
			fields = "id,name,birthday";
			break;
		case DB.Facebook.People.TYPE_MY_PAGE:
			parserType = TYPE_PARSER_MY_PAGES;
			if (accountOwnerId.equals(AccountManager.getServiceId(accountId)))
				graphPath = "me/accounts";
			else
				graphPath = accountOwnerId + "/accounts";
			break;
		case DB.Facebook.People.TYPE_PAGE:
			parserType = TYPE_PARSER_PAGES;
			if (accountOwnerId.equals(AccountManager.getServiceId(accountId)))
				graphPath = "me/likes";
			else
				graphPath = accountOwnerId + "/likes";
			fields = "id,name,category";
			break;
		case DB.Facebook.People.TYPE_LIKER:
			parserType = TYPE_PARSER_LIKERS;
			graphPath = accountOwnerId + "/likes";
			fields = "id,name";
			break;
		default:
			parserType = TYPE_PARSER_FRIENDS;
			if (accountOwnerId.equals(AccountManager.getServiceId(accountId)))
				graphPath = "me/friends";
			else
				graphPath = accountOwnerId + "/friends";
			break;
		}
		CollectedData data = new CollectedData(parserType, accountId);
		data.setAuxData(accountOwnerId, setLoading);
		Bundle params = new Bundle();
		params.putString("date_format", "U");
		if (!TextUtils.isEmpty(fields)) {
			params.putString("fields", fields);
		}
		if (offset>0) {
			params.putString("offset", String.valueOf(offset));
		}
		params.putString("limit", String.valueOf(limit));

		request(data, graphPath, params);
		return data.getAuxData();
	}

	/**
	 * Loads a user profile when type is empty, or a page profile otherwise, and returns 0 or 1 so
	 * the caller knows which parser filled the data. If the user request fails with 500, it is
	 * retried once as a page with an empty bundle, dropping date_format along with the fields, and
	 * 1 is returned. Any other error is rethrown.
	 */
	public int getProfile(String accountId, String objectId, String type, boolean setLoading) throws ConnectionException {
		String graphPath;
		int response_type;
		String fields = null;
		if (objectId.equals(AccountManager.getServiceId(accountId)))
			graphPath = "me";
		else
			graphPath = objectId;
		int parserType;
		if (TextUtils.isEmpty(type)) {
			response_type = 0;
			parserType = TYPE_PARSER_PROFILE_USER;
			// Only the user case asks for an explicit field list; the page case keeps the server's
			// default fields.
			fields = "id,name,cover,about,bio,birthday,work,education,email,website,hometown,location,quotes,gender,political,activities,music,books,movies,updated_time";
		} else {
			response_type = 1;
			parserType = TYPE_PARSER_PROFILE_PAGE;
		}
		CollectedData data = new CollectedData(parserType, accountId);
		data.setAuxData(objectId, setLoading);
		Bundle params = new Bundle();
		params.putString("date_format", "U");
		if (!TextUtils.isEmpty(fields)) {
			params.putString("fields", fields);
		}
		try { request(data, graphPath, params); } 
		catch (ConnectionException e) { if (e.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) { // on a server error, retry as a page profile without fields
			response_type = 1;
			data = new CollectedData(TYPE_PARSER_PROFILE_PAGE, accountId);
			data.setAuxData(objectId, setLoading);
			params = new Bundle();
			request(data, graphPath, params); 
		} else throw e; }
		return response_type;
	}

	/**
	 * Sets no aux data and no extra parameters, so only the common keys added by request are sent.
	 */
	public Object[] getFriendslists(String accountId, boolean setLoading) throws ConnectionException {
		String graphPath = FRIENDSLISTS_PATH;
		int parserType = TYPE_PARSER_FRIENDLISTS;
		CollectedData data = new CollectedData(parserType, accountId);
		request(data, graphPath);
		return data.getAuxData();
	}

	/**
	 * Posts to the user's own feed as "me", matching the id without regard to case, or to another
	 * user's feed by id. Link, place and tags are only added when non-null. The privacy JSON holds
	 * value=privacy and, when privacyList is given, friends=SOME_FRIENDS and an allow list.
	 * JSONException comes from building that JSON.
	 */
	public Object[] updateStatus(String accountId, String message, String userId, String attachedLink, String privacy, String[] privacyList, String placeId, String usersIdTagged) throws ConnectionException, JSONException {
		String graphPath = String.format(POST_STATUS_PATH, (userId.equalsIgnoreCase(AccountManager.getServiceId(accountId)))?"me":userId);
		Bundle params = new Bundle();
		params.putString(MESSAGE_PARAM, message);
		if (attachedLink!=null)
			params.putString(LINK_PARAM, attachedLink);
		if (placeId!=null)
			params.putString(PLACE_PARAM, placeId);
		if (usersIdTagged!=null)
			params.putString(TAGS_PARAM, usersIdTagged);
		JSONObject privacySettings = new JSONObject();
		privacySettings.put(VALUE_KEY, privacy);		
		if (privacyList!=null) {
			// The allowed ids are joined with commas, so {"11", "22"} becomes "11,22", and an
			// empty list gives "".
			privacySettings.put(FRIENDS_KEY, PRIVACY_SOME_FRIENDS);
			StringBuilder values = new StringBuilder(256);
			for (String s: privacyList) {
				values.append(s).append(',');
			}
			// drop the trailing comma
			privacySettings.put(ALLOW_KEY, values.substring(0, Math.max(0, values.length()-1)));
		}
		Utils.printLogInfo(TAG, "privacy settings: ", privacySettings);
		if (userId.equals(AccountManager.getServiceId(accountId))) // Privacy is only set when posting to the user's own feed
			params.putString(PRIVACY_PARAM, privacySettings.toString());
		// TYPE_PARSER_NONE is used for writes whose reply is not needed in aux data.
		CollectedData data = new CollectedData(TYPE_PARSER_NONE, accountId);
		Utils.printLogInfo(TAG, params.toString());
		request(data, graphPath, params, POST_METHOD);
		return data.getAuxData();
	}

	/**
	 * The page id goes into the path as given, with no "me" substitution and no privacy setting.
	 */
	public Object[] updatePageStatus(String accountId, String message, String pageId) throws ConnectionException {
		String graphPath = String.format(POST_STATUS_PATH, pageId);
		Bundle params = new Bundle();
		params.putString(MESSAGE_PARAM, message);
		CollectedData data = new CollectedData(TYPE_PARSER_NONE, accountId);
		request(data, graphPath, params, POST_METHOD);
		return data.getAuxData();
	}

	/**
	 * The album id, when given, takes precedence over the user id as the photos target. The file
	 * at photoPath is uploaded because openUrl treats the source key as a file.
	 */
	public void postPhoto(String accountId, String message, String userId, String photoPath, String albumId) throws ConnectionException {
		String graphPath = String.format(PHOTOS_PATH, (albumId!=null)?albumId:userId);
		Bundle params = new Bundle();
		params.putString(MESSAGE_PARAM, message);
		params.putString(SOURCE_PARAM, photoPath);
		CollectedData data = new CollectedData(TYPE_PARSER_NONE, accountId);
		request(data, graphPath, params, POST_METHOD);
	}

	/**
	 * The message and target id are also stored in aux data, so the parser has them alongside the
	 * server reply.
	 */
	public Object[] postComment(String accountId, String objectId, String message, boolean setLoading) throws ConnectionException {
		String graphPath = String.format(POST_COMMENTS_PATH, objectId);
		Bundle params = new Bundle();
		params.putString(MESSAGE_PARAM, message);
		params.putString("date_format", "U");
		CollectedData data = new CollectedData(TYPE_PARSER_COMMENT, accountId);
		data.setAuxData(message, objectId, setLoading);
		request(data, graphPath, params, POST_METHOD);
		return data.getAuxData();
	}

	/**
	 * A like is an empty POST to the likes path; an unlike is a POST carrying method=delete. The
	 * third aux value is 1 for like and 0 for unlike, so the parser can tell them apart.
	 */
	public Object[] like(String accountId, String objectId, boolean isLike, boolean setLoading) throws ConnectionException {
		String graphPath = String.format(POST_LIKES_PATH, objectId);
		CollectedData data = new CollectedData(TYPE_PARSER_LIKE, accountId);
		data.setAuxData(objectId, setLoading, (!isLike)?0:1);
		if (isLike) {
			request(data, graphPath, new Bundle(), POST_METHOD);
		} else {
			Bundle params = new Bundle();
			params.putString("method", "delete");
			request(data, graphPath, params, POST_METHOD);
		}
		return data.getAuxData();
	}

	/**
	 * Same flow as like, but the loading flag is always true and nothing is returned.
	 */
	public void likeComment(String accountId, String commentId, boolean isLike) throws ConnectionException {
		String graphPath = String.format(POST_LIKES_PATH, commentId);
		CollectedData data = new CollectedData(TYPE_PARSER_LIKE_COMMENT, accountId);
		data.setAuxData(commentId, true, (!isLike)?0:1);
		if (isLike) {
			request(data, graphPath, new Bundle(), POST_METHOD);
		} else {
			Bundle params = new Bundle();
			params.putString("method", "delete");
			request(data, graphPath, params, POST_METHOD);
		}
	}

	/**
	 * The object id itself is the graph path; the delete is sent as a POST with method=delete.
	 */
	public void delete(String accountId, String objectId) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_DELETE, accountId);
		data.setAuxData(objectId, true);
		Bundle params = new Bundle();
		params.putString("method", "delete");
		request(data, objectId, params, POST_METHOD);
	}

	/**
	 * postId is passed in aux data with the comment id, which lets the parser link the deleted
	 * comment to its post.
	 */
	public void deleteComment(String accountId, String objectId, String postId) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_DELETE_COMMENT, accountId);
		data.setAuxData(objectId, true, postId);
		Bundle params = new Bundle();
		params.putString("method", "delete");
		request(data, objectId, params, POST_METHOD);
	}

	/**
	 * A place search around center within distance; both values are passed on to the server as
	 * given.
	 */
	public Object[] getPlaces(String accountId, String center, int distance) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_PLACES, accountId);
		Bundle params = new Bundle();
		params.putString("type", "place");
		params.putString("center", center);
		params.putString("distance", String.valueOf(distance));
		request(data, SEARCH_PATH, params);
		return data.getAuxData();
	}

	/**
	 * Always reads the account's own albums with no limit or offset. The service id is stored as
	 * the owner and loading is off.
	 */
	public Object[] getAlbums(String accountId) throws ConnectionException {
		String graphPath = String.format(ALBUMS_PATH, "me");
		CollectedData data = new CollectedData(TYPE_PARSER_ALBUMS, accountId);
		data.setAuxData(AccountManager.getServiceId(accountId), false);
		Bundle params = new Bundle();
		params.putString("date_format", "U");
		request(data, graphPath, params);
		return data.getAuxData();
	}

	/**
	 * Paged album listing; "me" stands in for the owner when objectId is the account's own id.
	 * limit is always sent, offset only when positive.
	 */
	public Object[] getAlbums(String accountId, String objectId, long limit, long offset, boolean setLoading) throws ConnectionException {
		String graphPath = String.format(ALBUMS_PATH, (objectId.equals(AccountManager.getServiceId(accountId)))?"me":objectId);
		CollectedData data = new CollectedData(TYPE_PARSER_ALBUMS, accountId);
		data.setAuxData(objectId, setLoading);
		Bundle params = new Bundle();
		params.putString("date_format", "U");
		if (offset>0) {
			params.putString("offset", String.valueOf(offset));
		}
		params.putString("limit", String.valueOf(limit));
		request(data, graphPath, params);
		return data.getAuxData();
	}

	/**
	 * The path is built from the account's service id itself rather than "me".
	 */
	public void createAlbum(String accountId, String name) throws ConnectionException {
		String graphPath = String.format(ALBUMS_PATH, AccountManager.getServiceId(accountId));
		CollectedData data = new CollectedData(TYPE_PARSER_NONE, accountId);
		Bundle params = new Bundle();
		params.putString(NAME_PARAM, name);
		request(data, graphPath, params, POST_METHOD);
	}

	/**
	 * Photos of an album or owner, with a fixed field list; limit is always sent, offset only when
	 * positive.
	 */
	public Object[] getPhotos(String accountId, String objectId, long limit, long offset, boolean setLoading) throws ConnectionException {
		String graphPath = String.format(PHOTOS_PATH, objectId);
		String fields = "id,name,source,place,updated_time";
		CollectedData data = new CollectedData(TYPE_PARSER_PHOTOS, accountId);
		data.setAuxData(objectId, setLoading);
		Bundle params = new Bundle();
		params.putString("date_format", "U");
		if (!TextUtils.isEmpty(fields)) {
			params.putString("fields", fields);
		}
		if (offset>0) {
			params.putString("offset", String.valueOf(offset));
		}
		params.putString("limit", String.valueOf(limit));
		request(data, graphPath, params);
		return data.getAuxData();
	}

	/**
	 * Shared by the search methods: q, type and limit are always sent, offset only when positive.
	 * The caller has already set the parser and aux data on data.
	 */
	private Object[] search(CollectedData data, String searchText, String type, long limit, long offset) throws ConnectionException {
		Bundle params = new Bundle();
		params.putString("q", searchText);
		params.putString("type", type);
		params.putString("limit", String.valueOf(limit));
		if (offset>0) {
			params.putString("offset", String.valueOf(offset));
		}
		request(data, SEARCH_PATH, params);
		return data.getAuxData();
	}

	/**
	 * The first aux value records the query, for example "q=ana" for the text "ana". The same
	 * parser type is used for user and page searches.
	 */
	public Object[] searchUsers(String accountId, String text, long limit, long offset) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_SEARCH_USERS, accountId);
		data.setAuxData("q=" + text, false);
		return search(data, text, "user", limit, offset);
	}

	/**
	 * Differs from searchUsers only in the type sent, "page".
	 */
	public Object[] searchPages(String accountId, String text, long limit, long offset) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_SEARCH_USERS, accountId);
		data.setAuxData("q=" + text, false);
		return search(data, text, "page", limit, offset);
	}

	/**
	 * Always posts to the account's own feed. Only the non-null fields are sent, and each post is
	 * marked with status_type shared_story.
	 */
	public Object[] shareStatus(String accountId, String message, String attachedLink, String pictureUrl, String name, String description) throws ConnectionException {
		String graphPath = String.format(POST_STATUS_PATH, "me");
		Bundle params = new Bundle();
		if (message!=null)
			params.putString(MESSAGE_PARAM, message);
		if (attachedLink!=null)
			params.putString(LINK_PARAM, attachedLink);
		if (pictureUrl!=null)
			params.putString(PICTURE_PARAM, pictureUrl);
		if (name!=null)
			params.putString(NAME_PARAM, name);
		if (description!=null)
			params.putString(DESCRIPTION_PARAM, description);
		params.putString(STATUS_TYPE_PARAM, STATUS_TYPE_VALUE);

		CollectedData data = new CollectedData(TYPE_PARSER_NONE, accountId);
		Utils.printLogInfo(TAG, params.toString());
		request(data, graphPath, params, POST_METHOD);
		return data.getAuxData();
	}
}
