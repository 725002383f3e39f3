/*
 * Launches the entry activity with no account stored and checks it starts the splash screen. It
 * then launches that screen from the captured intent and waits until its sign-in button is
 * visible, has text and has a click listener.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.belvania.spatio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher with no account stored routes to the splash screen and its sign-in button. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void emptyDatabaseOpensSplashWithSignIn() {
		IntroActivity intro = launch(IntroActivity.class, null);
		// Robolectric does not start the next activity itself, so the started intent is read back
		// from the shadow and launched by hand below.
		Intent next = waitFor(() -> shadowOf(intro).getNextStartedActivity());
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

		SplashActivity splash = launch(SplashActivity.class, next);
		// The lambda yields null until the button exists and has a click listener, so waitFor only
		// hands back a button that is already wired up.
		Button login = waitFor(() -> {
			Button b = (Button) splash.findViewById(R.id.splash_login);
			return b != null && b.hasOnClickListeners() ? b : null;
		});
		assertEquals(View.VISIBLE, login.getVisibility());
		assertTrue(login.getText().length() > 0);
	}
}
