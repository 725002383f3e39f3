package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: a news feed row opens the post detail with its header, text, link, picture, map and tabs. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

	@Test
	public void feedRowOpensPostDetail() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		long now = System.currentTimeMillis() / 1000;
		StubServer.Node post = server.post("200", null, now - 60, "Lunch at the harbour");
		post.set("link", "http://example.org/harbour").set("name", "Harbour guide").set("description", "Where to eat");
		post.set("place", Map.of("name", "Old Harbour", "location", Map.of("latitude", 43.29, "longitude", 5.37)));
		server.comment(post.id, "100", now - 30, "Looks great");
		server.like("100", post.id);
		AppDriver.signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		ListView feed = waitFor(() -> {
			FeedFragment f = (FeedFragment) intro.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.intro_pager + ":0");
			return f != null && f.getView() != null && f.getListView().getCount() > 0 ? f.getListView() : null;
		});
		int row = feed.getHeaderViewsCount();
		feed.performItemClick(feed.getChildAt(row), row, feed.getItemIdAtPosition(row));
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), next.getComponent().getClassName());

		PostActivity activity = launch(PostActivity.class, next);
		TextView name = waitFor(() -> {
			TextView t = (TextView) activity.findViewById(R.id.profile_name);
			return t != null && t.length() > 0 ? t : null;
		});
		System.out.println("NAME " + name.getText());
		System.out.println("DETAIL " + ((TextView) activity.findViewById(R.id.post_detail)).getText());
		System.out.println("ARTICLE " + activity.findViewById(R.id.post_article).getVisibility() + " " + ((TextView) activity.findViewById(R.id.post_article_title)).getText());
		System.out.println("MAP " + activity.findViewById(R.id.post_map).getVisibility() + " " + ((TextView) activity.findViewById(R.id.post_map_location)).getText());
		System.out.println("REQ " + server.requests);
	}
}
