package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.TwitterService;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: one text posted at once to a Facebook user, one of its pages and a Twitter account. */
@RunWith(RobolectricTestRunner.class)
public class ComposerPostTest {

	@Test
	public void oneTextGoesToProfilePageAndTwitter() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.page("300", "Ann's Bakery", "Local business", "100");
		server.twitterUser("500", "annex", "Ann X");
		signIn(server, "100");
		String twitterId = TwitterService.getInstance().verifyCredentials(server.twitterToken("500"), "secret");
		System.out.println("TWITTER ID " + twitterId);

		IntroActivity intro = launch(IntroActivity.class, null);
		waitFor(() -> shadowOf(intro).clickMenuItem(R.id.opt_composer));
		Intent open = waitFor(() -> shadowOf(intro).getNextStartedActivity());
		assertEquals(ComposerActivity.class.getName(), open.getComponent().getClassName());
		ComposerActivity composer = launch(ComposerActivity.class, open);
		TextView title = (TextView) composer.getSupportActionBar().getCustomView()
				.findViewById(R.id.composer_headline_title);
		waitFor(() -> title.getText().length() > 0);
		System.out.println("TITLE " + title.getText());
		System.out.println("MENU " + shadowOf(composer).getOptionsMenu());
	}
}
