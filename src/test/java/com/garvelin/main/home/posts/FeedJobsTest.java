/*
 * Tests the home feed with Robolectric against the local backend. The tests cover paging and pull
 * to refresh, follow buttons on recommendation cards, cached text when the server is unreachable,
 * locked premium posts and paid follows, and the profile and sticker cards. Every adapter item is
 * a String: a plain post id, or a card written as kind, colon, then data, such as "recommend:" or
 * "sticker:". items reads all of these, and posts keeps only those without a colon.
 * followButtonOf, following and nextScreen find a user's follow button, read the backend follow
 * list and read the next started activity. items is also used by the comment and edit tests.
 */
package com.garvelin.main.home.posts;

import static com.garvelin.main.home.posts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.sticker_store.StickerStoreActivity;
import com.garvelin.model.user.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home feed of followed people's posts, its paging, pull to refresh and suggestion cards; locked posts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class FeedJobsTest {

	@Test
	public void feedPagesRefreshesAndFollowsFromTheRecommendCard() {
		String me = AppHarness.createUser("reader"), friend = AppHarness.createUser("friend");
		String third = AppHarness.createUser("third"), fourth = AppHarness.createUser("fourth");
		follow(me, friend);
		follow(friend, third);
		follow(friend, fourth);
		List<String> ids = new ArrayList<>();
		// Inserting at index 0 keeps the newest post first, matching the feed order. Post 11 ends
		// at index 0 and post 0 at index 11.
		for (int i = 0; i < 12; i++) ids.add(0, post(friend, "page post " + i, null, null).get("id").getAsString());
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		FeedFragment feed = fragment(home, FeedFragment.class);
		ListView list = pullList(feed).getRefreshableView();

		// The first load shows ten of the twelve posts. Swiping up until the last row is visible
		// loads the other two.
		assertEquals(ids.subList(0, 10), posts(list));
		while (list.getLastVisiblePosition() < list.getCount() - 1) AppHarness.swipeUp(list);
		assertEquals(ids, posts(list));

		String fresh = post(friend, "fresh news", null, null).get("id").getAsString();
		row(list, 0);
		pullDown(pullList(feed));
		assertEquals(fresh, posts(list).get(0));

		int card = 0;
		while (!items(list).get(card).startsWith("recommend:")) card++;
		View cardView = row(list, card);
		// The friend follows third and fourth, and the card is expected to offer both. One tap
		// follows third, and all_follow then adds fourth.
		followButtonOf(cardView, third).performClick();
		AppHarness.settle();
		assertTrue(following(me).contains(third));
		cardView.findViewById(R.id.all_follow).performClick();
		AppHarness.settle();
		assertTrue(following(me).contains(fourth));
	}

	@Test
	public void withTheServerOutOfReachTheFeedFromTheCacheKeepsItsTextWhole() {
		String me = AppHarness.createUser("reader"), friend = AppHarness.createUser("friend");
		follow(me, friend);
		// a long post in Japanese: 10 KB of three-byte characters, over several of the 4 KB steps the cache is read in
		String text = "\u65e5\u672c\u8a9e\u306e\u65e5\u8a18\u3002".repeat(500);
		String id = post(friend, text, null, null).get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		FeedFragment feed = fragment(home, FeedFragment.class);

		// The finally block turns the backend reachable again even if the refresh throws.
		AppHarness.backend().unreachable(true);
		try {
			pullDown(pullList(feed));
		} finally {
			AppHarness.backend().unreachable(false);
		}
		ListView list = pullList(feed).getRefreshableView();
		// The cached row must show the whole text followed by one space, with no character lost or
		// garbled at a step boundary.
		assertEquals(text + " ", ((TextView) row(list, items(list).indexOf(id)).findViewById(R.id.post_text)).getText().toString());
	}

	@Test
	public void lockedPostsAndPaidFollowsLeadToThePurchaseScreen() throws Exception {
		String me = AppHarness.createUser("reader"), star = AppHarness.createUser("star"), celeb = AppHarness.createUser("celeb");
		follow(me, star);
		follow(star, celeb); // before the follow becomes paid: so the celebrity is recommended to star's followers
		AppHarness.backend().premium(star);
		AppHarness.backend().celebrity(celeb, "Music", "$1.99");
		post(star, "premium talk", null, null);
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		ListView list = pullList(fragment(home, FeedFragment.class)).getRefreshableView();

		// The star's post is locked for the reader: the lock shows and the text is gone. Tapping
		// the lock opens the purchase screen.
		View locked = row(list, 0);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.post_lock).getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.post_text).getVisibility());
		locked.findViewById(R.id.post_lock).performClick();
		assertEquals(PremiumPurchaseActivity.class.getName(), nextScreen());

		int card = items(list).indexOf(items(list).stream().filter(i -> i.startsWith("recommend:")).findFirst().get());
		// Following the paid celebrity from the card opens the purchase screen instead of
		// following, so the backend follow list stays without celeb.
		followButtonOf(row(list, card), celeb).performClick();
		AppHarness.settle();
		assertEquals(PremiumPurchaseActivity.class.getName(), nextScreen());
		assertFalse(following(me).contains(celeb));
	}

	@Test
	public void profileAndStickerCardsOpenTheirScreens() throws Exception {
		AppHarness.backend().stickerPack("Shop" + Long.toString(System.nanoTime() % 100000, 36), false, null, "$0.99", "Fox");
		// The A/B choice is forced on for the sticker card and reset in finally, so later tests
		// are unaffected.
		PostJobsTest.abTest(0, true); // the sticker card, as the A/B service would choose it
		try {
			String me = AppHarness.createUser("reader");
			AppHarness.signIn(me);
			Activity home = AppHarness.launch();
			ListView list = pullList(fragment(home, FeedFragment.class)).getRefreshableView();

			assertEquals("complete_profile:4,1", items(list).get(0)); // no bio, voice intro, background or photo yet
			row(list, 0).findViewById(R.id.actionBtn).performClick();
			AppHarness.settle();
			assertNotNull(fragment(home, ProfileFragment.class));
			home.onBackPressed();
			AppHarness.settle();

			list = pullList(fragment(home, FeedFragment.class)).getRefreshableView();
			String card = items(list).stream().filter(i -> i.startsWith("sticker:")).findFirst().get();
			row(list, items(list).indexOf(card)).findViewById(R.id.actionBtn).performClick();
			Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(StickerStoreActivity.class.getName(), store.getComponent().getClassName());
			// The pack name is the part between "sticker:" and the first comma. For example,
			// "sticker:ShopX,..." gives "ShopX".
			assertEquals(card.substring("sticker:".length(), card.indexOf(',')), store.getStringExtra("pack_name"));
		} finally {
			PostJobsTest.abTest(0, false);
		}
	}

	/**
	 * Takes the next started activity off the queue and returns its class name, or null when none
	 * was started.
	 */
	static String nextScreen() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Searches the tree depth-first for a user_follow view whose User tag has this user name. The
	 * first match in child order is returned, or null if there is none.
	 */
	static View followButtonOf(View root, String userName) {
		if (root.getId() == R.id.user_follow && root.getTag() instanceof User && userName.equals(((User) root.getTag()).getUserName())) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View found = followButtonOf(((android.view.ViewGroup) root).getChildAt(i), userName);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Returns the raw JSON of up to 50 followed users. Callers check it with contains, a plain
	 * substring test.
	 */
	static String following(String userName) {
		return AppHarness.http("GET", api("/users/" + AppHarness.userId(userName) + "/following?limit=50&session_token="
				+ AppHarness.token(userName)), null);
	}

	/**
	 * Null adapter items are skipped and every other item is cast to String, so an adapter holding
	 * other item types would throw ClassCastException.
	 */
	static List<String> items(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) items.add((String) adapter.getItem(i));
		}
		return items;
	}

	/**
	 * Card items all contain a colon, so the items without one are the post ids.
	 */
	static List<String> posts(ListView list) {
		List<String> posts = new ArrayList<>();
		for (String item : items(list)) {
			if (!item.contains(":")) posts.add(item);
		}
		return posts;
	}
}
