package com.garvelin.main.login.urlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.activity.StartActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.net.ApplicationSessionStore;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A link the browser hands to StartActivity (its VIEW filter) opens its screen through
 * DeepLinks, after sign-in when nobody is signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class DeepLinkJobsTest {

	private static final String BASE = "http://deeplinks.example/bubbly-link/";

	@Test
	public void eachLinkOpensItsScreen() {
		String me = AppHarness.createUser("link");
		String friend = AppHarness.createUser("friend");
		String api = AppHarness.backend().apiBase();
		String token = AppHarness.token(me);
		String postId = JsonParser.parseString(AppHarness.http("PUT", api + "/posts", "session_token=" + token + "&text=hi"))
				.getAsJsonObject().get("id").getAsString();
		String convId = JsonParser.parseString(AppHarness.http("PUT", api + "/conversations", "session_token=" + token
				+ "&users=" + AppHarness.enc("[{\"id\":\"" + AppHarness.userId(friend) + "\"}]"))).getAsJsonObject().get("id").getAsString();
		AppHarness.signIn(me);

		Map<String, String> screens = new LinkedHashMap<>();
		screens.put("conversations", "ConversationsFragment");
		screens.put("pm", "ConversationsFragment");
		screens.put("pm/" + convId, "MessageFragment");
		screens.put("conversations/" + convId, "MessageFragment");
		screens.put("conversations/new", "RecordVoiceActivity");
		screens.put("posts/" + postId, "PostFragment");
		screens.put("posts/new", "RecordVoiceActivity");
		screens.put("posts/" + postId + "/comments/new", "RecordVoiceActivity");
		screens.put("profiles/" + friend, "ProfileFragment");
		screens.put(friend, "ProfileFragment");
		screens.put("search/posts?q=%23hello", "SearchResultActivity");
		screens.put("search/users?q=bob", "SearchResultActivity");
		screens.put("stickers", "StickerStoreActivity");
		screens.put("stickers/Critters", "StickerStoreActivity");
		screens.put("celebs?country_code=IN", "PremiumCelebFragment");
		screens.put("discover", "DiscoverFragment");
		screens.put("top-users", "UserListFragment");
		screens.put("trending", "PostListFragment");
		for (Map.Entry<String, String> link : screens.entrySet()) {
			assertEquals(link.getKey(), link.getValue(), open(link.getKey()));
		}
	}

	@Test
	public void signInFirstAndTheParametersRules() {
		String me = AppHarness.createUser("later");
		String postId = JsonParser.parseString(AppHarness.http("PUT", AppHarness.backend().apiBase() + "/posts",
				"session_token=" + AppHarness.token(me) + "&text=hi")).getAsJsonObject().get("id").getAsString();

		ApplicationSessionStore.clearAll();
		// Signed out: a Yahoo id in a new-post link opens Yahoo's sign-in; Welcome keeps a link for after sign-in.
		assertEquals("YahooAuthenticationActivity", fire("posts/new?yahoo_id=yj1"));
		assertEquals("WelcomeActivity", fire("posts/" + postId));
		assertEquals(Uri.parse(BASE + "posts/" + postId), DeepLinks.getUri());
		AppHarness.signIn(me);
		FragmentActivity home = (FragmentActivity) AppHarness.launch();
		assertEquals("PostFragment", shown(home));

		// With a tab the activity list opens first; deeper=no stops there.
		assertEquals("ActivityFragment", open("posts/" + postId + "?tab=activity&deeper=no"));
		// A link for another user is refused; the recorder is not opened.
		assertEquals("HomeFragment", open("posts/new?user_id=someone_else"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_redirect_error), ShadowToast.getTextOfLatestToast());
		// A link for this user's e-mail is accepted.
		assertEquals("RecordVoiceActivity", open("posts/new?email_id=" + me + "%40mail.example"));
		// back_url goes with the recording.
		assertEquals("RecordVoiceActivity", open("posts/new?back_url=http%3A%2F%2Fshop.example%2F"));
		assertEquals("http://shop.example/", lastStarted.getStringExtra("back_url"));
		// An unknown path is dropped and Home stays.
		assertEquals("HomeFragment", open("nope/x"));
		assertNull(DeepLinks.getUri());
	}

	private static Intent lastStarted;
	private static Activity lastScreen;

	/** Fires the link at StartActivity as the browser does and returns the simple name of the screen after the splash. */
	private static String fire(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + link));
		assertEquals(StartActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		Robolectric.buildActivity(StartActivity.class, view).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		lastScreen = AppHarness.openNext();
		return started(lastScreen);
	}

	/** The activity the screen started, if it started one, else the screen itself. */
	private static String started(Activity screen) {
		AppHarness.settle();
		lastStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (lastStarted != null) {
			return lastStarted.getComponent().getShortClassName().replaceAll(".*\\.", "");
		}
		return screen.getClass().getSimpleName();
	}

	private static String shown(FragmentActivity home) {
		Fragment shown = home.getSupportFragmentManager().findFragmentById(BubblyFragment.PHONE_FRAGMENT_ID);
		return shown.getClass().getSimpleName();
	}

	/** Fires the link (signed in) and returns the simple name of the screen it ends on. */
	private static String open(String link) {
		String screen = fire(link);
		return screen.equals("HomeActivity") ? shown((FragmentActivity) lastScreen) : screen;
	}
}
