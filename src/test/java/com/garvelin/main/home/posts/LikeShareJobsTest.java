/*
 * Runs the app under Robolectric as a signed-in reader and checks each post action by reading the
 * post back from the backend with postOnBackend. Users, follows and posts are made over HTTP
 * through the Screens helpers before launch, so the author's post is the first feed row. Each tap
 * is followed by AppHarness.settle; without it the backend call and the screen update would not
 * have happened when the assertion runs.
 */
package com.garvelin.main.home.posts;

import static com.garvelin.main.home.posts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.main.social.FacebookAuthenticationActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Like and unlike a post, see who liked it, re-bubble it, share it to Facebook and share its link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class LikeShareJobsTest {

	@Test
	public void likeUnlikeSeeLikersRebubbleAndShare() {
		String me = AppHarness.createUser("reader"), author = AppHarness.createUser("author");
		follow(me, author);
		String id = post(author, "like me", null, null).get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		ListView feed = pullList(fragment(home, FeedFragment.class)).getRefreshableView();

		row(feed, 0).findViewById(R.id.post_likes).performClick();
		AppHarness.settle();
		assertEquals(1, postOnBackend(id, author).get("like_count").getAsInt());
		row(feed, 0).findViewById(R.id.post_likes).performClick();
		AppHarness.settle();
		assertEquals(0, postOnBackend(id, author).get("like_count").getAsInt());
		// A third tap likes the post again, so the likers list opened below holds exactly the
		// reader.
		row(feed, 0).findViewById(R.id.post_likes).performClick();
		AppHarness.settle();

		PostFragment post = openFirstPost(home);
		ListView detail = pullList(post).getRefreshableView();
		row(detail, 0).findViewById(R.id.post_comments).performClick(); // in the post's screen it shows the like count
		AppHarness.settle();
		// The likers screen is a UserListFragment whose items are user ids. Back then returns to
		// the post's screen, whose list is used again below.
		assertEquals(java.util.Arrays.asList(AppHarness.userId(me)), FeedJobsTest.items(pullList(fragment(home, UserListFragment.class)).getRefreshableView()));
		home.onBackPressed();
		AppHarness.settle();

		// Re-bubbling someone else's post marks it shared for the reader and counts one share.
		row(detail, 0).findViewById(R.id.post_shares).performClick();
		AppHarness.settle();
		JsonObject mine = postOnBackend(id, me);
		assertTrue(mine.get("shared").getAsBoolean());
		assertEquals(1, mine.get("share_count").getAsInt());

		// the device's own Facebook account (the stand-in signs in as it), then the Facebook sign-in with publish permission
		shadowOf(AccountManager.get(home)).addAccount(new Account("fb" + System.nanoTime() + "@mail.example", "com.facebook.auth.login"));
		// The first tap, with no Facebook session yet, opens the sign-in activity, which finishes
		// at once. Only the second tap posts to the wall, and share_count stays at the one
		// re-bubble.
		row(detail, 0).findViewById(R.id.post_fbshare).performClick();
		Activity facebook = AppHarness.openNext();
		assertTrue(facebook instanceof FacebookAuthenticationActivity);
		assertTrue(facebook.isFinishing());
		row(detail, 0).findViewById(R.id.post_fbshare).performClick();
		AppHarness.settle();
		assertEquals("Successfully posted on your wall", ShadowToast.getTextOfLatestToast());
		assertEquals(1, postOnBackend(id, me).get("share_count").getAsInt());

		AppHarness.tapMenuItem(home, R.id.single_post_share);
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text holds the post's web link, built as webBase/author/posts/id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(AppHarness.backend().webBase() + "/" + author + "/posts/" + id));
	}

	@Test
	public void ownPostIsNotRebubbled() {
		String me = AppHarness.createUser("writer");
		String id = post(me, "mine", null, null).get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();

		// The writer re-bubbles an own post, and share_count must stay 0.
		row(pullList(fragment(home, FeedFragment.class)).getRefreshableView(), 0).findViewById(R.id.post_shares).performClick();
		AppHarness.settle();
		assertEquals(0, postOnBackend(id, me).get("share_count").getAsInt());
	}
}
