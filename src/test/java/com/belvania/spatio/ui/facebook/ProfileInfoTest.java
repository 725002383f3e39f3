/*
 * Opens Ann's own profile details from the dashboard tile. It checks the fields she filled in,
 * that the rows for empty fields are hidden, and that the cover photo opens PictureActivity with
 * the image loaded. The server user is seeded with birthday, email, location and music. text()
 * asserts each field is visible before returning its text. The picture screen is launched from the
 * intent the cover click records.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: one's own profile details from the dashboard; the cover opens the picture screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoTest {

	@Test
	public void profileTileShowsDetailsAndCoverOpensPicture() throws Exception {
		StubServer server = StubServer.start();
		// location is an object with an id and a name. music is a data list whose names the screen
		// joins with ", ", giving "Fado, Jazz".
		server.user("100", "Ann Example").set("birthday", "04/21/1990").set("email", "ann@example.org")
				.set("location", Map.of("id", "9", "name", "Lisbon, Portugal"))
				.set("music", Map.of("data", List.of(Map.of("name", "Fado"), Map.of("name", "Jazz"))));
		AppDriver.signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		AppDriver.dashboard(intro).findViewById(R.id.dashboard_profile).performClick();
		ProfileInfoActivity info = launch(ProfileInfoActivity.class, shadowOf(intro).getNextStartedActivity());
		// Polls until the placeholder shows Ann's name. The placeholder then serves as the root
		// for every lookup below.
		View v = waitFor(() -> {
			View root = info.findViewById(R.id.placeholder);
			return AppDriver.findText(root, "Ann Example") != null ? root : null;
		});

		// The fields Ann filled in are shown, the ones she didn't are hidden with their titles.
		assertEquals("Lisbon, Portugal", text(v, R.id.profile_location));
		assertEquals("04/21/1990", text(v, R.id.profile_birthday));
		assertEquals("ann@example.org", text(v, R.id.profile_email));
		assertEquals("Fado, Jazz", text(v, R.id.profile_music));
		assertEquals(View.GONE, v.findViewById(R.id.profile_political).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.profile_political_title).getVisibility());

		// Once the cover is down, a tap on it opens the picture screen, which shows it.
		ImageView cover = (ImageView) v.findViewById(R.id.profile_cover);
		// The cover is clicked only after it has a click listener.
		waitFor(cover::hasOnClickListeners);
		cover.performClick();
		Intent open = shadowOf(info).getNextStartedActivity();
		assertEquals(PictureActivity.class.getName(), open.getComponent().getClassName());
		PictureActivity picture = launch(PictureActivity.class, open);
		ImageView image = (ImageView) picture.findViewById(R.id.picture_image);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// The loaded bitmap must be 320 pixels wide.
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Fails when the view is not visible, so each call also checks that the field is shown.
	 */
	private static String text(View root, int id) {
		TextView tv = (TextView) root.findViewById(id);
		assertEquals(View.VISIBLE, tv.getVisibility());
		return tv.getText().toString();
	}
}
