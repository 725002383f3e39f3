package com.belvania.spatio.core.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Graph writes the post screen and the composer's album picker make, as their loaders call
 * them: the server's data changes and so do the rows the parsers keep.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPublishTest {

	private static final long T = 1700000000L;
	private static StubServer server;
	private String acc;
	private FacebookService srv;

	@Before
	public void signIn() throws Exception {
		if (server == null) {
			server = StubServer.start();
			server.user("100", "Ann Example");
			server.user("200", "Bob Friend");
			server.friends("100", "200");
		}
		acc = AppDriver.signIn(server, "100");
		srv = FacebookService.getInstance();
	}

	/** A post by Bob, read into the news feed as the post screen finds it. */
	private String feedPost(String message) throws Exception {
		String id = server.post("200", null, T, message).id;
		srv.getFeed(acc, 0, "100", 100, 0, 0, false);
		return id;
	}

	private static String post(String column, String postId) {
		return DbProvider.queryForString("SELECT " + column + " FROM facebook_posts WHERE facebook_posts_my_post_id=?",
				new String[] { postId });
	}

	@Test
	public void commentOnAPost() throws Exception {
		String id = feedPost("comment me");
		srv.postComment(acc, id, "Well said", true);
		assertEquals("Well said", server.get(server.get(id).edge("comments").get(0)).f.get("message"));
		assertEquals("1", post("facebook_posts_comments_count", id));
		assertEquals(1, DbProvider.getRowsCount("facebook_posts", "facebook_posts_type=4 AND facebook_posts_message=?",
				new String[] { "Well said" }));
	}

	@Test
	public void likeThenUnlike() throws Exception {
		String id = feedPost("like me");
		srv.like(acc, id, true, true);
		assertTrue(server.get(id).edge("likes").contains("100"));
		assertEquals("1", post("facebook_posts_is_liked", id));
		assertEquals("1", post("facebook_posts_likes_count", id));
		srv.like(acc, id, false, true);
		assertTrue(server.get(id).edge("likes").isEmpty());
		assertEquals("0", post("facebook_posts_is_liked", id));
		assertEquals("0", post("facebook_posts_likes_count", id));
	}

	@Test
	public void deleteOwnPost() throws Exception {
		String id = server.post("100", null, T, "oops").id;
		srv.getFeed(acc, 1, "100", 100, 0, 0, false);
		srv.delete(acc, id);
		assertNull(server.get(id));
		assertEquals(0, DbProvider.getRowsCount("facebook_posts", "facebook_posts_my_post_id=?", new String[] { id }));
		assertEquals(0, DbProvider.getRowsCount("facebook_feeds", "facebook_feeds_post_id=?", new String[] { id }));
	}

	@Test
	public void shareAPostToOwnWall() throws Exception {
		String id = feedPost("share me");
		String link = "https://www.facebook.com/200/posts/" + id.substring(id.indexOf('_') + 1);
		srv.shareStatus(acc, null, link, server.base + "/graph/200/picture", "Bob Friend", "share me");
		srv.getFeed(acc, 1, "100", 100, 0, 0, false);
		String shared = DbProvider.queryForString("SELECT facebook_posts_my_post_id FROM facebook_posts"
				+ " WHERE facebook_posts_link_url=? AND facebook_posts_from_id=?", new String[] { link, "100" });
		assertEquals("shared_story", server.get(shared).f.get("status_type"));
		assertEquals("Bob Friend", post("facebook_posts_link_name", shared));
	}

	@Test
	public void createAlbum() throws Exception {
		srv.createAlbum(acc, "Holidays");
		assertEquals("Holidays", server.get(server.get("100").edge("albums").get(0)).f.get("name"));
		assertEquals(1, srv.getAlbums(acc, "100", 20L, 0L, false)[0]);
	}
}
