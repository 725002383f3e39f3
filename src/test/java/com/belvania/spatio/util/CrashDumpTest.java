/*
 * Puts a recording handler in as the JVM default and runs Utils.enableDump over it. It then sends
 * a RuntimeException to whatever default handler enableDump leaves in place, and checks the
 * recorded exception and the single .dump file under the app folder. The earlier default handler
 * is restored whatever the outcome.
 */
package com.belvania.spatio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 36: an uncaught exception leaves a .dump file with its trace, then reaches the platform handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashDumpTest {

	@Test
	public void uncaughtExceptionWritesDumpAndChains() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AtomicReference<Throwable> platform = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before enableDump so that this recorder is the default the new handler finds
		// and must pass the exception on to; assertSame below checks that chaining.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.set(e));
		try {
			Utils.enableDump(RuntimeEnvironment.getApplication());
			RuntimeException boom = new RuntimeException("boom in test");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

			assertSame(boom, platform.get());
			File dir = new File(Environment.getExternalStorageDirectory(), Config.APP_FOLDER);
			File[] dumps = dir.listFiles((d, n) -> n.endsWith(".dump"));
			assertNotNull(dumps);
			assertEquals(1, dumps.length);
			String text = new String(Files.readAllBytes(dumps[0].toPath()), "UTF-8");
			assertTrue(text.startsWith("Version: 1.0\n"));
			assertTrue(text.contains("java.lang.RuntimeException: boom in test"));
		} finally {
			// Restoring stops the handler from Utils staying the JVM default for later tests in
			// the same run.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
