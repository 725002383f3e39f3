/*
 * Hosts an FbAuthClient for one FbAuthRequest passed in the launching intent. It starts or
 * continues auth on each resume and cancels the client's current handler on pause. The client's
 * background callbacks show and hide a progress bar. When the client completes, the outcome is
 * returned as a serializable extra under RESULT_KEY, with RESULT_CANCELED for a cancel and
 * RESULT_OK otherwise, for FbLogin.onActivityResult to read. Results of activities the client
 * launches are forwarded back to it. Analytics tracking follows onStart and onStop.
 */
package com.belvania.spatio.core.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;

public class FbLoginActivity extends Activity {

	static final String EXTRA_REQUEST = "fb_login_request";
	/**
	 * Key that FbLogin.onActivityResult reads the returned FbAuthClient.Result from.
	 */
	static final String RESULT_KEY = ".facebook.login.FbLoginActivity:Result";

	private static final String SAVED_CALLING_PKG_KEY = "fb_login_callingPackage";
	private static final String SAVED_AUTH_CLIENT = "fb_login_authClient";
	private static final String SAVED_REQUEST = "fb_login_request";
	private static final String NULL_CALLING_PKG_ERROR_MSG = "Cannot call FbLoginActivity with a null calling package."
			+ "This can occur if the launchMode of the caller is singleInstance.";

	private FbAuthClient mAuthClient;
	private String mCallingPackage;
	private FbAuthRequest mRequest;

	/**
	 * The auth client, calling package and request are restored from saved state, so a result that
	 * arrives after recreation still reaches the auth client.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_facebook_login_activity_layout);

		if (savedInstanceState != null) {

			mCallingPackage = savedInstanceState
					.getString(SAVED_CALLING_PKG_KEY);
			mAuthClient = (FbAuthClient) savedInstanceState
					.getSerializable(SAVED_AUTH_CLIENT);
			mRequest = (FbAuthRequest) savedInstanceState
					.getSerializable(SAVED_REQUEST);

		} else {

			// getCallingPackage is null unless the activity was started for a result; onResume
			// throws in that case.
			mCallingPackage = getCallingPackage();
			mAuthClient = new FbAuthClient();
			mRequest = (FbAuthRequest) getIntent().getSerializableExtra(
					EXTRA_REQUEST);
		}

		mAuthClient.setContext(this);
		mAuthClient
				.setOnCompletedListener(new FbAuthClient.OnCompletedListener() {

					@Override
					public void onCompleted(FbAuthClient.Result outcome) {
						onAuthClientCompleted(outcome);
					}
				});

		mAuthClient
				.setBackgroundProcessingListener(new FbAuthClient.BackgroundProcessingListener() {

					@Override
					public void onBackgroundProcessingStarted() {

						findViewById(
								R.id.com_facebook_login_activity_progress_bar)
								.setVisibility(View.VISIBLE);
					}

					@Override
					public void onBackgroundProcessingStopped() {

						findViewById(
								R.id.com_facebook_login_activity_progress_bar)
								.setVisibility(View.GONE);
					}
				});
	}

	private void onAuthClientCompleted(FbAuthClient.Result outcome) {

		// Clearing the request makes onActivityResult ignore later results and keeps a finished
		// request out of saved state.
		mRequest = null;
		int resultCode = Activity.RESULT_OK;

		if (outcome.code == FbAuthClient.Result.Code.CANCEL) {

			resultCode = Activity.RESULT_CANCELED;
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable(RESULT_KEY, outcome);

		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);

		setResult(resultCode, resultIntent);
		finish();
	}

	@Override
	public void onResume() {

		super.onResume();

		if (mCallingPackage == null) {

			throw new NullPointerException(NULL_CALLING_PKG_ERROR_MSG);

		} else {

			// Runs on every resume, including after recreation, with the same saved request.
			mAuthClient.startOrContinueAuth(mRequest);
		}
	}

	@Override
	public void onPause() {

		super.onPause();

		// Stops the client's active step while paused; the progress bar is hidden because its stop
		// callback may not fire.
		mAuthClient.cancelCurrentHandler();
		findViewById(R.id.com_facebook_login_activity_progress_bar)
				.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {

		super.onStart();

		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {

		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putString(SAVED_CALLING_PKG_KEY, mCallingPackage);
		// The client, package and request are saved as serializables so onCreate can restore them.
		outState.putSerializable(SAVED_AUTH_CLIENT, mAuthClient);
		outState.putSerializable(SAVED_REQUEST, mRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Forwards only while a request is pending and only for that request's code.
		if (mRequest != null && requestCode == mRequest.getRequestCode()) {

			mAuthClient.onActivityResult(requestCode, resultCode, data);
		}
	}
}
