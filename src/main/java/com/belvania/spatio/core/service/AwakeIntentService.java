/*
 * Takes the shared wake lock in the caller before the service is even started, then releases it on
 * the worker thread once doWork returns or throws. This way the CPU stays on from the moment
 * startService is requested until the work ends, and each acquire in sendWork pairs with one
 * release in onHandleIntent.
 */
package com.belvania.spatio.core.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that keeps the CPU awake from {@link #sendWork(Context, Class)} until its work is
 * done. Subclasses implement {@link #doWork(Intent)}.
 */
public abstract class AwakeIntentService extends IntentService {

	private static final String LOCK_NAME = "spatio:AwakeIntentService";
	/**
	 * Partial wake lock shared by every subclass; one count per pending work.
	 */
	private static PowerManager.WakeLock sLock = null;

	public AwakeIntentService(final String name) {
		super(name);
	}

	/**
	 * The work to run, on the service worker thread.
	 * 
	 * @param intent The intent that started the service
	 */
	protected abstract void doWork(Intent intent);

	/**
	 * synchronized so two threads cannot both create a lock and split the counts across two
	 * objects.
	 */
	private static synchronized PowerManager.WakeLock getLock(final Context context) {
		if (sLock == null) {
			final PowerManager pm = (PowerManager) context.getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);
			sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			// With reference counting, two sendWork calls acquire twice, and the lock is freed
			// only after both works have released.
			sLock.setReferenceCounted(true);
		}
		return sLock;
	}

	/**
	 * Takes the wake lock and starts the service; the lock is released when the work ends.
	 * 
	 * @param context Any context
	 * @param serviceClass The AwakeIntentService subclass to start
	 */
	public static void sendWork(final Context context, final Class<?> serviceClass) {
		getLock(context).acquire();
		context.startService(new Intent(context, serviceClass));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		try {
			doWork(intent);
		} finally {
			final PowerManager.WakeLock lock = getLock(this);
			// A reference-counted lock throws when released while not held; this check skips the
			// release for an intent that did not come through sendWork.
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
