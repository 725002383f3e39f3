package com.belvania.spatio.ui;

import static com.belvania.spatio.core.facebook.login.FbLogin.BEHAVIOR_SSO_WITH_FALLBACK;
import static com.belvania.spatio.core.facebook.login.FbLogin.REQUEST_CODE_LOGIN;
import static com.belvania.spatio.core.facebook.login.FbLogin.REQUEST_CODE_NEW_PERMISSIONS;
import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK_PAGE;
import static com.belvania.spatio.data.DB.Accounts.TYPE_TWITTER;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_FRIEND;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_MY_PAGE;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_LOGIN_FACEBOOK;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.core.facebook.login.FbLogin;
import com.belvania.spatio.core.facebook.login.FbLoginCallback;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

public class SplashActivity extends CoreActivity {
	
	private final static String TAG = "SPLASH";
	
	private FbLoginCallback fbLoginCallback = new LoginCallback();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this runs before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPrepareCheck(Bundle savedInstanceState) {
		setContentView(R.layout.splash);		
	}
	
	@Override
	public void onCheckFinished(Bundle savedInstanceState, boolean result) {
		initUI();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FbLogin fbLogin = FbLogin.getInstance(this);
		// Passes the activity result to FbLogin so a login started in doFacebookLogin can reach its callbacks.
		fbLogin.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void initActionBar() {
		// we don't need a title bar here
	}
	
	
	private void initUI() {		
		Button btnLogin = (Button) findViewById(R.id.splash_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				doFacebookLogin();
			}
		});
		
		// this code is intended to run ONLY once and ONLY on first app run (this is why a shared preferences is used).
		// it schedules the cleanup alarm
		if (sharedPrefs.getBoolean("is_first_run", true)) {
			Utils.scheduleCleanup(this);
			Utils.printLogInfo(TAG, "Scheduled cleanup alarm on first app run.");
			// The flag is cleared only after scheduling, so later launches skip the cleanup setup.
			sharedPrefs.edit().putBoolean("is_first_run", false).apply();
		}
	}
	
	private void doFacebookLogin() {
		FbLogin fbLogin = FbLogin.getInstance(this);
		// Request code REQUEST_CODE_LOGIN is matched in onSuccess, which then asks for publish
		// permissions under REQUEST_CODE_NEW_PERMISSIONS.
		fbLogin.login(this, REQUEST_CODE_LOGIN, BEHAVIOR_SSO_WITH_FALLBACK,
				FacebookService.APP_READ_PERMISSIONS, false, fbLoginCallback);
	}
	
	
	////////////////////////////////////////////////////////////
	// LOADERS SECTION 
	////////////////////////////////////////////////////////////
	
	
	private LoaderManager.LoaderCallbacks<LoaderPayload> facebookCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {
		
		public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
			AsyncLoader loader = null;
			
			switch (id) {
			case ASYNC_LOGIN_FACEBOOK:
				loader = new AsyncLoader<LoaderPayload>(SplashActivity.this) {

					public LoaderPayload loadInBackground() {						
						LoaderPayload payload = null;
						
						try {
							// Both keys are put into the bundle in onSuccess; a missing
							// session_expires would read as 0.
							final String accessToken = args.getString("access_token");
							final long sessionExpires = args.getLong("session_expires");
							
							String accountId = null;
							FacebookService srv = FacebookService.getInstance();
							
							Object[] data = srv.getLoginDetails(accessToken, sessionExpires);
							// A null or empty result leaves accountId null, and the load then
							// fails with status 1.
							if (data != null && data.length > 0) {
								accountId = (String) data[0];
								
								// the Pages the current Facebook user is admin of are saved in the DB too
								Utils.printLogInfo("LOADERS", "getting the admin pages for this account: ", accountId);
								srv.getPeople(accountId, TYPE_MY_PAGE, AccountManager.getServiceId(accountId),
										100l, 0, false);
								srv.getPeople(accountId, TYPE_FRIEND, AccountManager.getServiceId(accountId),
										500l, 0, false);
							}
							
							if (accountId != null) {
								// if remote access token is valid we get the real number of rows in local accounts table
								String accountSelection = "accounts_type NOT IN (?,?)";
								// Counts accounts whose type is neither 1 nor 2; the count is
								// returned as the payload reason and sent as custom dimension 3 in
								// onLoadFinished.
								String[] selectionArgs = new String[] {
										String.valueOf(TYPE_FACEBOOK_PAGE),
										String.valueOf(TYPE_TWITTER)
										};
								int count = DbProvider.getRowsCount("accounts", accountSelection, selectionArgs);
								
								// The current account is set only after the remote login details
								// came back.
								AccountManager.setCurrentAccount(getApplicationContext(), accountId);							
								payload = new LoaderPayload(0, count);
							} else {
								// if remote access token is not valid the load fails
								payload = new LoaderPayload(1);
							}
						} catch (ConnectionException e) {
							payload = new LoaderPayload(1);
						}
						
						return payload;
					}
				};
				break;
			}
			
			return loader;
		}

		public void onLoaderReset(Loader<LoaderPayload> loader) {}

		public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
			switch (loader.getId()) {
			case ASYNC_LOGIN_FACEBOOK:
				// Any status other than 0 leaves this activity open, with the login button shown again.
				if (payload.getStatus() == 0) {	
					// track dimension metrics for the current account, if last access token was valid
					Utils.printLogInfo("METRICS", "setting custom dimensions...");
					EasyTracker.getInstance().setContext(SplashActivity.this);
					Tracker tracker = EasyTracker.getTracker();
					tracker.setCustomDimension(3, String.valueOf(payload.getReason()));
					tracker.sendView();
					Utils.printLogInfo("METRICS", "custom dimensions sent!");
										
					Intent iIntro = new Intent (getApplication(), IntroActivity.class);
					startActivity(iIntro);
					// Finishing means the back button does not return to the splash screen.
					finish();
				} else {
					((TextView) findViewById(R.id.splash_welcome)).setText(R.string.error_connection);
					findViewById(R.id.splash_login).setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
	
	
	private class LoginCallback implements FbLoginCallback {
		
		public void onCancel(int requestCode, String error) {
		}

		public void onFail(int requestCode, String result) {
		}

		public void onSuccess(int requestCode, String accessToken, long sessionExpires) {
			
			switch (requestCode) {
			case REQUEST_CODE_LOGIN:
				FbLogin fbLogin = FbLogin.getInstance(SplashActivity.this);
				fbLogin.requestNewPermissions(SplashActivity.this, REQUEST_CODE_NEW_PERMISSIONS,
						accessToken, BEHAVIOR_SSO_WITH_FALLBACK,
						FacebookService.APP_PUBLISH_PERMISSIONS, false, fbLoginCallback);
				break;
			case REQUEST_CODE_NEW_PERMISSIONS:
				// Hiding the button stops a second login from starting while the loader runs.
				findViewById(R.id.splash_login).setVisibility(View.GONE);
				((TextView) findViewById(R.id.splash_welcome)).setText(R.string.loading);				
				
				Bundle b = new Bundle();
				b.putString("access_token", accessToken);
				b.putLong("session_expires", sessionExpires);
				
				// restartLoader ensures the new token and expiry are used, even if loader ASYNC_LOGIN_FACEBOOK
				// already exists.
				getSupportLoaderManager().restartLoader(ASYNC_LOGIN_FACEBOOK, b, facebookCallbacks);
				break;
			}			
		}
		
	}

}
