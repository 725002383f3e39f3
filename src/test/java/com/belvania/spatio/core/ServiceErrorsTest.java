/*
 * Calls the Facebook and Twitter services against the stub server with one failure armed at a
 * time, and checks the status, type and string resource of each ConnectionException. The server
 * and its seeded user, post and Twitter user live in a static field and are created only once.
 * signIn runs before every test to get a fresh account id and Twitter token. Each failNext is
 * followed by exactly one call that is expected to hit it. After the failures, the tests check
 * that nothing reached the feed table or the tweet list.
 */
package com.belvania.spatio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.util.ConnectionException;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HTTP failures the services map to a ConnectionException, whose type and text the loaders
 * and PostingService act on: 401, 403, 404, 500 and no connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceErrorsTest {

	/**
	 * Static, so the server and its seeded data survive from one test method to the next; the null
	 * check in signIn seeds them only on the first run.
	 */
	private static StubServer server;
	private String acc;
	private String tw;

	private interface Call {
		void run() throws Exception;
	}

	@Before
	public void signIn() throws Exception {
		if (server == null) {
			server = StubServer.start();
			server.user("100", "Ann Example");
			server.post("100", null, 1700000000L, "hello");
			server.twitterUser("9001", "annex", "Ann Example");
		}
		acc = AppDriver.signIn(server, "100");
		tw = TwitterService.getInstance().verifyCredentials(server.twitterToken("9001"), "secret");
	}

	/**
	 * Returns the ConnectionException the call throws. Any other exception propagates, and a
	 * normal return fails the test, so the trailing return null is never used.
	 */
	private static ConnectionException failure(Call call) throws Exception {
		try {
			call.run();
		} catch (ConnectionException e) {
			return e;
		}
		fail("no ConnectionException");
		return null;
	}

	/**
	 * In the assertions below, type 1 occurs only with status 401; every other status expects type
	 * 0.
	 */
	private static void assertMapped(int status, int type, int textId, ConnectionException e) {
		assertEquals(status, e.getStatusCode());
		assertEquals(type, e.getType());
		assertEquals(textId, e.getTextId());
	}

	@Test
	public void facebookStatusesAndNothingStored() throws Exception {
		Call feed = () -> FacebookService.getInstance().getFeed(acc, 0, "100", 100, 0, 0, false);
		server.failNext(401, "/graph/me/home");
		assertMapped(401, 1, R.string.error_connection_authentication, failure(feed));
		server.failNext(403, "/graph/me/home");
		assertMapped(403, 0, R.string.error_connection_forbidden, failure(feed));
		server.failNext(500, "/graph/me/home");
		assertMapped(500, 0, R.string.error_connection_unavailable, failure(feed));
		// Three failed feed reads must have written no row at all to facebook_feeds.
		assertEquals(0, DbProvider.getRowsCount("facebook_feeds"));
		// A profile that is not there: a 404 is not retried as a page.
		int before = server.requests.size();
		assertMapped(404, 0, R.string.error_connection_not_found,
				failure(() -> FacebookService.getInstance().getProfile(acc, "999", null, false)));
		// The request count must grow by exactly one: the 404 profile read made a single request
		// and no second lookup followed.
		assertEquals(before + 1, server.requests.size());
	}

	@Test
	public void twitterStatusesAndNothingPosted() throws Exception {
		Call tweet = () -> TwitterService.getInstance().updateStatus(tw, "hi", null, false, null);
		server.failNext(401, "/twitter/1.1/statuses/update.json");
		assertMapped(401, 1, R.string.error_connection_authentication, failure(tweet));
		server.failNext(403, "/twitter/1.1/statuses/update.json");
		// For Twitter, a 403 maps to the API limit text rather than the forbidden text Facebook
		// gets, and a 500 maps to a Twitter-specific text.
		assertMapped(403, 0, R.string.api_limit_message, failure(tweet));
		server.failNext(404, "/twitter/1.1/statuses/update.json");
		assertMapped(404, 0, R.string.error_connection_not_found, failure(tweet));
		server.failNext(500, "/twitter/1.1/statuses/update.json");
		assertMapped(500, 0, R.string.error_twitter_down, failure(tweet));
		assertTrue(server.tweets.isEmpty());
	}

	@Test
	public void noConnection() throws Exception {
		// The flag is cleared in finally because the server is shared; a failing assertion must
		// not leave later tests offline.
		server.offline = true;
		try {
			for (Call call : new Call[] {
					() -> FacebookService.getInstance().getFeed(acc, 0, "100", 100, 0, 0, false),
					() -> FacebookService.getInstance().updatePageStatus(acc, "hi", "100"),
					() -> TwitterService.getInstance().updateStatus(tw, "hi", null, false, null) }) {
				ConnectionException e = failure(call);
				// The cause is used as the assertion message, so a wrong cause type shows up in
				// the failure output.
				assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException);
				assertEquals(R.string.error_connection, e.getTextId());
			}
		} finally {
			server.offline = false;
		}
		assertEquals(0, DbProvider.getRowsCount("facebook_feeds"));
		assertTrue(server.tweets.isEmpty());
	}
}
