/*
 * Opens a post from the feed and checks its audio, its notification and its list, and also leaving
 * a post that was deleted meanwhile. The first test seeds the backend with a background image, an
 * older post and a voice post by the author, and a fan's comment and likes. It then turns the
 * also-liked card on with abTest before launch. abTest writes ABTestManager's static fields and a
 * private flag by reflection, so the @After method sets them back to their defaults for later
 * tests in the same process.
 */
package com.garvelin.main.home.posts;

import static com.garvelin.main.home.posts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.analytics.ABTestManager;
import com.garvelin.audio.Player;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Open a post from the feed, hear it with the "now playing" notification, read its comments and the "also liked" card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class PostJobsTest {

	@After
	public void endAbTest() throws Exception {
		abTest(0, false);
	}

	@Test
	public void openPlayStopFromNotificationAndReadComments() throws Exception {
		String me = AppHarness.createUser("reader"), author = AppHarness.createUser("author"), fan = AppHarness.createUser("fan");
		follow(me, author);
		Map<String, String> photo = new HashMap<>();
		photo.put("session_token", AppHarness.token(author));
		AppHarness.upload("POST", api("/users/me/background_image"), photo, "background_image", "bg.png", PhotoFileJobsTest.png());
		String older = post(author, "older talk", null, null).get("id").getAsString();
		JsonObject voice = post(author, "hear this", "audio", "voice.m4a");
		String id = voice.get("id").getAsString();
		// The shadow player gets a 3000 ms length and no preparation delay for the voice post's
		// URL. Without media info registered for a source, it cannot play that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.get("audio_url").getAsString()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		String fanToken = AppHarness.token(fan);
		String comment = json(AppHarness.http("PUT", api("/comments"), "session_token=" + fanToken + "&post_id=" + id + "&text=great")).get("id").getAsString();
		// The fan likes both posts, so the older one can appear beside this post as also liked.
		AppHarness.http("POST", api("/posts/" + id + "/like"), "session_token=" + fanToken);
		AppHarness.http("POST", api("/posts/" + older + "/like"), "session_token=" + fanToken);
		abTest(1, false); // the "also liked" post card, as the A/B service would choose it
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();

		// Tapping the text opens the post's screen and starts the voice at once.
		row(pullList(fragment(home, FeedFragment.class)).getRefreshableView(), 0).findViewById(R.id.post_text).performClick();
		AppHarness.settle();
		PostFragment post = fragment(home, PostFragment.class);
		assertTrue(Player.getInstance().isPlaying(voice.get("audio_url").getAsString()));
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification playing = shadowOf(nm).getAllNotifications().get(0);
		// While the voice plays, the notification is ongoing and so cannot be swiped away.
		assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The notification's remote views are inflated into a throwaway layout so its stop button
		// can be clicked like the real one.
		playing.contentView.apply(home, new FrameLayout(home)).findViewById(R.id.play_stop).performClick();
		AppHarness.settle();
		assertTrue(Player.getInstance().isIdle());

		ListView list = pullList(post).getRefreshableView();
		// Position 1 holds the post, 2 the also-liked older post and 3 the fan's comment.
		assertEquals(id, list.getAdapter().getItem(1));
		assertEquals(older, list.getAdapter().getItem(2));
		assertEquals(comment, list.getAdapter().getItem(3));
		JsonObject onBackend = postOnBackend(id, author);
		// Opening and playing the post once counts one listen and one view on the backend.
		assertEquals(1, onBackend.get("listen_count").getAsInt());
		assertEquals(1, onBackend.get("seen_count").getAsInt());
	}

	@Test
	public void aPostDeletedMeanwhileIsReportedAndLeft() {
		String me = AppHarness.createUser("reader"), author = AppHarness.createUser("author");
		follow(me, author);
		String id = post(author, "soon gone", null, null).get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		// The row is taken while the post still exists; the delete below happens behind the app's
		// back.
		View row = row(pullList(fragment(home, FeedFragment.class)).getRefreshableView(), 0);
		AppHarness.http("DELETE", api("/posts/" + id + "?session_token=" + AppHarness.token(author)), null);

		row.findViewById(R.id.post_text).performClick();
		AppHarness.settle();
		assertEquals(home.getString(R.string.post_deleted), ShadowToast.getTextOfLatestToast());
		// The post's screen was not left open, and the feed is still shown.
		assertNull(fragment(home, PostFragment.class));
		assertNotNull(fragment(home, FeedFragment.class));
	}

	/** Sets the A/B values as a sync with the A/B service (Leanplum) would. */
	static void abTest(int postCardValue, boolean stickerRecommended) throws Exception {
		ABTestManager.postCardValue = postCardValue;
		ABTestManager.stickerRecommended = stickerRecommended;
		Field synced = ABTestManager.class.getDeclaredField("syncedLeanplum");
		synced.setAccessible(true);
		// The flag is true only when a value differs from the default, so abTest(1, false) sets it
		// and abTest(0, false) clears it.
		synced.set(ABTestManager.getInstance(), postCardValue != 0 || stickerRecommended);
	}
}
