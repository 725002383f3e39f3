/*
 * Runs Utils.cleanupFiles, after logging, whenever doWork is invoked; the intent passed in is
 * never read.
 */
package com.belvania.spatio.core.service;

import android.content.Intent;

import com.belvania.spatio.util.Utils;

public class CleanupService extends AwakeIntentService {

	private static final String TAG = "CLEANUP.SERVICE";
	
	public CleanupService() {
		super(TAG);
	}
	
	@Override
	protected void doWork(Intent intent) {
		Utils.printLogInfo(TAG, "Doing cleanup work...");
		Utils.cleanupFiles();
	}

}
