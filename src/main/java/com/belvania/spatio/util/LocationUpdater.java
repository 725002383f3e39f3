/*
 * Gets one location result for one caller and delivers it on the main thread. updateLocation reads
 * the last known fix of every enabled provider. If none is enabled, it posts a settings
 * suggestion. If the newest fix is fresh enough, it posts that fix at once. Otherwise it registers
 * one listener on every enabled provider and arms a timeout. Whichever comes first, a fix or the
 * timeout, goes through finish; the mWaiting flag lets finish report only once, unregister the
 * listener and give success or error.
 */
package com.belvania.spatio.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Finds the current location for one caller. Each {@link #updateLocation()} gives exactly one
 * callback, on the main thread.
 */
public class LocationUpdater {

	private static final String TAG = "LOCATION.UPDATER";
	/**
	 * A last known fix younger than this is used at once, in milliseconds.
	 */
	private static final long MAX_FIX_AGE = 2 * 60 * 1000L;
	/**
	 * How long to wait for a new fix, in milliseconds.
	 */
	private static final long UPDATE_TIMEOUT = 30 * 1000L;
	/**
	 * Both loops in updateLocation walk this order, but the fix chosen is the newest by time, not
	 * the first provider's.
	 */
	private static final String[] PROVIDERS = {
		LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER
	};

	/**
	 * Receiver of the location result.
	 */
	public interface LocationUpdaterCallback {
		/**
		 * No location provider is enabled.
		 */
		void onSuggestLocationSettings();
		/**
		 * The current location.
		 * 
		 * @param location The location found
		 */
		void onLocationUpdate(Location location);
		/**
		 * No location could be found in time.
		 */
		void onLocationUpdateError();
	}

	private final Context mContext;
	private final LocationUpdaterCallback mCallback;
	/**
	 * All callbacks are posted here, so even the immediate results reach the caller on the main
	 * thread, after updateLocation has returned.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * True while a new fix is awaited, so a late second fix gives no second callback.
	 */
	private boolean mWaiting = false;
	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			Utils.printLogInfo(TAG, "location update timed out");
			finish(null);
		}
	};
	/**
	 * The listener is registered with the main looper, so a fix and the timeout run one after the
	 * other on the same thread. The first fix from any provider ends the request.
	 */
	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			finish(location);
		}
		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		}
		@Override
		public void onProviderEnabled(final String provider) {
		}
		@Override
		public void onProviderDisabled(final String provider) {
		}
	};

	/**
	 * @param ctx Any context; only the application context is kept
	 * @param callback The result receiver
	 */
	public LocationUpdater(final Context ctx, final LocationUpdaterCallback callback) {
		this.mContext = ctx.getApplicationContext();
		this.mCallback = callback;
	}

	/**
	 * Looks for the current location: a recent last known fix, or else a new fix from the
	 * enabled providers, waiting at most {@link #UPDATE_TIMEOUT}.
	 */
	public void updateLocation() {
		final LocationManager lm = getLocationManager();
		Location best = null;
		boolean enabled = false;
		// Keeps the newest last known fix over the enabled providers and notes whether any
		// provider is enabled. A disabled provider's fix is never read.
		for (final String provider : PROVIDERS) {
			if (lm.isProviderEnabled(provider)) {
				enabled = true;
				final Location last = lm.getLastKnownLocation(provider);
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			}
		}
		// Each branch gives exactly one callback. For example, a fix taken 90 s ago is under the
		// 120000 ms limit and is posted at once, while one taken 3 min ago starts a new request.
		if (!enabled) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSuggestLocationSettings();
				}
			});
		} else if (best != null && System.currentTimeMillis() - best.getTime() < MAX_FIX_AGE) {
			final Location location = best;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onLocationUpdate(location);
				}
			});
		} else {
			// Drops a timeout still pending from an earlier call before a new one is armed.
			mHandler.removeCallbacks(mTimeout);
			mWaiting = true;
			for (final String provider : PROVIDERS) {
				if (lm.isProviderEnabled(provider)) {
					// A minimum time of 0 and a distance of 0 ask for every update, and the first
					// one ends the wait.
					lm.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
				}
			}
			mHandler.postDelayed(mTimeout, UPDATE_TIMEOUT);
		}
	}

	/**
	 * Stops the pending request and reports its outcome (null = error). Runs on the main thread.
	 */
	private void finish(final Location location) {
		// Ignores a second fix, or a fix arriving together with the timeout, once the result has
		// been given.
		if (!mWaiting) {
			return;
		}
		mWaiting = false;
		mHandler.removeCallbacks(mTimeout);
		// One call unregisters every provider, since the same listener was given to each.
		getLocationManager().removeUpdates(mListener);
		if (location != null) {
			mCallback.onLocationUpdate(location);
		} else {
			mCallback.onLocationUpdateError();
		}
	}

	private LocationManager getLocationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
}
