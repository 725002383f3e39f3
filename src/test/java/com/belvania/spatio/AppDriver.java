package com.belvania.spatio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belvania.spatio.data.DB;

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
	 * Creates, starts and resumes the activity, as the launcher or another screen would. As the
	 * platform does at process start, the app's content provider is created first.
	 */
	public static <A extends Activity> A launch(Class<A> cls, Intent intent) {
		RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient(DB.AUTHORITY).release();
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
