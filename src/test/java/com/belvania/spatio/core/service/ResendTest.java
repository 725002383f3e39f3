/*
 * Signs in and posts from the composer with the network off. The posting service must then leave
 * the row waiting at status 1 and show the "will post later" notification. Two paths then send the
 * waiting row: a connectivity broadcast carrying a connected Wi-Fi NetworkInfo, and the app's
 * POSTING_SERVICE_START broadcast. Each must start PostingService, which the test runs by hand
 * until the row reaches status 3. The final request count shows each post reached the feed once.
 */
package com.belvania.spatio.core.service;

import static com.belvania.spatio.AppDriver.openComposer;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.widget.EditText;

import com.belvania.spatio.R;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.ComposerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 30: posts queued while offline go out when the network returns, or on START_POSTING_SERVICE. */
@RunWith(RobolectricTestRunner.class)
public class ResendTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void offlinePostsAreSentOnReconnectAndOnStartBroadcast() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		signIn(server, "100");

		postOffline("Written on the train");
		// Notification id 1 is polled until its title is the offline one, since the same id can
		// first show another title.
		Notification n = waitFor(() -> {
			Notification last = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(1);
			return "No connection, will post later".equals(last.extras.getString(Notification.EXTRA_TITLE)) ? last
					: null;
		});
		assertEquals("Posting [Written on the train]", n.extras.getString(Notification.EXTRA_TEXT));

		// A broadcast that reports no network starts nothing; the network coming back sends the post.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		waitFor(() -> true);
		assertNull(shadowOf(app).getNextStartedService());
		// network(true) makes the connectivity service report Wi-Fi as connected and returns the
		// same info that the broadcast then carries.
		NetworkInfo wifi = network(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		runStartedService();
		waitFor(() -> sent("Written on the train"));

		postOffline("Written in the tunnel");
		// Only the connectivity state is restored here, with no connectivity broadcast, so the
		// start broadcast alone must lead to the service.
		network(true);
		app.sendBroadcast(new Intent(SpatioBroadcastReceiver.POSTING_SERVICE_START));
		runStartedService();
		waitFor(() -> sent("Written in the tunnel"));
		// Exactly two POSTs to the feed: one per post, none repeated by the service runs.
		assertEquals(2, server.requests.stream().filter(r -> r.path.equals("/graph/me/feed")).count());
	}

	/** Composes and sends a post from the launcher while the device has no network. */
	private void postOffline(String text) {
		ComposerActivity composer = openComposer();
		// Cut after the composer is open and before sending, so only the send and the posting
		// service see no network.
		network(false);
		((EditText) composer.findViewById(R.id.composer_compose)).setText(text);
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		// Sending queues the row and starts the service, which is run here; with no network it
		// must leave the row at status 1.
		runStartedService();
		// Waiting for the network counts no try.
		waitFor(() -> DbProvider.getRowsCount("outbox", "outbox_status=? AND outbox_body=? AND outbox_tries IS NULL",
				new String[] { "1", text }) == 1);
	}

	private NetworkInfo network(boolean connected) {
		// The detailed state and the connected flag both follow the argument; the type is always
		// Wi-Fi, with subtype 0 and available true.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		return info;
	}

	private void runStartedService() {
		Intent work = waitFor(() -> shadowOf(app).getNextStartedService());
		// The started intent must name PostingService before it is built and given a start command
		// by hand.
		assertEquals(PostingService.class.getName(), work.getComponent().getClassName());
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
	}

	private static boolean sent(String text) {
		// True only when exactly one row with this body has status 3.
		return DbProvider.getRowsCount("outbox", "outbox_status=? AND outbox_body=?", new String[] { "3", text }) == 1;
	}
}
