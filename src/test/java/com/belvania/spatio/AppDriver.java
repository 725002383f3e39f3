package com.belvania.spatio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

/** Test helper: runs the main looper while the app's loaders work on their background threads. */
public final class AppDriver {

	/** The last exception that reached the platform's handler, as on a device after the app's own. */
	public static volatile Throwable uncaught;

	static {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			uncaught = e;
			e.printStackTrace();
		});
	}

	private AppDriver() {
	}

	/**
	 * Stores a signed-in Facebook account for the server's user and makes it current, through the
	 * same service calls the splash screen's sign-in loader makes. Returns the account id.
	 */
	public static String signIn(StubServer server, String userId) throws Exception {
		openProvider();
		String token = server.grant(userId, String.join(",", FacebookService.APP_PUBLISH_PERMISSIONS));
		FacebookService srv = FacebookService.getInstance();
		String accountId = (String) srv.getLoginDetails(token, System.currentTimeMillis() + 3600000L)[0];
		srv.getPeople(accountId, 2, AccountManager.getServiceId(accountId), 100L, 0, false);
		srv.getPeople(accountId, 1, AccountManager.getServiceId(accountId), 500L, 0, false);
		AccountManager.setCurrentAccount(RuntimeEnvironment.getApplication(), accountId);
		return accountId;
	}

	/** As the platform does at process start, the app's content provider is created. */
	public static void openProvider() {
		RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient(DB.AUTHORITY).release();
	}

	/**
	 * Creates, starts and resumes the activity, as the launcher or another screen would.
	 */
	public static <A extends Activity> A launch(Class<A> cls, Intent intent) {
		openProvider();
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Idles the main looper until the supplier gives a non-null, non-false value; fails after 15 s. */
	public static <T> T waitFor(Supplier<T> condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			if (uncaught != null) {
				throw new AssertionError("uncaught exception", uncaught);
			}
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
