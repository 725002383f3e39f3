/*
 * Likes a friend's post from its detail screen and then unlikes it. After each tap it checks that
 * the server's likes edge, the like icon's colour filter and the likers tab count all agree. The
 * post comes from PostDriver.friendsPost and is opened with PostDriver.open.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: like, then unlike, a post from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class PostLikeTest {

	@Test
	public void likeThenUnlikeUpdatesServerButtonAndLikersTab() throws Exception {
		StubServer server = StubServer.start();
		StubServer.Node post = PostDriver.friendsPost(server);

		PostActivity activity = PostDriver.open(post.id);
		View like = activity.findViewById(R.id.action_like);
		ImageView likeImage = (ImageView) like.findViewById(R.id.btn_img);
		// The tab strip's first child holds the tab titles. The second title is the likers count,
		// which starts at 0.
		TextView likersTab = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.post_tabs)).getChildAt(0)).getChildAt(1);
		assertEquals("0", likersTab.getText().toString());

		likeImage.performClick();
		// The wait needs two things before the filter is read: the icon visible, and Ann's id 100
		// in the server's likes edge.
		waitFor(() -> likeImage.getVisibility() == View.VISIBLE && server.get(post.id).edge("likes").contains("100"));
		assertNotNull(likeImage.getColorFilter());
		// The tab view is looked up again after each change instead of reusing the earlier
		// reference.
		likersTab = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.post_tabs)).getChildAt(0)).getChildAt(1);
		assertEquals("1", likersTab.getText().toString());

		likeImage.performClick();
		waitFor(() -> likeImage.getVisibility() == View.VISIBLE && server.get(post.id).edge("likes").isEmpty());
		// A null colour filter is the unliked look, and the likers count must go back to 0.
		assertNull(likeImage.getColorFilter());
		likersTab = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.post_tabs)).getChildAt(0)).getChildAt(1);
		assertEquals("0", likersTab.getText().toString());
	}
}
