package com.belvania.spatio.core;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.util.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding a Twitter account: request token, authorisation, access token, verify_credentials. */
@RunWith(RobolectricTestRunner.class)
public class TwitterServiceTest {

	@Test
	public void accessTokenThenVerifyCredentialsStoresTheAccount() throws Exception {
		StubServer server = StubServer.start();
		server.twitterUser("9001", "annex", "Ann Example");
		server.twitterSignInAs = "9001";
		AppDriver.openProvider();
		TwitterService srv = TwitterService.getInstance();
		CommonsHttpOAuthConsumer consumer = srv.getConsumer();

		// The user authorises in the browser, which comes back to spatio://twitter with a verifier.
		String auth = srv.getProvider().retrieveRequestToken(consumer, Utils.TWITTER_CALLBACK.toString());
		HttpURLConnection conn = (HttpURLConnection) new URL(auth).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		String verifier = Uri.parse(conn.getHeaderField("Location")).getQueryParameter("oauth_verifier");

		// What IntroActivity's loader 11 does with it.
		srv.getProvider().retrieveAccessToken(consumer, verifier);
		String accountId = srv.verifyCredentials(consumer.getToken(), consumer.getTokenSecret());

		assertEquals("2#9001", accountId);
		assertEquals("annex", DbProvider.queryForString("SELECT accounts_name FROM accounts WHERE _id=? AND accounts_type=2"
				+ " AND accounts_token=? AND accounts_secret=?",
				new String[] { accountId, consumer.getToken(), consumer.getTokenSecret() }));
		assertEquals(server.base + "/twitter/profile_images/9001.png",
				DbProvider.queryForString("SELECT accounts_avatar_url FROM accounts WHERE _id=?", new String[] { accountId }));
	}
}
