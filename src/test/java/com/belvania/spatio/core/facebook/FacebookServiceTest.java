package com.belvania.spatio.core.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Graph reads as the app's loaders call them, against the replacement server, then the rows
 * the parser wrote, read through DbProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookServiceTest {

	private static final long T = 1700000000L;
	private static StubServer server;
	private static String postId;
	private static String albumId;
	private String acc;
	private FacebookService srv;

	@Before
	public void signIn() throws Exception {
		if (server == null) {
			server = StubServer.start();
			server.user("100", "Ann Example");
			server.user("200", "Bob Friend").set("birthday", "05/17/1990");
			server.friends("100", "200");
			server.page("300", "Ann's Bakery", "Local business", "100");
			server.page("400", "Coffee Hub", "Restaurant/cafe").set("about", "Coffee all day");
			server.like("100", "400");
			server.like("200", "400");
			server.post("200", null, T, "old news");
			server.post("200", "100", T + 120, "hello Ann");
			postId = server.post("100", null, T + 180, "newest").id;
			server.like("200", postId);
			server.comment(postId, "200", T + 200, "Nice one");
			albumId = server.album("100", "Trip").id;
			server.photo(albumId, "100", new byte[] { 1, 2, 3 }, "Beach");
			server.friendList("100", "Close friends", "200");
			server.place("500", "Corner Cafe", 45.5, 9.2);
			server.place("501", "Far Diner", 46.5, 9.2);
		}
		acc = AppDriver.signIn(server, "100");
		srv = FacebookService.getInstance();
	}

	private static int rows(String table, String where, String... args) {
		return DbProvider.getRowsCount(table, where, args);
	}

	private static String value(String sql, String... args) {
		return DbProvider.queryForString(sql, args);
	}

	@Test
	public void signInStoresMePagesAsAccountsAndFriends() {
		assertEquals("Ann Example", value("SELECT accounts_name FROM accounts WHERE _id=?", acc));
		assertEquals("Ann's Bakery", value("SELECT accounts_name FROM accounts WHERE _id=? AND accounts_type=1"
				+ " AND accounts_secret=?", "1#300", acc));
		// The page account carries the page's own token, which never expires.
		assertEquals(1, rows("accounts", "_id=? AND accounts_token<>'' AND accounts_expire=0", "1#300"));
		assertEquals(1, rows("facebook_people", "facebook_people_user_id=? AND facebook_people_relationship_type=1"
				+ " AND facebook_people_owner_id=?", "200", "100"));
		assertTrue(Long.parseLong(value("SELECT facebook_authors_next_birthday FROM facebook_authors WHERE _id=?",
				"200")) > 0);
	}

	@Test
	public void newsFeedPagesOlderByUntilAndWallBySince() throws Exception {
		// The feed fragment's first page: no bounds, perPage posts, newest first.
		assertEquals(2, srv.getFeed(acc, 0, "100", 2, 0, 0, false)[0]);
		String oldest = value("SELECT MIN(facebook_posts_created_date) FROM facebook_posts");
		assertEquals(String.valueOf((T + 120) * 1000), oldest);
		// Scrolling down: until is the oldest stored post's date.
		assertEquals(1, srv.getFeed(acc, 0, "100", 2, 0, Long.parseLong(oldest), false)[0]);
		assertEquals(1, rows("facebook_posts", "facebook_posts_message=?", "old news"));
		assertEquals(3, rows("facebook_feeds", "facebook_feeds_feed_type=0"));

		// Bob's wall, only what came after his first post.
		assertEquals(1, srv.getFeed(acc, 1, "200", 25, T * 1000, 0, false)[0]);
		assertEquals(1, rows("facebook_feeds", "facebook_feeds_feed_type=1 AND facebook_feeds_owner_id=?", "200"));
		assertEquals("Ann Example", value("SELECT facebook_posts_to_user FROM facebook_posts"
				+ " WHERE facebook_posts_message=?", "hello Ann"));
	}

	@Test
	public void commentsOfAPost() throws Exception {
		assertEquals(1, srv.getCommentsFeed(acc, postId, 50, 0L, false)[0]);
		assertEquals("Nice one", value("SELECT facebook_posts_message FROM facebook_posts, facebook_feeds"
				+ " WHERE facebook_posts_my_post_id=facebook_feeds_post_id AND facebook_posts_type=4"
				+ " AND facebook_feeds_feed_type=2 AND facebook_feeds_owner_id=?", postId));
	}

	@Test
	public void likersOwnPagesAndLikedPages() throws Exception {
		// Likers of a post (post detail), the own pages tab (liked, then run: those came with the
		// sign-in) and another's pages.
		assertEquals(1, srv.getPeople(acc, 0, postId, 25, 0L, false)[0]);
		assertEquals(1, (Integer) srv.getPeople(acc, 3, "100", 500, 0L, false)[0]
				+ (Integer) srv.getPeople(acc, 2, "100", 500, 0L, false)[0]);
		assertEquals(1, srv.getPeople(acc, 3, "200", 500, 0L, false)[0]);
		String q = "facebook_people_user_id=? AND facebook_people_relationship_type=? AND facebook_people_owner_id=?";
		assertEquals(1, rows("facebook_people", q, "200", "0", postId));
		assertEquals(1, rows("facebook_people", q, "400", "3", "100"));
		assertEquals(1, rows("facebook_people", q, "300", "2", "100"));
		assertEquals(1, rows("facebook_people", q, "400", "3", "200"));
		assertEquals("Restaurant/cafe", value("SELECT facebook_authors_category FROM facebook_authors WHERE _id=?",
				"400"));
	}

	@Test
	public void userProfileAndPageProfileAlsoAfterA500() throws Exception {
		assertEquals(0, srv.getProfile(acc, "100", null, false));
		assertEquals(1, rows("facebook_profiles", "facebook_profiles_user_id=?", "100"));
		assertEquals(1, srv.getProfile(acc, "400", "Restaurant/cafe", false));
		assertEquals("Coffee all day", value("SELECT facebook_page_profiles_about FROM facebook_page_profiles"
				+ " WHERE facebook_page_profiles_user_id=?", "400"));
		// A user-profile read that the server fails with 500 is retried as a page profile.
		server.failNext(500, "/graph/300");
		assertEquals(1, srv.getProfile(acc, "300", null, false));
		assertEquals(1, rows("facebook_page_profiles", "facebook_page_profiles_user_id=?", "300"));
	}

	@Test
	public void friendLists() throws Exception {
		srv.getFriendslists(acc, false);
		assertEquals(1, rows("facebook_friendlists", "facebook_friendlists_name=? AND facebook_friendlists_account_id=?",
				"Close friends", acc));
	}

	@Test
	public void albumsThenPhotos() throws Exception {
		assertEquals(1, srv.getAlbums(acc, "100", 100, 0L, false)[0]);
		assertEquals("1", value("SELECT facebook_albums_count FROM facebook_albums WHERE _id=?", albumId));
		// The composer's album spinner reads the names and ids from the second result.
		Bundle names = (Bundle) srv.getAlbums(acc, "100", 20L, 0L, false)[1];
		assertEquals(Arrays.asList("Trip"), names.getStringArrayList("name"));
		assertEquals(1, srv.getPhotos(acc, albumId, 100, 0L, false)[0]);
		String url = value("SELECT facebook_photos_url FROM facebook_photos WHERE facebook_photos_owner_id=?", albumId);
		assertEquals(server.base + "/graph/" + server.get(albumId).edge("photos").get(0) + "/picture", url);
	}

	@Test
	public void placesNearby() throws Exception {
		Bundle places = (Bundle) srv.getPlaces(acc, "45.5,9.2", 1000)[0];
		assertEquals(Arrays.asList("Corner Cafe"), Arrays.asList(places.getCharSequenceArray("places_names")));
		assertEquals("1000", server.requests.get(server.requests.size() - 1).params.get("distance"));
	}
}
