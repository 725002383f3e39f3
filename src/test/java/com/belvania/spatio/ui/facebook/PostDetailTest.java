/*
 * Takes a friend's post from the news feed into PostActivity and checks every section of the
 * detail screen. The post is decorated with a link card, a photo, a place, one comment and one
 * like. The server is seeded and Ann signed in, then PostDriver.open taps the feed row. The
 * assertions read views by id, wait for three images to become bitmaps, and search the server's
 * request log for the static map call. The tab strip is checked last, because the likers list is
 * only looked for after its tab is clicked.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.util.Config;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: a news feed row opens the post detail: header, text, link card, picture, map, comments and likers tabs. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

	@Test
	public void feedRowOpensPostWithLinkPictureMapAndTabs() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		StubServer.Node photo = server.photo(server.album("200", "Trips").id, "200", null, null);
		long now = System.currentTimeMillis() / 1000;
		StubServer.Node post = server.post("200", null, now - 60, "Lunch at the harbour");
		// These extra fields drive the detail sections. The picture URL is built from
		// Config.FACEBOOK_GRAPH_URL and the photo id, and place carries latitude 43.29 and
		// longitude 5.37, which the map request must use.
		post.set("link", "http://example.org/harbour").set("name", "Harbour guide").set("type", "photo")
				.set("object_id", photo.id).set("picture", Config.FACEBOOK_GRAPH_URL + "/" + photo.id + "/picture")
				.set("place", Map.of("name", "Old Harbour", "location", Map.of("latitude", 43.29, "longitude", 5.37)));
		server.comment(post.id, "100", now - 30, "Looks great");
		server.like("100", post.id);
		AppDriver.signIn(server, "100");

		PostActivity activity = PostDriver.open(post.id);
		View root = activity.findViewById(R.id.placeholder);
		assertEquals("Bob Friend", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
		assertEquals("Lunch at the harbour", ((TextView) activity.findViewById(R.id.post_detail)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.post_article).getVisibility());
		assertEquals("Harbour guide", ((TextView) activity.findViewById(R.id.post_article_title)).getText().toString());
		assertEquals("Old Harbour", ((TextView) activity.findViewById(R.id.post_map_location)).getText().toString());
		// Each image is polled separately until its drawable is a BitmapDrawable. The loop
		// variable is fresh on each pass, so the lambda can capture it.
		for (int id : new int[] {R.id.profile_avatar, R.id.post_image, R.id.post_map}) {
			waitFor(() -> ((ImageView) activity.findViewById(id)).getDrawable() instanceof BitmapDrawable);
		}
		// The map request must go to the staticmap path with center "43.29,5.37", the place's
		// latitude and longitude joined by a comma.
		assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/gmaps/maps/api/staticmap")
				&& "43.29,5.37".equals(r.params.get("center"))));

		// Tab titles carry the counts; the comments tab loads at once, the likers tab when selected.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.post_tabs)).getChildAt(0);
		// The strip's first child holds one TextView per tab. Both read 1, from the one seeded
		// comment and the one seeded like.
		assertEquals("1", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("1", ((TextView) tabs.getChildAt(1)).getText().toString());
		waitFor(() -> findText(root, "Looks great"));
		// Clicking the second tab shows the likers, and Ann is the only one.
		tabs.getChildAt(1).performClick();
		assertNotNull(waitFor(() -> findText(activity.findViewById(R.id.post_pager), "Ann Example")));
	}
}
