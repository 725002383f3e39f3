/*
 * Each test seeds a fresh stub server, signs in, calls one FacebookService read and then checks
 * the stored result with direct DbProvider queries. The first test forces a 500 on a profile read
 * and expects the data to land in the page tables instead. The second checks that a post the
 * signed-in user liked is stored with its liked flag set.
 */
package com.belvania.spatio.core.facebook;

import static org.junit.Assert.assertEquals;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Graph reads' own rules, against the replacement server, read back through DbProvider. */
@RunWith(RobolectricTestRunner.class)
public class FacebookServiceTest {

	@Test
	public void profileReadFailingWith500IsRetriedAsAPage() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.page("300", "Ann's Bakery", "Local business", "100").set("about", "Fresh bread");
		String acc = AppDriver.signIn(server, "100");

		// The 500 is armed only for the profile path of id 300. The call still returns 1, the
		// page's about text is stored, and facebook_profiles gets no row for 300.
		server.failNext(500, "/graph/300");
		assertEquals(1, FacebookService.getInstance().getProfile(acc, "300", null, false));
		assertEquals("Fresh bread", DbProvider.queryForString("SELECT facebook_page_profiles_about"
				+ " FROM facebook_page_profiles WHERE facebook_page_profiles_user_id=?", new String[] { "300" }));
		assertEquals(0, DbProvider.getRowsCount("facebook_profiles", "facebook_profiles_user_id=?", new String[] { "300" }));
	}

	@Test
	public void singlePostOnAFriendsWallLikedByMeIsStoredLiked() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		StubServer.Node post = server.post("200", null, 1700000000L, "New bike");
		// User 100 likes a post written on user 200's wall, so the row stored for that post must
		// have facebook_posts_is_liked equal to "1".
		server.like("100", post.id);
		String acc = AppDriver.signIn(server, "100");

		// The first element of getPost's returned array must be 1 for this single post.
		assertEquals(1, FacebookService.getInstance().getPost(acc, "200", "1", post.id, false)[0]);
		assertEquals("1", DbProvider.queryForString("SELECT facebook_posts_is_liked FROM facebook_posts"
				+ " WHERE facebook_posts_my_post_id=?", new String[] { post.id }));
	}
}
