/*
 * Starts the local server, launches the intro activity, then launches whatever activity the intro
 * starts, passing it that same intent. It idles the main looper, draws the resulting screen's
 * decor view into a bitmap and writes it as a PNG, then walks the view tree and prints each
 * visible text. Nothing is asserted: the screenshot and the printed lines are the whole output.
 */
package com.belvania.spatio;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host part: starts the local server, launches IntroActivity as the launcher
 * does, follows it to the screen it opens, saves a screenshot (target/start.png) and prints the
 * visible texts. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity intro = launch(IntroActivity.class, null);
		// waitFor polls until the intro activity has started something. The intent's component
		// class is then loaded and launched with that intent, so any extras reach the next screen.
		Intent next = waitFor(() -> shadowOf(intro).getNextStartedActivity());
		Activity screen = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		// Math.max with 1 guards against a decor view not yet laid out reporting 0 width or
		// height, which createBitmap would reject.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " (screenshot: target/start.png)");
		printTexts(root);
	}

	private static void printTexts(View v) {
		// A view that is not VISIBLE ends the walk for its whole subtree, so texts inside a hidden
		// container are never printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			// Children are visited in index order, so texts print in layout order, depth first.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
