/*
 * Runs a login against the Facebook auth flow through one shared instance. Each call records its
 * request code and callback, then launches FbLoginActivity for a result. If that launch throws
 * ActivityNotFoundException and legacy auth is allowed, it runs an FbAuthClient in-process
 * instead. The host activity must forward its onActivityResult here. That method reads the
 * FbAuthClient.Result the activity returned, maps it to a token or an exception, and passes it to
 * finishAuth, which picks onSuccess, onCancel or onFail. The request codes, callbacks and latest
 * auth client are state shared across calls.
 */
package com.belvania.spatio.core.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belvania.spatio.core.facebook.exception.FacebookException;
import com.belvania.spatio.core.facebook.exception.FacebookOperationCanceledException;
import com.belvania.spatio.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class FbLogin {

	private static final String TAG = "FB.LOGIN";

	/**
	 * Manifest metadata key named in the error thrown when no application ID can be found.
	 */
	public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

	public static final int BEHAVIOR_SUPPRESS_SSO = 0x01;
	public static final int BEHAVIOR_SSO_ONLY = 0x10;
	/**
	 * Combines the other two flags: 0x10 | 0x01 = 0x11.
	 */
	public static final int BEHAVIOR_SSO_WITH_FALLBACK = 0x10 | 0x01;

	public static final int REQUEST_CODE_LOGIN = 0xFFB0;
	public static final int REQUEST_CODE_NEW_PERMISSIONS = 0xFFB1;

	/**
	 * Created eagerly; every getInstance overload returns this same object after checking the
	 * application ID.
	 */
	private static final FbLogin INSTANCE = new FbLogin();

	/**
	 * Once set to a non-null value it never changes, because setApplicationId returns early or
	 * throws.
	 */
	private String mApplicationId;
	/**
	 * Assigned only by tryLegacyAuth, so it holds the most recent in-process client, replacing any
	 * earlier one.
	 */
	private FbAuthClient mAuthClient;

	/**
	 * Codes of requests that have been started and not yet resolved. onActivityResult ignores any
	 * code not listed here.
	 */
	private ArrayList<Integer> mRequestCodes = new ArrayList<Integer>();
	/**
	 * Keyed by request code, so a second login with the same code replaces the earlier callback.
	 */
	private SparseArray<FbLoginCallback> mCallbacks = new SparseArray<FbLoginCallback>();

	private FbLogin() {
	}

	public static FbLogin getInstance(Context context) {
		return getInstance(context, null);
	}

	public static FbLogin getInstance(String applicationId) {
		return getInstance(null, applicationId);
	}

	/**
	 * Each call checks the ID again, so passing a different ID later throws even though the
	 * instance already exists.
	 */
	private static FbLogin getInstance(Context context, String applicationId) {

		INSTANCE.setApplicationId(context, applicationId);
		return INSTANCE;
	}

	/**
	 * The first non-null ID wins. A later call with the same ID or a null ID is a no-op, and a
	 * different ID throws.
	 */
	private void setApplicationId(Context context, String applicationId) {

		if (mApplicationId != null) {

			if (applicationId != null
					&& !applicationId.equals(mApplicationId)) {

				throw new IllegalStateException(
						"Only one applicationId is allowed per application.");

			} else {

				return;
			}
		}

		if (applicationId == null) {

			if (context == null) {

				throw new IllegalStateException(
						"Please provide a valid applicationId or context for FbLogin.");

			} else {

				// With only a context, the ID is looked up through FbUtility. If that lookup gives
				// null, the check below throws.
				applicationId = FbUtility.getMetadataApplicationId(context);
			}
		}

		if (applicationId == null) {

			throw new NullPointerException(
					"The provided applicationId is null. "
							+ APPLICATION_ID_PROPERTY
							+ " not found in AndroidManifest.xml either.");

		} else {

			mApplicationId = applicationId;
		}
	}

	public String getApplicationId() {

		return mApplicationId;
	}

	/*
	 * Starts a login with the default permissions.
	 */
	public void login(final Activity activity, int requestCode, int behavior,
			boolean allowLegacyAuthentication, FbLoginCallback callback) {

		login(activity, requestCode, null, behavior, null,
				allowLegacyAuthentication, callback);
	}

	/*
	 * Starts a login for a specific permission set.
	 */
	public void login(final Activity activity, int requestCode, int behavior,
			String[] permissions, boolean allowLegacyAuthentication,
			FbLoginCallback callback) {

		login(activity, requestCode, null, behavior, permissions,
				allowLegacyAuthentication, callback);
	}

	/*
	 * Requests additional permissions for an existing access token.
	 */
	public void requestNewPermissions(final Activity activity, int requestCode,
			String accessToken, int behavior, String[] permissions,
			boolean allowLegacyAuthentication, FbLoginCallback callback) {

		login(activity, requestCode, accessToken, behavior, permissions,
				allowLegacyAuthentication, callback);
	}

	/**
	 * Registers the request, then tries the login activity and, if allowed, the in-process client.
	 * If neither started, it reports a cancel at once.
	 */
	private void login(final Activity activity, int requestCode,
			String accessToken, int behavior, String[] permissions,
			boolean allowLegacyAuthentication, FbLoginCallback callback) {

		// A reused code is only logged and not added twice, so one onActivityResult clears it for
		// both requests.
		if (mRequestCodes.contains(requestCode)) {

			Utils.printLogInfo(TAG,
					"Warning: logging in with a requestCode that might be in use by another previous request.");

		} else {

			mRequestCodes.add(requestCode);
		}

		// A null callback is allowed; the outcome is then computed but no one is told.
		if (callback != null) {

			mCallbacks.put(requestCode, callback);
		}

		boolean loginActivity = tryLoginActivity(activity,
				allowLegacyAuthentication, requestCode, accessToken, behavior,
				permissions);

		if (!loginActivity && allowLegacyAuthentication) {

			loginActivity = tryLegacyAuth(activity, requestCode, accessToken,
					behavior, permissions);
		}

		// tryLegacyAuth returns true whenever it is called, so this is reached only when the
		// activity launch failed and legacy auth was not allowed.
		if (!loginActivity) {

			if (callback != null) {

				Utils.printLogInfo(TAG, "callback: onCancel, ", requestCode,
						", Log in attempt failed.");

				callback.onCancel(requestCode, "Log in attempt failed.");
			}
		}
	}

	/**
	 * Returns false for codes this class did not start, so the host can handle its own results.
	 * Every other code ends registered work and returns true.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		// called by calling activity's onActivityResult

		if (!mRequestCodes.contains(requestCode)) {

			return false;
		}

		Exception exception = null;

		if (data != null) {

			// FbLoginActivity puts its outcome under RESULT_KEY. Data without that extra came from
			// elsewhere and is sent to the in-process client if one exists.
			FbAuthClient.Result result = (FbAuthClient.Result) data
					.getSerializableExtra(FbLoginActivity.RESULT_KEY);

			if (result != null) {

				handleAuthorizationResult(requestCode, resultCode, result);

				if (mCallbacks.get(requestCode) != null) {

					mCallbacks.remove(requestCode);
				}

				// Boxing is needed so that ArrayList.remove removes by value rather than treating
				// the int as an index.
				mRequestCodes.remove(Integer.valueOf(requestCode));

				return true;

			} else if (mAuthClient != null) {

				mAuthClient.onActivityResult(requestCode, resultCode, data);

				if (mCallbacks.get(requestCode) != null) {

					mCallbacks.remove(requestCode);
				}

				mRequestCodes.remove(Integer.valueOf(requestCode));

				return true;
			}
		} else {

			// No data at all: a cancelled result becomes a cancel, and anything else leaves the
			// exception null.
			if (resultCode == Activity.RESULT_CANCELED) {

				exception = new FacebookOperationCanceledException(
						"User canceled operation.");
			}
		}

		// Example: null data with RESULT_OK gives finishAuth(null, -1, null); isInvalidToken is
		// true, so the callback gets onFail with "Invalid access token.".
		finishAuth(requestCode, null, -1, exception);

		if (mCallbacks.get(requestCode) != null) {

			mCallbacks.remove(requestCode);
		}

		mRequestCodes.remove(Integer.valueOf(requestCode));

		return true;
	}

	/**
	 * Throws if the activity is null or FbLoginActivity cannot be resolved. It returns false only
	 * when startActivityForResult throws ActivityNotFoundException.
	 */
	private boolean tryLoginActivity(Activity activity,
			boolean allowLegacyAuthentication, int requestCode,
			String accessToken, int behavior, String[] permissions) {

		if (activity == null) {

			throw new IllegalStateException(
					"Please provide a valid activity for FbLogin.");

		} else {

			Intent iLogin = new Intent();
			iLogin.setClass(activity, FbLoginActivity.class);

			ResolveInfo resolveInfo = activity.getPackageManager()
					.resolveActivity(iLogin, 0);

			if (resolveInfo == null) {

				throw new IllegalStateException(
						FbLoginActivity.class.getName()
								+ " is not declared as an activity in AndroidManifest.xml.");
			}

			FbAuthRequest request = new FbAuthRequest(requestCode, behavior,
					permissions, mApplicationId, accessToken,
					allowLegacyAuthentication);

			// The request travels as a serializable extra, which FbLoginActivity reads back with
			// EXTRA_REQUEST.
			iLogin.putExtra(FbLoginActivity.EXTRA_REQUEST, request);

			try {

				activity.startActivityForResult(iLogin, requestCode);

				return true;

			} catch (ActivityNotFoundException e) {

				return false;
			}
		}
	}

	private boolean tryLegacyAuth(final Activity activity,
			final int requestCode, String accessToken, int behavior,
			String[] permissions) {

		if (activity == null) {

			throw new IllegalStateException(
					"Please provide a valid activity for FbLogin.");

		} else {

			// A fresh client per attempt, tied to this request code through the listener below.
			mAuthClient = new FbAuthClient();
			mAuthClient
					.setOnCompletedListener(new FbAuthClient.OnCompletedListener() {

						@Override
						public void onCompleted(FbAuthClient.Result outcome) {

							int resultCode = Activity.RESULT_OK;

							// The same mapping as FbLoginActivity: CANCEL becomes RESULT_CANCELED
							// and anything else RESULT_OK, so both paths go through
							// handleAuthorizationResult the same way.
							if (outcome.code == FbAuthClient.Result.Code.CANCEL) {

								resultCode = Activity.RESULT_CANCELED;
							}

							handleAuthorizationResult(requestCode, resultCode,
									outcome);

							if (mCallbacks.get(requestCode) != null) {

								mCallbacks.remove(requestCode);
							}

							mRequestCodes
									.remove(Integer.valueOf(requestCode));
						}
					});
			mAuthClient.setContext(activity);

			// Legacy requests always carry true for the legacy flag, whatever the caller passed to
			// login.
			FbAuthRequest request = new FbAuthRequest(requestCode, behavior,
					permissions, mApplicationId, accessToken, true);

			mAuthClient.startOrContinueAuth(request);
			return true;
		}
	}

	/**
	 * Only RESULT_OK with a SUCCESS code yields a token. CANCEL maps to a cancel exception and any
	 * other code to a FacebookException.
	 */
	private void handleAuthorizationResult(int requestCode, int resultCode,
			FbAuthClient.Result result) {

		String accessToken = null;
		long expirationDate = -1;
		Exception exception = null;

		if (resultCode == Activity.RESULT_OK) {

			if (result.code == FbAuthClient.Result.Code.SUCCESS) {

				accessToken = result.token;
				expirationDate = result.expiresIn;

			} else if (result.code == FbAuthClient.Result.Code.CANCEL) {

				exception = new FacebookOperationCanceledException(
						result.errorMessage);

			} else {

				exception = new FacebookException(result.errorMessage);
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {

			exception = new FacebookOperationCanceledException(
					result.errorMessage);
		}

		// A result code that is neither OK nor CANCELED leaves both values empty, and finishAuth
		// then reports it as an invalid token.
		finishAuth(requestCode, accessToken, expirationDate, exception);
	}

	private void finishAuth(int requestCode, String accessToken,
			long expirationDate, Exception exception) {

		// A cancel or error keeps its own exception; only a result without one is a bad token.
		if (exception == null && isInvalidToken(accessToken, expirationDate)) {

			Utils.printLogInfo(TAG, "invalid: ", requestCode, ", ",
					expirationDate);

			accessToken = null;
			exception = new FacebookException("Invalid access token.");
		}

		// With no callback for this code the outcome is silently dropped. Only the branch with a
		// token reports success.
		if (mCallbacks.get(requestCode) != null) {

			if (accessToken != null) {

				Utils.printLogInfo(TAG, "callback: onSuccess, ", requestCode,
						", ", expirationDate);

				mCallbacks.get(requestCode).onSuccess(requestCode, accessToken,
						expirationDate);

			} else if (exception instanceof FacebookOperationCanceledException) {

				Utils.printLogInfo(TAG, "callback: onCancel, ", requestCode,
						", ", exception.getMessage());

				mCallbacks.get(requestCode).onCancel(requestCode,
						exception.getMessage());

			} else {

				Utils.printLogInfo(TAG, "callback: onFail, ", requestCode, ", ",
						exception.getMessage());

				mCallbacks.get(requestCode).onFail(requestCode,
						exception.getMessage());
			}
		}
	}

	/**
	 * The token must be non-empty and its expiration value later than the current clock in
	 * milliseconds. For example, the -1 used for missing results is always invalid.
	 */
	private static boolean isInvalidToken(String accessToken,
			long expirationDate) {

		return TextUtils.isEmpty(accessToken)
				|| expirationDate <= System.currentTimeMillis();
	}

	/**
	 * Example: "publish_actions" or "manage_pages" gives true, "rsvp_event" gives true through the
	 * extras list, and "email" or null gives false.
	 */
	static boolean hasPublishPermissions(String permission) {

		String[] extras = { "ads_management", "create_event", "rsvp_event" };

		return permission != null
				&& (permission.startsWith("publish")
						|| permission.startsWith("manage") || Arrays.asList(
						extras).contains(permission));
	}
}
