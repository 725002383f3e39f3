/*
 * Drives one login as a queue of handlers. startOrContinueAuth fills the queue from the request's
 * behaviour bits, and tryNextHandler pops handlers until one starts. The started handler ends the
 * login by calling complete, which clears the state and passes a Result to the
 * OnCompletedListener. The activity, listeners and dialog are transient, so after deserialization
 * setContext and setOnCompletedListener have to be called again before a handler runs.
 */
package com.belvania.spatio.core.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belvania.spatio.core.facebook.exception.FacebookException;
import com.belvania.spatio.core.facebook.exception.FacebookOperationCanceledException;
import com.belvania.spatio.core.facebook.widget.FacebookDialog;
import com.belvania.spatio.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Runs one login request through the handlers its login behaviour allows: single sign-on through
 * the Facebook app (0x10), then the web OAuth dialog (0x01). The client is serialized with its
 * pending request and current handler, so a recreated activity can continue the login.
 */
class FbAuthClient implements Serializable {

	private static final long serialVersionUID = 1;

	private static final String TAG = "FB.AUTH";

	private static final String REDIRECT_URI = "fbconnect://success";

	/**
	 * Launches the Facebook app and owns the web dialog; null until setContext is called.
	 */
	private transient Activity mContext;
	private transient OnCompletedListener mOnCompletedListener;
	private transient BackgroundProcessingListener mBackgroundProcessingListener;

	/**
	 * Set when a login starts and set back to null by complete; being non-null marks a login in
	 * progress.
	 */
	private FbAuthRequest mPendingRequest;
	private AuthHandler mCurrentHandler;
	/**
	 * Handlers not tried yet; tryNextHandler takes from the front, so the order they are added in
	 * is the order they are tried in.
	 */
	private ArrayList<AuthHandler> mHandlersToTry;

	/**
	 * Called exactly once per login, after the client's state has been cleared.
	 */
	interface OnCompletedListener {

		void onCompleted(Result outcome);
	}

	interface BackgroundProcessingListener {

		void onBackgroundProcessingStarted();

		void onBackgroundProcessingStopped();
	}

	FbAuthClient() {
	}

	/**
	 * Must be set before startOrContinueAuth, since both handlers use it to start their UI.
	 */
	void setContext(Activity activity) {

		mContext = activity;
	}

	/**
	 * complete calls this listener without a null check, so it must be set before any handler can
	 * finish.
	 */
	void setOnCompletedListener(OnCompletedListener listener) {

		mOnCompletedListener = listener;
	}

	void setBackgroundProcessingListener(BackgroundProcessingListener listener) {

		mBackgroundProcessingListener = listener;
	}

	/**
	 * While a request is pending (as after the activity was recreated) the current handler
	 * continues; otherwise the given request starts.
	 */
	void startOrContinueAuth(FbAuthRequest request) {

		// While a login is pending, a new request passed in is ignored; the pending one continues
		// instead.
		if (mPendingRequest != null && mCurrentHandler != null) {

			// A handler stopped by cancelCurrentHandler starts again; one waiting for an activity
			// result keeps waiting.
			if (mCurrentHandler.needsRestart()) {

				mCurrentHandler.tryAuthorize(mPendingRequest);
			}

		} else if (request != null) {

			mPendingRequest = request;
			mHandlersToTry = new ArrayList<AuthHandler>();

			// The app handler is queued before the web one, so with both bits set single sign-on
			// is tried first, and the dialog only runs when the app cannot be resolved. With
			// neither bit set the queue is empty and the login fails at once.
			if ((request.getLoginBehavior() & FbLogin.BEHAVIOR_SSO_ONLY) != 0) {

				mHandlersToTry.add(new KatanaProxyAuthHandler());
			}

			if ((request.getLoginBehavior() & FbLogin.BEHAVIOR_SUPPRESS_SSO) != 0) {

				mHandlersToTry.add(new WebViewAuthHandler());
			}

			tryNextHandler();
		}
	}

	/**
	 * Returns false when the result is not for the pending request.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		// The request code ties the result to this login: the Katana handler starts its activity
		// with the request's own code.
		if (mPendingRequest != null
				&& requestCode == mPendingRequest.getRequestCode()) {

			// The Katana handler completes the login here and returns true; the web handler keeps
			// the default false.
			return mCurrentHandler.onActivityResult(requestCode, resultCode,
					data);
		}

		return false;
	}

	void cancelCurrentHandler() {

		if (mCurrentHandler != null) {

			// Only the web handler acts on cancel. The pending request and current handler stay,
			// so a later startOrContinueAuth restarts it.
			mCurrentHandler.cancel();
		}
	}

	private void tryNextHandler() {

		while (!mHandlersToTry.isEmpty()) {

			// The handler becomes current before it is tried, so the one that opened an activity
			// or dialog is the one onActivityResult and cancelCurrentHandler reach.
			mCurrentHandler = mHandlersToTry.remove(0);

			// true means the handler has started and will call complete itself; false moves on to
			// the next handler.
			if (mCurrentHandler.tryAuthorize(mPendingRequest)) {

				return;
			}
		}

		// Reached when every queued handler declined, or straight away when none was queued.
		complete(Result.createErrorResult("Login attempt failed."));
	}

	private void complete(Result outcome) {

		Utils.printLogInfo(TAG, "completed: ", outcome.code);

		// State is cleared before the listener runs, so a listener that starts a new login gets a
		// fresh queue rather than continuing this one.
		mPendingRequest = null;
		mCurrentHandler = null;
		mHandlersToTry = null;

		mOnCompletedListener.onCompleted(outcome);
	}

	/**
	 * expires_in is a count of seconds from now (a String from the web dialog, a String or a
	 * number from the Facebook app). 0 or absent means the token never expires.
	 */
	private static long toExpiry(Object expiresIn) {

		// String.valueOf lets both a String and a number reach parseLong. For example "3600" or
		// 3600 gives now + 3 600 000 ms.
		long seconds = expiresIn == null ? 0 : Long.parseLong(String
				.valueOf(expiresIn));

		return seconds == 0 ? Long.MAX_VALUE : System.currentTimeMillis()
				+ seconds * 1000;
	}

	/**
	 * The defaults fit a handler that needs nothing after it starts: it ignores activity results,
	 * is never restarted and has nothing to cancel.
	 */
	private abstract class AuthHandler implements Serializable {

		abstract boolean tryAuthorize(FbAuthRequest request);

		boolean onActivityResult(int requestCode, int resultCode, Intent data) {

			return false;
		}

		boolean needsRestart() {

			return false;
		}

		void cancel() {
		}
	}

	/**
	 * Single sign-on through the proxy auth activity of the installed Facebook app.
	 */
	private class KatanaProxyAuthHandler extends AuthHandler {

		@Override
		boolean tryAuthorize(FbAuthRequest request) {

			// Permissions are joined with commas into scope, so {"email","user_photos"} becomes
			// "email,user_photos".
			Intent intent = new Intent().setClassName("com.facebook.katana",
					"com.facebook.katana.ProxyAuth");
			intent.putExtra("client_id", request.getApplicationId());

			if (request.getPermissions() != null
					&& request.getPermissions().length > 0) {

				intent.putExtra("scope",
						TextUtils.join(",", request.getPermissions()));
			}

			// resolveActivity is null when the app is not installed or lacks this activity;
			// returning false lets tryNextHandler fall through to the web dialog.
			if (mContext.getPackageManager().resolveActivity(intent, 0) == null) {

				return false;
			}

			mContext.startActivityForResult(intent, request.getRequestCode());

			return true;
		}

		@Override
		boolean onActivityResult(int requestCode, int resultCode, Intent data) {

			// A missing Intent counts as a cancel, just like RESULT_CANCELED; the error extra, if
			// present, becomes the cancel message.
			if (data == null || resultCode == Activity.RESULT_CANCELED) {

				complete(Result.createCancelResult(data == null ? "Operation canceled"
						: data.getStringExtra("error")));

			} else if (resultCode != Activity.RESULT_OK) {

				complete(Result.createErrorResult("Unexpected resultCode from authorization."));

			} else {

				Bundle extras = data.getExtras();
				// The app may report a failure under either error or error_type; either one stops
				// the success path.
				String error = extras.getString("error");

				if (error == null) {

					error = extras.getString("error_type");
				}

				if (error == null) {

					// extras.get rather than getString, because the app may send expires_in as a
					// number.
					complete(Result.createSuccessResult(
							extras.getString("access_token"),
							toExpiry(extras.get("expires_in"))));

				} else if ("access_denied".equals(error)) {

					// access_denied means the user refused, so it is reported as a cancel, not an
					// error.
					complete(Result.createCancelResult(error));

				} else {

					String description = extras.getString("error_description");

					// error_description is preferred as the message, with the bare error code as
					// the fallback.
					complete(Result.createErrorResult(description != null ? description
							: error));
				}
			}

			// Every branch above has called complete, so the result is always consumed and the
			// login is over.
			return true;
		}
	}

	/**
	 * The OAuth web dialog. Its dialog is dismissed on cancel and shown again on restart.
	 */
	private class WebViewAuthHandler extends AuthHandler {

		/**
		 * Transient: after deserialization this is null until tryAuthorize builds a new dialog.
		 */
		private transient FacebookDialog mDialog;

		@Override
		boolean tryAuthorize(FbAuthRequest request) {

			Bundle params = new Bundle();
			params.putString("client_id", request.getApplicationId());

			if (request.getPermissions() != null
					&& request.getPermissions().length > 0) {

				params.putString("scope",
						TextUtils.join(",", request.getPermissions()));
			}

			// New permissions are asked for on the token they extend.
			if (request.getPreviousAccessToken() != null) {

				params.putString("access_token",
						request.getPreviousAccessToken());
			}

			params.putString("redirect_uri", REDIRECT_URI);
			params.putString("type", "user_agent");
			params.putString("display", "touch");

			// Theme 0 selects FacebookDialog's default theme; FacebookDialog keeps this
			// redirect_uri and sets display on its own.
			mDialog = new FacebookDialog(mContext, "oauth", params, 0,
					new FacebookDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values,
								FacebookException error) {

							// Cleared first so a later cancel does not try to dismiss a dialog
							// that has already closed.
							mDialog = null;

							if (values != null) {

								complete(Result.createSuccessResult(
										values.getString("access_token"),
										toExpiry(values.getString("expires_in"))));

							} else if (error instanceof FacebookOperationCanceledException) {

								// The dialog's own cancel message is replaced by a fixed one.
								complete(Result.createCancelResult("User canceled log in."));

							} else {

								complete(Result.createErrorResult(error
										.getMessage()));
							}
						}
					});
			mDialog.show();

			// Always true, so tryNextHandler stops here.
			return true;
		}

		@Override
		boolean needsRestart() {

			// Always true, so startOrContinueAuth opens the dialog again after a cancel or a
			// recreation.
			return true;
		}

		@Override
		void cancel() {

			if (mDialog != null) {

				// dismiss, not cancel, so the dialog's cancel listener does not fire, and the
				// login stays pending for a restart.
				mDialog.dismiss();
				mDialog = null;
			}
		}
	}

	static class Result implements Serializable {

		private static final long serialVersionUID = 1;

		enum Code {
			SUCCESS, CANCEL, ERROR
		}

		final Code code;
		final String token;
		/**
		 * Absolute expiry in epoch milliseconds; Long.MAX_VALUE when the token never expires.
		 */
		final long expiresIn;
		final String errorMessage;

		private Result(Code code, String token, long expiresIn,
				String errorMessage) {

			this.code = code;
			this.token = token;
			this.expiresIn = expiresIn;
			this.errorMessage = errorMessage;
		}

		static Result createSuccessResult(String token, long expiresIn) {

			return new Result(Code.SUCCESS, token, expiresIn, null);
		}

		/**
		 * Cancel and error results carry no token and -1 as expiry, so only SUCCESS has a
		 * meaningful expiresIn.
		 */
		static Result createCancelResult(String message) {

			return new Result(Code.CANCEL, null, -1, message);
		}

		static Result createErrorResult(String message) {

			return new Result(Code.ERROR, null, -1, message);
		}
	}
}
