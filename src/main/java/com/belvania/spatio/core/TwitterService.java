/*
 * Sends OAuth-signed requests to the Twitter REST API 1.1 for stored accounts and hands each
 * response body to TwitterParser, which fills the CollectedData the caller built. Public methods
 * create a CollectedData with a parser type and account id. They then call getAuthMethod (GET,
 * retried on 401) or one of three POST helpers, which load the account's token and secret into the
 * one shared consumer and sign while holding its lock. verifyCredentials(token, secret) signs with
 * the tokens it is given instead. parseHttpResponse maps status codes to success or a
 * ConnectionException with a message id. Callers read results from data.getAuxData().
 */
package com.belvania.spatio.core;

import static com.belvania.spatio.core.TwitterParser.*;
import static com.belvania.spatio.util.ConnectionException.TYPE_AUTHENTICATION;
import static com.belvania.spatio.util.ConnectionException.TYPE_CONNECTION;

import com.belvania.spatio.MyApp;
import com.belvania.spatio.R;
import com.belvania.spatio.util.AndroidHttpClient;
import com.belvania.spatio.util.CollectedData;
import com.belvania.spatio.util.Config;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Random;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Singleton HTTP client for the REST API, built on the base service's request plumbing.
 */
public class TwitterService extends CoreService {

	private static final String TAG = "TWITTER.SERVICE";
	private static final String PARSER_FORMAT = ".json";
	public static final String REST_API = Config.TWITTER_URL + "/1.1";
	private static final String STATUS_UPDATE_URL = "/statuses/update.json";
	private static final String STATUS_MEDIA_UPDATE_URL = "/statuses/update_with_media.json";
	private static final String USER_VERIFY_URL = "/account/verify_credentials.json";
	private static final String USER_SHOW_URL = "/users/show/%s.json";
	private static final String LAT_PARAM = "lat";
	private static final String LONG_PARAM = "long";
	private static final String STATUS_PARAM = "status";
	private static final String IN_REPLY_PARAM = "in_reply_to_status_id";
	private static final String SOURCE_PARAM = "source";
	private static final String SOURCE_VALUE = "Spatio";
	/**
	 * One SecureRandom serves both the OAuth nonces and the jitter between retries.
	 */
	private static final Random RANDOM = new SecureRandom();
	private static final String TWITTER_ACCESS_TOKEN_URL = Config.TWITTER_URL + "/oauth/access_token";
	private static final String  REQ_TOKEN_URL = Config.TWITTER_URL + "/oauth/request_token";
    private static final String  ACCESS_TOKEN_URL = Config.TWITTER_URL + "/oauth/access_token";
    /**
     * The force_login flag makes the authorize page ask for sign-in again instead of reusing a
     * session.
     */
    private static final String  AUTH_URL = Config.TWITTER_URL + "/oauth/authorize?force_login=true"; 
    private static final String  NAME_VALUE_SEPARATOR = "=";
    private static final String  PARAMETER_SEPARATOR = "&";
    private static final String  JSON_FORMAT = ".json";
    /**
     * A single consumer is shared by all accounts, and each request swaps in its own token and
     * secret. Every token change and signature therefore happens inside
     * synchronized(twitterConsumer).
     */
    private final CommonsHttpOAuthConsumer twitterConsumer;
    /**
     * Handles the request-token and access-token exchange; exposed through getProvider.
     */
    private OAuthProvider provider;
	
	private TwitterService() {
		super();
		// The consumer key and secret are read from string resources, so MyApp's context must
		// exist before the first getInstance call.
		twitterConsumer = 
		 new CommonsHttpOAuthConsumer(MyApp.getContext().getString(R.string.twitter_key), MyApp.getContext().getString(R.string.twitter_secret)) {

			private static final long serialVersionUID = 3121105974670834206L;
			// The nonce is the decimal form of a random 64-bit long and may be negative, for
			// example "-7" or "93".
			@Override
		    protected String generateNonce() 
		    {
		        return Long.toString(RANDOM.nextLong());
		    }			
		};
		provider = new CommonsHttpOAuthProvider(
                REQ_TOKEN_URL, ACCESS_TOKEN_URL, AUTH_URL
        );		
	}

	// holder for singleton
	private static class TwitterServiceManagerHolder {
		/**
		 * The JVM runs holder class initialization once, on first access, so concurrent first
		 * calls to getInstance get the same instance.
		 */
		public final static TwitterService INSTANCE = new TwitterService();
	}

	public static TwitterService getInstance() {
		return TwitterServiceManagerHolder.INSTANCE;
	}
	
	public OAuthProvider getProvider() {
		return this.provider;
	}
	
	public CommonsHttpOAuthConsumer getConsumer() {
		return this.twitterConsumer;
	}
	
	/**
	 * All three overrides let the base class run the request and then parse data by its parser
	 * type, so a CollectedData built with a type the parser expects is required.
	 */
	@Override
	protected void getMethod(CollectedData data, String url)
			throws ConnectionException {
		super.getMethod(data, url);
		TwitterParser.parseResponse(data);
	}
	@Override
	protected void postMethod(CollectedData data, HttpPost postRequest, AndroidHttpClient client) throws ConnectionException {
		super.postMethod(data, postRequest, client);
		TwitterParser.parseResponse(data);
	}
	@Override
	protected void deleteMethod(CollectedData data, String url)
			throws ConnectionException {
		super.deleteMethod(data, url);
		TwitterParser.parseResponse(data);
	}	
	
	/**
	 * Runs an authenticated GET on REST_API plus format, for example USER_VERIFY_URL, which gives
	 * REST_API + "/account/verify_credentials.json". It then parses the body into data. A 401 is
	 * tried up to three times, any other failure is thrown at once, and an unknown account sends
	 * nothing and leaves data unchanged.
	 */
	private void getAuthMethod(CollectedData data, String format) throws ConnectionException {

		AndroidHttpClient client = getNewHttpClient();
		HttpGet getRequest = null;
		HttpResponse response = null;
		String body = null;
		// counter counts attempts, and the loop stops once an attempt succeeds or the third
		// attempt fails with 401.
		int counter = 0;
		int maxNumberOfTries = 3;
		ConnectionException lastException = null;
		
		Account  crtAccount = AccountManager.getAccount(data.getAccountId());
		if (crtAccount != null) {
			do {
				++counter;
				// Cleared at the start of each attempt so that a successful executeMethod ends the
				// loop.
				lastException = null;
				try {
					String url = REST_API + format;
					Utils.printLogInfo(TAG, "URL: ", url);
					// Re-applied on every try because the shared consumer may have been pointed at
					// another account in between. Setting and signing hold the consumer's lock, so
					// no other request can repoint it between the two.
					synchronized (twitterConsumer) {
						twitterConsumer.setTokenWithSecret(crtAccount.getToken(), crtAccount.getSecret());
						getRequest = new HttpGet(url);
						this.twitterConsumer.sign(getRequest);
					}
					AndroidHttpClient.modifyRequestToAcceptGzipResponse(getRequest);
				} catch (Exception e) {
					if (getRequest != null) {
						getRequest.abort();
					}
					if (client != null) {
						client.close();
					}
					throw new ConnectionException(e);
				}
				try {
					response = executeMethod(client, getRequest);
				}catch (ConnectionException e) {
					// retry only on 401 Unauthorized
					switch (e.getStatusCode()) {
					case HttpStatus.SC_UNAUTHORIZED:
						lastException = e;
						Utils.printLogInfo(TAG, "try #", counter, " failed: ", e.getMessage());
				        try {
				        	// Waits 200 to 499 ms, since nextInt(300) gives 0 to 299. An interrupt
				        	// is only logged and the next attempt still runs.
				        	Thread.sleep(RANDOM.nextInt(300) + 200);
				        }catch (InterruptedException ex) {
				        	Utils.printStackTrace(ex);
				        }
						break;
					// Any status other than 401, such as 403 or 429, closes the client and
					// rethrows right away.
					default:
						client.close();
						throw e;
					}
				}
				
			}while (lastException != null && counter < maxNumberOfTries);
			
			// Reached with lastException set only when all three attempts got 401.
			if (lastException != null) {
				client.close();
				throw lastException;
			}
			
			// response is non-null here because the loop ended on an attempt where executeMethod
			// returned.
			HttpEntity httpEntity = response.getEntity();
			try {
				try {
					body = convertToString(httpEntity); 
				} finally {
					// Consuming the entity in finally releases the connection even when the string
					// conversion fails.
					httpEntity.consumeContent();
				}
			} catch (Exception ex) {
				getRequest.abort();
				if (client != null) {
					client.close();
				}
				throw new ConnectionException(ex);
			}
		}
		if (client != null) {
			client.close();
		}
		// Parsing runs only when a request was made; otherwise body is still null.
		if (crtAccount != null) {			
			data.setHttpData(body);
			TwitterParser.parseResponse(data);
		}		
	}	
	
	/**
	 * POSTs a form-encoded entity to REST_API plus a relative url and parses the result through
	 * postMethod. Content-Type is set before signing so the signer sees a form body and includes
	 * its fields in the signature. An unknown account sends nothing.
	 */
	private void postAuthMethod(CollectedData data, String url, HttpEntity entity) throws ConnectionException {
		HttpPost postRequest = new HttpPost();
		postRequest.setEntity(entity);
		Account  crtAccount = AccountManager.getAccount(data.getAccountId());
		if (crtAccount != null) {
			AndroidHttpClient client = getNewHttpClient();
			try {
				synchronized (twitterConsumer) {
					twitterConsumer.setTokenWithSecret(crtAccount.getToken(), crtAccount.getSecret());
					postRequest.setURI(new URI(REST_API + url));
					postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
					postRequest.setHeader("X-Twitter-Client", "Spatio for Android");
					postRequest.setHeader("X-Twitter-Client-URL", "http://www.client-home.example");
					this.twitterConsumer.sign(postRequest);
				}
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(postRequest);
				this.postMethod(data, postRequest, client);
			}	catch(ConnectionException e) {
				throw e;
			}catch(Exception e) {
				Utils.printStackTrace(e);
				throw new ConnectionException(e);
			}
		}
	}
	/**
	 * Multipart version of postAuthMethod. No form Content-Type is set, so the multipart parts
	 * stay out of the OAuth signature and the entity supplies its own boundary header.
	 */
	private void postAuthMultipartMethod(CollectedData data, String url, MultipartEntity entity) throws ConnectionException {
		HttpPost postRequest = new HttpPost();
		postRequest.setEntity(entity);
		Account  crtAccount = AccountManager.getAccount(data.getAccountId());
		if (crtAccount != null) {
			AndroidHttpClient client = getNewHttpClient();
			try {
				synchronized (twitterConsumer) {
					twitterConsumer.setTokenWithSecret(crtAccount.getToken(), crtAccount.getSecret());
					URI uri = new URI(REST_API + url);
					postRequest.setURI(uri);
					postRequest.setHeader("X-Twitter-Client", "Spatio for Android");
					postRequest.setHeader("X-Twitter-Client-URL", "http://www.client-home.example");
					this.twitterConsumer.sign(postRequest);
				}
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(postRequest);
				// Turns off Expect: 100-continue so the body is sent without waiting for an
				// interim server reply.
				HttpProtocolParams.setUseExpectContinue(client.getParams(), false);
				this.postMethod(data, postRequest, client);
			}	catch(ConnectionException e) {
				throw e;
			}catch(Exception e) {
				Utils.printStackTrace(e);
				throw new ConnectionException(e);
			}
		}
	}	
	
	/**
	 * Same as postAuthMethod, except url is used as an absolute address instead of being appended
	 * to REST_API. getCredentials uses it for the access-token exchange, signed with the account's
	 * current token.
	 */
	private void prepairPostOauthMethod(CollectedData data, String url, HttpEntity entity) throws ConnectionException {
		HttpPost postRequest = new HttpPost();
		postRequest.setEntity(entity);
		Account  crtAccount = AccountManager.getAccount(data.getAccountId());
		if (crtAccount != null) {
			AndroidHttpClient client = getNewHttpClient();
			try {
				synchronized (twitterConsumer) {
					twitterConsumer.setTokenWithSecret(crtAccount.getToken(), crtAccount.getSecret());
					postRequest.setURI(new URI(url));
					postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
					postRequest.setHeader("X-Twitter-Client", "Spatio for Android");
					postRequest.setHeader("X-Twitter-Client-URL", "http://www.client-home.example");
					this.twitterConsumer.sign(postRequest);
				}
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(postRequest);
				this.postMethod(data, postRequest, client);
			}	catch(ConnectionException e) {
				throw e;
			}catch(Exception e) {
				Utils.printStackTrace(e);
				throw new ConnectionException(e);
			}
		}
	}
	
	
	/**
	 * Returns normally for 200, 201, 204 and 304. Every other status reads the body for the log
	 * and the exception text (left null if reading fails) and throws. Only 401 gets
	 * TYPE_AUTHENTICATION, and its status code is what getAuthMethod checks to decide on a retry.
	 */
	@Override
	protected void parseHttpResponse(HttpResponse response)	throws ConnectionException {
		int status = response.getStatusLine().getStatusCode();
		Utils.printLogInfo(TAG, "HTTP status code: ", status);
		switch (status) {
		case HttpStatus.SC_OK: // OK
		case HttpStatus.SC_CREATED:
		case HttpStatus.SC_NOT_MODIFIED:
		case HttpStatus.SC_NO_CONTENT:
			break;
		case HttpStatus.SC_UNAUTHORIZED: // Authentication fails
			String txt = null;
			try {txt = convertToString(response.getEntity());Utils.printLogInfo(TAG, "Response Body: \n", txt);}catch (Exception ex){}
			ConnectionException exception = new ConnectionException(TYPE_AUTHENTICATION, status, txt);
			exception.setTextId(R.string.error_connection_authentication);
			throw exception;
		// 429 and 403 share the API-limit message id.
		case 429:   //API limit reached
		case HttpStatus.SC_FORBIDDEN: // Connection forbidden
			txt = null;
			try {txt = convertToString(response.getEntity());Utils.printLogInfo(TAG, "Response Body: \n", txt);}catch (Exception ex){}
			exception = new ConnectionException(TYPE_CONNECTION, status, txt);
			exception.setTextId(R.string.api_limit_message);
			throw exception;
		case HttpStatus.SC_NOT_FOUND: // Resource not found
		case HttpStatus.SC_NOT_ACCEPTABLE:
			txt = null;
			try {txt = convertToString(response.getEntity());Utils.printLogInfo(TAG, "Response Body: \n", txt);}catch (Exception ex){}
			exception = new ConnectionException(TYPE_CONNECTION, status, txt);
			exception.setTextId(R.string.error_connection_not_found);
			throw exception;
		case HttpStatus.SC_REQUEST_TIMEOUT: // Connection timeout
			txt = null;
			try {txt = convertToString(response.getEntity());Utils.printLogInfo(TAG, "Response Body: \n", txt);}catch (Exception ex){}
			exception = new ConnectionException(TYPE_CONNECTION, status, txt);
			exception.setTextId(R.string.error_connection_timeout);
			throw exception;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
		case HttpStatus.SC_BAD_GATEWAY:
		case HttpStatus.SC_SERVICE_UNAVAILABLE:
		case HttpStatus.SC_NOT_IMPLEMENTED: // Connection failed
			txt = null;
			try {txt = convertToString(response.getEntity());Utils.printLogInfo(TAG, "Response Body: \n", txt);}catch (Exception ex){}        			        			
			exception = new ConnectionException(TYPE_CONNECTION, status, txt);
			exception.setTextId(R.string.error_twitter_down);
			throw exception;
		default:
			txt = null;
			try {txt = convertToString(response.getEntity());Utils.printLogInfo(TAG, "Response Body: \n", txt);}catch (Exception ex){}        			        			
			exception = new ConnectionException(TYPE_CONNECTION, status, txt);
			exception.setTextId(R.string.error_connection);
			throw exception;
		}
	}	
	
	/**
	 * Fetches the account's verify-credentials response with the settings parser type and returns
	 * the aux data the parser leaves in data.
	 */
	public Object[] verifyGeotagging(String accountId) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_SETTINGS_ACCOUNT, accountId);
		this.getAuthMethod(data, USER_VERIFY_URL);
		return data.getAuxData();
	}
	
	/**
	 * A null userId makes no request. Otherwise the id is inserted as given, so "42" becomes
	 * "/users/show/42.json". The parsed user goes only into data, which is not returned.
	 */
	public void getUserDetails(String accountId, String userId) throws ConnectionException {
		if (userId != null) {
			CollectedData data = new CollectedData(TYPE_PARSER_USER, accountId);
			this.getAuthMethod(data, new Formatter().format(USER_SHOW_URL, userId).toString());
		}
	}	
	
	/**
	 * Exchanges a username and password for access tokens via xAuth form fields posted to the
	 * access-token endpoint. Returns aux slot 0 as set by the credentials parser. The request is
	 * signed with whatever token the given account currently holds.
	 */
	public String getCredentials(String accountId, String userId, String password) throws ConnectionException {
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("x_auth_mode", "client_auth"));
			nameValuePairs.add(new BasicNameValuePair("x_auth_password", password));
			nameValuePairs.add(new BasicNameValuePair("x_auth_username", userId));
			CollectedData data = new CollectedData(TYPE_PARSER_CREDENTIALS, accountId);
			this.prepairPostOauthMethod(data, TWITTER_ACCESS_TOKEN_URL, new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			return (String) data.getAuxData()[0];
		}catch(UnsupportedEncodingException e) {
			throw new ConnectionException(e);
		}
	}
	
	/**
	 * Verifies the stored account's tokens and returns aux slot 0 from the account parser.
	 */
	public String verifyCredentials(String accountId) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_ACCOUNT, accountId);
		this.getAuthMethod(data, USER_VERIFY_URL);
		return (String) data.getAuxData()[0];
	}		

	/**
	 * Presets aux data to the account's token, secret and makeDefault so they are in data when
	 * parseResponse runs. Then it verifies and returns aux slot 0. The account must exist, because
	 * its fields are read before any null check.
	 */
	public String verifyCredentials(String accountId, boolean makeDefault) throws ConnectionException {
		CollectedData data = new CollectedData(TYPE_PARSER_ACCOUNT, accountId);
		Account  crtAccount = AccountManager.getAccount(accountId);
		data.setAuxData(crtAccount.getToken(), crtAccount.getSecret(), makeDefault);
		this.getAuthMethod(data, USER_VERIFY_URL);
		return (String) data.getAuxData()[0];
	}		
	
	/**
	 * Verifies a token pair not yet tied to a stored account. No account id is set, and a 401
	 * fails at once because this path makes only one attempt.
	 */
	public String verifyCredentials(String token, String secret) throws ConnectionException {
		
		CollectedData data = new CollectedData(TYPE_PARSER_ACCOUNT, null);
		data.setAuxData(token, secret);
		String body = null;
		AndroidHttpClient client = this.getNewHttpClient();
		HttpGet getRequest = null;
		try {
			String url = REST_API + USER_VERIFY_URL;
			Utils.printLogInfo(TAG, "URL: ", url);
			synchronized (twitterConsumer) {
				this.twitterConsumer.setTokenWithSecret(token, secret);
				getRequest = new HttpGet(url);
				this.twitterConsumer.sign(getRequest);
			}
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(getRequest);
		} catch (Exception e) {
			if (getRequest != null) {
				getRequest.abort();
			}
			if (client != null) {
				client.close();
			}
			throw new ConnectionException(e);
		}
		
		HttpResponse response = null;
		try {
			response = executeMethod(client, getRequest);
		}catch (ConnectionException e) {
			client.close();
			throw e;
		}
		
		// The same read, consume and close sequence as in getAuthMethod, so the connection is
		// released on both success and failure.
		HttpEntity httpEntity = response.getEntity();
		try {
			try {
				body = convertToString(httpEntity); 
			} finally {
				httpEntity.consumeContent();
			}
		} catch (Exception ex) {
			getRequest.abort();
			if (client != null) {
				client.close();
			}
			throw new ConnectionException(ex);
		}
		
		if (client != null) {
			client.close();
		}
		data.setHttpData(body);
		TwitterParser.parseResponse(data);
		return (String) data.getAuxData()[0];
	}
	
	
	/**
	 * Posts a status update. With an image it sends multipart media[] (as image/jpeg), status and
	 * an optional reply id to the media endpoint; without one it sends form fields plus source.
	 * parseResponse false selects TYPE_PARSER_NONE, and the method returns whatever aux data is in
	 * data afterwards.
	 */
	public Object[] updateStatus(String accountId, String statusMessage, String inReplyToStatusId, boolean parseResponse, 
			String imagePath) throws ConnectionException {
		String url = null;
		if (imagePath == null) {
			url = STATUS_UPDATE_URL;
		}else {
			url = STATUS_MEDIA_UPDATE_URL;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		CollectedData data = new CollectedData(parseResponse ? TYPE_PARSER_UPDATE_STATUS : TYPE_PARSER_NONE, accountId);
		if (imagePath != null) {
			MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
			File file = new File(imagePath);
			FileBody fBody = new FileBody(file, "image/jpeg");
	    	multiPartEntity.addPart("media[]", fBody);
	    	
			try {
		    	StringBody statusBody = new StringBody(statusMessage, Charset.forName("UTF-8"));
		    	multiPartEntity.addPart(STATUS_PARAM, statusBody);
				if (inReplyToStatusId != null) {
			    	StringBody repBody = new StringBody(inReplyToStatusId, Charset.forName("UTF-8"));
			    	multiPartEntity.addPart(IN_REPLY_PARAM, repBody);
			    	
				}							
			} catch (UnsupportedEncodingException e1) {
				Utils.printStackTrace(e1);
			}

			// Aux data starts as the image path, so it is what the caller gets back unless parsing
			// replaces it.
			data.setAuxData(imagePath);
			this.postAuthMultipartMethod(data, url, multiPartEntity);
			
		}else {
			nameValuePairs.add(new BasicNameValuePair(STATUS_PARAM, statusMessage));
			if (inReplyToStatusId != null) {
				nameValuePairs.add(new BasicNameValuePair(IN_REPLY_PARAM, inReplyToStatusId));
			}
			nameValuePairs.add(new BasicNameValuePair(SOURCE_PARAM, SOURCE_VALUE));
			try {
				// Encoded with urlEncode instead of UrlEncodedFormEntity, which sends '*' as %2A.
				StringEntity entity = urlEncode(nameValuePairs, HTTP.UTF_8);
				this.postAuthMethod(data, url, entity);
			}catch(UnsupportedEncodingException e) {
				throw new ConnectionException(e);
			}
			
			
		}
		
		return data.getAuxData();
	}
		
	/**
	 * Same as the other updateStatus, but the form path also adds lat and long. String.valueOf
	 * gives, for example, 51.5 → "51.5" and 0.00001 → "1.0E-5". The image path sends no
	 * coordinates.
	 */
	public Object[] updateStatus(String accountId, String statusMessage, String inReplyToStatusId, double latitude, double longitude, boolean parseResponse, 
			String imagePath) throws ConnectionException {
		String url = null;
		if (imagePath == null) {
			url = STATUS_UPDATE_URL;
		}else {
			url = STATUS_MEDIA_UPDATE_URL;
		}
		UrlEncodedFormEntity httpEntity = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		CollectedData data = new CollectedData(parseResponse ? TYPE_PARSER_UPDATE_STATUS : TYPE_PARSER_NONE, accountId);
		if (imagePath != null) {
			MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
			File file = new File(imagePath);
			FileBody fBody = new FileBody(file, "image/jpeg");
	    	multiPartEntity.addPart("media[]", fBody);
			try {
		    	StringBody statusBody = new StringBody(statusMessage, Charset.forName("UTF-8"));
		    	multiPartEntity.addPart(STATUS_PARAM, statusBody);
				if (inReplyToStatusId != null) {
			    	StringBody repBody = new StringBody(inReplyToStatusId, Charset.forName("UTF-8"));
			    	multiPartEntity.addPart(IN_REPLY_PARAM, repBody);
				}							
			} catch (UnsupportedEncodingException e1) {
				Utils.printStackTrace(e1);
			}
			
			data.setAuxData(imagePath);
			this.postAuthMultipartMethod(data, url, multiPartEntity);
			
		}else {
			nameValuePairs.add(new BasicNameValuePair(STATUS_PARAM, statusMessage));
			if (inReplyToStatusId != null) {
				nameValuePairs.add(new BasicNameValuePair(IN_REPLY_PARAM, inReplyToStatusId));
			}
			nameValuePairs.add(new BasicNameValuePair(LAT_PARAM, String.valueOf(latitude)));
			nameValuePairs.add(new BasicNameValuePair(LONG_PARAM, String.valueOf(longitude)));
			nameValuePairs.add(new BasicNameValuePair(SOURCE_PARAM, SOURCE_VALUE));
			
			try {
				httpEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				this.postAuthMethod(data, url, httpEntity);
			}catch(UnsupportedEncodingException e) {
				throw new ConnectionException(e);
			}	
			
			
		}
		return data.getAuxData();
	}
	
	/**
	 * Builds an application/x-www-form-urlencoded body by joining name=value pairs with '&'.
	 * URLEncoder turns spaces into '+', and a '%' in the input becomes %25, so the later replace
	 * only touches literal stars. For example, status "a*b c" is sent as status=a%2Ab+c. A null
	 * value reaches URLEncoder.encode before the null check.
	 */
	private StringEntity urlEncode(List<? extends NameValuePair> parameters, String encoding)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (NameValuePair parameter : parameters) {
            String encodedName = URLEncoder.encode(parameter.getName(), encoding);
            String value = parameter.getValue();
            String encodedValue = URLEncoder.encode(value, encoding);
            if (result.length() > 0) {
                result.append(PARAMETER_SEPARATOR);
            }
            result.append(encodedName);
            if (encodedValue != null) {
                result.append(NAME_VALUE_SEPARATOR);
                result.append(encodedValue);
            }
        }
        // URLEncoder leaves '*' unencoded
        String entity = result.toString().replace("*","%2A");
        StringEntity stringEntity = new StringEntity(entity, encoding);
        stringEntity.setContentType(URLEncodedUtils.CONTENT_TYPE);
        
        return  stringEntity;
    }	
	

}
