/*
 * Opens a friend's post through PostDriver and comments on it. The first test checks the send
 * button's enabled state, the comment the stub records, the count on the comments tab and the
 * comment in the list. The second test makes the stub answer the comment with no id and checks
 * that the send button returns disabled.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: comment on a post from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class PostCommentTest {

	@Test
	public void typedCommentIsPostedCountedAndListed() throws Exception {
		StubServer server = StubServer.start();
		StubServer.Node post = PostDriver.friendsPost(server);

		PostActivity activity = PostDriver.open(post.id);
		EditText edit = (EditText) activity.findViewById(R.id.edit_comment);
		// The clickable view is the btn_img inside the comment button's layout.
		View send = activity.findViewById(R.id.btn_comment).findViewById(R.id.btn_img);
		// The button is disabled while the field is empty, and typing enables it.
		assertFalse(send.isEnabled());
		edit.setText("Nice one");
		assertTrue(send.isEnabled());
		send.performClick();
		// The field is cleared as soon as the click is handled, before the server has answered.
		assertEquals("", edit.getText().toString());

		// Null until the post has a comments edge, then the node of its first comment.
		StubServer.Node comment = waitFor(() -> server.get(post.id).edge("comments").isEmpty() ? null
				: server.get(server.get(post.id).edge("comments").get(0)));
		assertEquals("Nice one", comment.f.get("message"));
		assertEquals("100", comment.from);
		// The button must become visible again, which marks the send as finished.
		waitFor(() -> send.getVisibility() == View.VISIBLE);
		TextView commentsTab = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.post_tabs)).getChildAt(0)).getChildAt(0);
		// The comments tab's first child shows the comment count, 1 after one comment.
		assertEquals("1", commentsTab.getText().toString());
		waitFor(() -> findText(activity.findViewById(R.id.post_pager), "Nice one"));
	}

	@Test
	public void commentAnswerWithoutIdEndsTheSendQuietly() throws Exception {
		StubServer server = StubServer.start();
		StubServer.Node post = PostDriver.friendsPost(server);

		PostActivity activity = PostDriver.open(post.id);
		EditText edit = (EditText) activity.findViewById(R.id.edit_comment);
		View send = activity.findViewById(R.id.btn_comment).findViewById(R.id.btn_img);
		// The comments tab has read its list; the server then answers the comment with no id.
		waitFor(() -> server.requests.stream().anyMatch(r -> r.path.endsWith(post.id + "/comments")));
		server.failNext(200, post.id + "/comments");
		edit.setText("Nice one");
		send.performClick();

		waitFor(() -> send.getVisibility() == View.VISIBLE);
		// The button is back in view but disabled, since the field was emptied on send.
		assertFalse(send.isEnabled());
	}
}
