/*
 * Checks checking in at a nearby place. The stub server knows two places, one a few metres from
 * the simulated fix and one a degree of latitude further north. The checkIn helper turns on the
 * network location provider, taps the place button, feeds a location fix and picks the single
 * place offered in the dialog. The test then checks the place label on the composer and that the
 * feed post sent by the posting service carries that place's id.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 26: check in at a nearby place found from the current location; the post carries it. */
@RunWith(RobolectricTestRunner.class)
public class ComposerPlaceTest {

	@Test
	public void nearbyPlaceIsChosenShownAndPosted() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		// This place lies 0.0005 degrees north of the fix, about 55 m, while the next one lies a
		// whole degree north, about 111 km, so only this one is offered.
		server.place("700", "Corner Cafe", 45.5005, 9.2);
		server.place("701", "Far Away Inn", 46.5, 9.2);
		AppDriver.signIn(server, "100");

		ComposerActivity composer = AppDriver.openComposer();
		checkIn(composer, "Corner Cafe");

		TextView geo = (TextView) composer.findViewById(R.id.geotag_text);
		// Choosing a place shows its name in the geotag label.
		assertEquals(View.VISIBLE, geo.getVisibility());
		assertEquals("Corner Cafe", geo.getText().toString());

		((EditText) composer.findViewById(R.id.composer_compose)).setText("Coffee time");
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		Intent work = shadowOf(composer.getApplication()).getNextStartedService();
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
		waitFor(() -> DbProvider.getRowsCount("outbox", "outbox_status=?", new String[] { "3" }) == 1);
		// The feed request must carry the chosen place's id, "700".
		assertEquals("700", ComposerPostTest.posted(server, "/graph/me/feed").get("place"));
	}

	/**
	 * Taps the place button with the network location on; a fix near 45.5,9.2 arrives, and the
	 * place with that name, the only one the server finds within reach, is chosen from the list.
	 */
	static void checkIn(ComposerActivity composer, String name) {
		// The network provider is enabled before the tap, since the fix is simulated through it.
		ShadowLocationManager gps = shadowOf((LocationManager) composer.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		composer.findViewById(R.id.composer_geo).findViewById(R.id.btn_img).performClick();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(45.5);
		here.setLongitude(9.2);
		// The fix is stamped with the current time, so it reads as a fresh location.
		here.setTime(System.currentTimeMillis());
		gps.simulateLocation(here);
		AlertDialog places = (AlertDialog) waitFor(ShadowDialog::getLatestDialog);
		ListView items = places.getListView();
		// Waits until the dialog's list holds exactly one entry, the nearby place, before checking
		// its name and tapping it.
		waitFor(() -> items.getChildCount() == 1);
		assertEquals(name, ((TextView) items.getChildAt(0)).getText().toString());
		items.performItemClick(items.getChildAt(0), 0, 0);
	}
}
