/*
 * Routes broadcasts to the app's background work. Boot schedules cleanup, and a connectivity
 * change that reports a connected network, or an explicit start action, queues PostingService. The
 * clear action cancels the notification whose id PostingService put in the "id" extra. The cleanup
 * action queues CleanupService and then schedules cleanup again.
 */
package com.belvania.spatio.core.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvania.spatio.util.Utils;

public class SpatioBroadcastReceiver extends BroadcastReceiver {

	public static final String POSTING_SERVICE_START = "com.belvania.spatio.START_POSTING_SERVICE";
	public static final String POSTING_SERVICE_CLEAR_NOTIFICATION = "com.belvania.spatio.CLEAR_POSTING_SERVICE_NOTIFICATION";

	public static final String CLEANUP_SERVICE_START = "com.belvania.spatio.START_CLEANUP_SERVICE";

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		if(pIntent != null) {
			String action = pIntent.getAction();

			if(action != null) {
				if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					Utils.scheduleCleanup(pContext);
				} else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// A broadcast flagged as having no connectivity is ignored; otherwise the
					// attached network info must also report connected before posting is queued.
					if(pIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == false) {
						NetworkInfo netInfo = pIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
						if(netInfo != null && netInfo.isConnected()) {
							AwakeIntentService.sendWork(pContext, PostingService.class);
						}
					}
				} else if(action.equals(SpatioBroadcastReceiver.POSTING_SERVICE_START)) {
					AwakeIntentService.sendWork(pContext, PostingService.class);
				} else if(action.equals(SpatioBroadcastReceiver.POSTING_SERVICE_CLEAR_NOTIFICATION)) {
					NotificationManager notificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
					// -1 stands in for a missing extra, so only ids of zero or more are cancelled.
					int id = pIntent.getIntExtra("id", -1);
					if(id > -1) {
						notificationManager.cancel(id);
					}
				} else if(action.equals(SpatioBroadcastReceiver.CLEANUP_SERVICE_START)) {
					AwakeIntentService.sendWork(pContext, CleanupService.class);
					Utils.scheduleCleanup(pContext);
				}
			}
		}
	}

}
