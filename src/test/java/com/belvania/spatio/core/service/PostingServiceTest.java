/*
 * Queues outbox rows straight through the content resolver, runs PostingService on the test thread
 * and then checks each row's status and what the stub server received. Server data is seeded once
 * into a static server shared by all tests, while signIn refreshes the application and account id
 * before each test. Posts are read back through FacebookService.getFeed, so they land in
 * facebook_posts and can be looked up by their message.
 */
package com.belvania.spatio.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Outbox rows as the composer's SendLoader queues them, sent by PostingService started the way the
 * composer starts it; outbox status 0 queued, 1 retry, 2 failed, 3 sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PostingServiceTest {

	/**
	 * Written as the photo file and later compared byte for byte with what the server stored for
	 * the upload.
	 */
	private static final byte[] PHOTO = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
	private static StubServer server;
	private Application app;
	private String acc;

	@Before
	public void signIn() throws Exception {
		if (server == null) {
			server = StubServer.start();
			server.user("100", "Ann Example");
			server.user("200", "Bob Friend");
			server.friends("100", "200");
			server.page("300", "Ann's Bakery", "Local business", "100");
			server.place("500", "Corner Cafe", 45.5, 9.2);
			server.twitterUser("9001", "annex", "Ann Example");
		}
		app = RuntimeEnvironment.getApplication();
		acc = AppDriver.signIn(server, "100");
	}

	/** One row with the columns SendLoader.enqueuePost puts: no location is ever passed (1000). */
	private static long enqueue(String accountId, int type, String body, String ownerId, Object... more) {
		ContentValues v = new ContentValues();
		v.put("outbox_accounts_id", accountId);
		v.put("outbox_type", type);
		v.put("outbox_body", body);
		v.put("outbox_owner_id", ownerId);
		v.put("outbox_latitude", 1000d);
		v.put("outbox_longitude", 1000d);
		v.put("outbox_status", 0);
		// more holds alternating column and value pairs, each value a String; an odd count runs
		// past the end of the array and throws.
		for (int i = 0; i < more.length; i += 2)
			v.put((String) more[i], (String) more[i + 1]);
		DbProvider.contentResolver.bulkInsert(DB.Outbox.URI, new ContentValues[] { v });
		// The new row's id is taken as the largest _id. That is the row just inserted only if ids
		// increase and nothing writes between the two calls.
		return DbProvider.queryForLong("SELECT MAX(_id) FROM outbox", null);
	}

	private static String outbox(String column, long id) {
		// Values come back as strings, so statuses are compared with "3" rather than 3.
		return DbProvider.queryForString("SELECT " + column + " FROM outbox WHERE _id=?", new String[] { "" + id });
	}

	/**
	 * As the composer does once the rows are queued; the platform then creates the service, whose
	 * worker thread handles the intent (here on the test thread, so that each run ends first).
	 */
	private void send() {
		// sendWork only asks for the service to be started; Robolectric records that intent, which
		// is then taken and passed to onHandleIntent directly.
		PostingService.sendWork(app, PostingService.class);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PostingService.class, started).create().get().onHandleIntent(started);
	}

	private File photoFile() throws Exception {
		File f = new File(app.getCacheDir(), "shot.jpg");
		Files.write(f.toPath(), PHOTO);
		return f;
	}

	/**
	 * Scans the requests newest first, so the most recent POST to the path wins; throws
	 * AssertionError if there is none.
	 */
	private static Map<String, Object> lastPost(String path) {
		for (int i = server.requests.size() - 1; i >= 0; i--)
			if (server.requests.get(i).method.equals("POST") && server.requests.get(i).path.equals(path))
				return server.requests.get(i).params;
		throw new AssertionError("no POST to " + path);
	}

	@Test
	public void facebookStatusPageStatusAndPhotoAreSent() throws Exception {
		// list1 contains user 200 and list2 is empty. Both ids go space-separated into
		// outbox_friends_ids and must arrive comma-joined in the privacy parameter.
		String list1 = server.friendList("100", "Close friends", "200").id;
		String list2 = server.friendList("100", "Family").id;
		String albumId = server.album("100", "Trip").id;
		long status = enqueue(acc, 2, "Lunch at http://example.com/menu", "100", "outbox_link",
				"http://example.com/menu", "outbox_privacy", "CUSTOM", "outbox_friends_ids", list1 + " " + list2,
				"outboxplace_id", "500", "outboxtagged", "200");
		// Type 3 under account id "1#300" is a page status, so the post it creates must come back
		// with its from set to "300".
		long page = enqueue("1#300", 3, "Fresh bread today", "300");
		// Type 4 with a media path and album id is the photo upload; its body becomes the photo's
		// name.
		long photo = enqueue(acc, 4, "At the beach", "100", "outbox_media_path", photoFile().getPath(),
				"outboxalbum_id", albumId);
		send();

		assertEquals("3", outbox("outbox_status", status));
		assertEquals("3", outbox("outbox_status", page));
		assertEquals("3", outbox("outbox_status", photo));

		// Read back as the walls show them.
		FacebookService.getInstance().getFeed(acc, 1, "100", 100, 0, 0, false);
		FacebookService.getInstance().getFeed(acc, 1, "300", 100, 0, 0, false);
		StubServer.Node post = server.get(postId("Lunch at http://example.com/menu"));
		assertEquals("http://example.com/menu", post.f.get("link"));
		assertTrue(post.f.get("with_tags").toString().contains("Bob Friend"));
		assertTrue(lastPost("/graph/me/feed").get("privacy").toString().contains(list1 + "," + list2));
		// The place id queued must be stored as the place's name, and CUSTOM privacy as "Custom",
		// on the row for this post.
		assertEquals(1, DbProvider.getRowsCount("facebook_posts", "facebook_posts_my_post_id=? AND"
				+ " facebook_posts_location=? AND facebook_posts_privacy=?",
				new String[] { post.id, "Corner Cafe", "Custom" }));
		assertEquals("300", server.get(postId("Fresh bread today")).from);

		// The album's first photo edge is the upload; its bytes and name must match the queued
		// file and body.
		StubServer.Node uploaded = server.get(server.get(albumId).edge("photos").get(0));
		assertArrayEquals(PHOTO, uploaded.bytes);
		assertEquals("At the beach", uploaded.f.get("name"));
	}

	/**
	 * Looks up the server-side id of the stored post whose message is exactly this text.
	 */
	private static String postId(String message) {
		return DbProvider.queryForString("SELECT facebook_posts_my_post_id FROM facebook_posts WHERE facebook_posts_message=?",
				new String[] { message });
	}

}
