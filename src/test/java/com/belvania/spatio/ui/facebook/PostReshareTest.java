/*
 * Taps the share button on a friend's post and checks that the app posts the post's permalink,
 * author name and text to the signed-in user's feed. The request is read from the server's log.
 * Ann's feed is then fetched over HTTP to confirm the link is stored there.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: re-share a post to one's own wall from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class PostReshareTest {

	/** Crouton's queue is static: one left showing would hold back the next test's. */
	@After
	public void closeCroutons() {
		Crouton.cancelAllCroutons();
	}

	@Test
	public void shareButtonPostsPermalinkToOwnWall() throws Exception {
		StubServer server = StubServer.start();
		StubServer.Node post = PostDriver.friendsPost(server);

		PostActivity activity = PostDriver.open(post.id);
		View share = activity.findViewById(R.id.action_share).findViewById(R.id.btn_img);
		share.performClick();
		// Text matching facebook_share_post in the decor view marks the share as done. The button
		// must be visible again afterwards.
		waitFor(() -> findText(activity.getWindow().getDecorView(), activity.getString(R.string.facebook_share_post)));
		assertEquals(View.VISIBLE, share.getVisibility());

		// The permalink is built from author id 200 and the post id with its first four characters
		// dropped.
		String permalink = "https://www.facebook.com/200/posts/" + post.id.substring(4);
		// findFirst().get() throws when no POST to /graph/me/feed was logged, which fails the
		// test.
		StubServer.Req req = server.requests.stream().filter(r -> r.method.equals("POST")
				&& r.path.equals("/graph/me/feed")).findFirst().get();
		assertEquals(permalink, req.params.get("link"));
		assertEquals("Bob Friend", req.params.get("name"));
		assertEquals("New bike", req.params.get("description"));

		// Ann's wall on the server now holds the shared link.
		String wall = new String(new URL(server.base + "/graph/100/feed?access_token=" + server.grant("100", ""))
				.openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The whole feed body is the assertion message, so a failure shows what the wall held.
		assertTrue(wall, wall.contains("\"link\":\"" + permalink + "\""));
	}
}
