/*
 * Drives Facebook sign-in through the app's login screen, with the stub server answering the login
 * dialog. The main test goes from the splash button through two dialog passes to IntroActivity and
 * checks the stored account, the page account and the cached friend. Other tests cover a denied
 * dialog, a screen turn while the Facebook app is in front, and a failed profile fetch.
 * loginDialog plays each pass: it starts FbLoginActivity from the recorded intent, follows the
 * dialog's redirect by hand and returns the result to the caller, while recorder turns FbLogin's
 * callback into a single string.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.core.facebook.login.FbLogin;
import com.belvania.spatio.core.facebook.login.FbLoginActivity;
import com.belvania.spatio.core.facebook.login.FbLoginCallback;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: sign in with Facebook from the splash button, through the login dialog, to IntroActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void splashButtonSignsInStoresAccountPagesFriendsAndOpensIntro() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		server.page("300", "Ann's Bakery", "Local business", "100");
		// The stub server answers the login dialog for this user id.
		server.signInAs = "100";

		SplashActivity splash = signInFromSplash();

		// The started-activity list also holds the two login screens: skip to the next one.
		waitFor(() -> {
			Intent i = shadowOf(splash).getNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(IntroActivity.class.getName());
		});
		assertTrue(splash.isFinishing());
		// The signed-in user's account id is expected as "0#100", and the page from the stub
		// server as "1#300".
		assertEquals("0#100", AccountManager.getCurrentAccountId());
		assertEquals(1, DbProvider.getRowsCount("accounts", "_id=?", new String[] { "1#300" }));
		// The friend is stored in the authors table under its plain id.
		assertEquals(1, DbProvider.getRowsCount("facebook_authors", "_id=?", new String[] { "200" }));
	}

	private static SplashActivity signInFromSplash() throws Exception {
		SplashActivity splash = launch(SplashActivity.class, null);
		// The button is clicked only once its listener is set, which can happen after launch.
		waitFor(() -> splash.findViewById(R.id.splash_login).hasOnClickListeners());
		splash.findViewById(R.id.splash_login).performClick();

		// Read permissions, then publish permissions: each one a pass through the login dialog.
		for (int round = 0; round < 2; round++) {
			loginDialog(splash);
		}

		return splash;
	}

	/** The login screen the caller started: the dialog is answered by the server, the result goes back. */
	private static void loginDialog(Activity caller) throws Exception {
		// Each pass takes the caller's next startActivityForResult, so repeated calls go through
		// the login screens in order.
		ShadowActivity.IntentForResult started = waitFor(() -> shadowOf(caller).getNextStartedActivityForResult());
		Intent login = started.intent;
		assertEquals(FbLoginActivity.class.getName(), login.getComponent().getClassName());
		ActivityController<FbLoginActivity> c = Robolectric.buildActivity(FbLoginActivity.class, login);
		// The calling activity is set before setup, so it is already known when the login activity
		// is created.
		shadowOf(c.get()).setCallingActivity(new ComponentName(caller, caller.getClass()));
		c.setup();
		Dialog dialog = waitFor(ShadowDialog::getLatestDialog);
		WebView web = findWebView(dialog.getWindow().getDecorView());
		// The stub server's reply to the dialog URL is read directly with redirects off, so its
		// Location header can be handed to the WebView client.
		HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		// Handing the redirect target to the client stands in for the WebView's own navigation,
		// after which the login activity must have finished with a result.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, conn.getHeaderField("Location"));
		assertTrue(c.get().isFinishing());
		// The result is delivered against the same intent the caller started, which matches it to
		// the pending request.
		shadowOf(caller).receiveResult(login, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
	}

	/** A login callback that records which of its methods was called. */
	private static FbLoginCallback recorder(String[] outcome) {
		// The single-element array lets the anonymous class record the outcome where the test can
		// read it.
		return new FbLoginCallback() {
			public void onSuccess(int requestCode, String accessToken, long accessTokenExpires) {
				outcome[0] = "success";
			}

			public void onCancel(int requestCode, String message) {
				outcome[0] = "cancel";
			}

			public void onFail(int requestCode, String message) {
				outcome[0] = "fail";
			}
		};
	}

	@Test
	public void deniedLoginDialogEndsAsCancel() throws Exception {
		// With no user to sign in as, the dialog's answer is expected to end in the cancel
		// callback.
		StubServer.start().signInAs = null;
		SplashActivity splash = launch(SplashActivity.class, null);
		String[] outcome = new String[1];
		// FbLogin is called directly, so the outcome reaches the recorder instead of the splash
		// screen's own sign-in flow.
		FbLogin.getInstance(splash).login(splash, 65456, 17, FacebookService.APP_READ_PERMISSIONS, false, recorder(outcome));

		loginDialog(splash);
		assertEquals("cancel", outcome[0]);
	}

	@Test
	public void loginScreenRecreatedWhileTheFacebookAppSignsInStillCompletes() throws Exception {
		SplashActivity splash = launch(SplashActivity.class, null);
		// Registering the Facebook app's auth activity makes the login screen start it instead of
		// the web dialog.
		shadowOf(splash.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
		String[] outcome = new String[1];
		FbLogin.getInstance(splash).login(splash, 65456, 17, FacebookService.APP_READ_PERMISSIONS, false, recorder(outcome));
		Intent login = shadowOf(splash).getNextStartedActivityForResult().intent;
		ActivityController<FbLoginActivity> c = Robolectric.buildActivity(FbLoginActivity.class, login);
		shadowOf(c.get()).setCallingActivity(new ComponentName(splash, SplashActivity.class));
		c.setup();
		assertEquals("com.facebook.katana.ProxyAuth",
				shadowOf(c.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The screen turns while the Facebook app is in front; its answer reaches the new instance.
		c.recreate();
		// The result carries request code 65456, the same code passed to login, along with a token
		// and its lifetime.
		shadowOf(c.get()).callOnActivityResult(65456, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "tok").putExtra("expires_in", "3600"));
		// The new instance must handle the answer and finish, even though the old instance started
		// the request.
		assertTrue(c.get().isFinishing());
		shadowOf(splash).receiveResult(login, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		assertEquals("success", outcome[0]);
	}

	@Test
	public void failedLoginDetailsShowTheButtonAgain() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.signInAs = "100";
		// Only the profile fetch that follows the dialog fails; the login itself succeeds.
		server.failNext(500, "/graph/me");

		SplashActivity splash = signInFromSplash();

		// After the failure the splash shows the login button again, with the connection error as
		// its welcome text.
		waitFor(() -> splash.findViewById(R.id.splash_login).getVisibility() == View.VISIBLE);
		assertEquals(splash.getString(R.string.error_connection),
				((TextView) splash.findViewById(R.id.splash_welcome)).getText().toString());
	}

	private static WebView findWebView(View v) {
		// The depth-first search returns the first WebView in child order, or null if the tree has
		// none.
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}
}
