package com.garvelin.main.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.activity.StartActivity;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.login.LoginJobsTest;
import com.garvelin.main.login.WelcomeActivity;
import com.garvelin.main.record.RecordVoiceActivity;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signing up with a Facebook, Google, Twitter or Yahoo account through the sign-in stand-ins:
 * the app's auth screen, then (no account yet) the server's sign-up suggestions, the details the
 * person confirms, the suggested people followed, and Home; an outdated client gets the update dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class SocialSignInJobsTest {

	@Before
	public void freshStart() {
		LoginJobsTest.freshStart();
		// Someone in the device's country to be suggested.
		AppHarness.createUser("star", "US");
	}

	@Test
	public void facebookSignUpConfirmsDetailsFollowsSuggestionsThenHome() {
		deviceAccount("fb" + System.nanoTime() + "@mail.example", "com.facebook.auth.login");
		Activity welcome = LoginJobsTest.welcome();
		welcome.getWindow().getDecorView().findViewWithTag("facebook").performClick();
		Activity facebook = AppHarness.openNext();
		assertTrue(facebook instanceof FacebookAuthenticationActivity);
		AppHarness.finishedBackTo(facebook, welcome);

		confirmDetails(welcome, "fb");
	}

	@Test
	public void facebookAgainWithThePermissionsAlreadyGrantedGoesOnToTheDetails() {
		deviceAccount("fb" + System.nanoTime() + "@mail.example", "com.facebook.auth.login");
		// A first Facebook sign-in stores the granted permissions and the token; the app is started again before sign-up.
		Activity welcome = LoginJobsTest.welcome();
		welcome.getWindow().getDecorView().findViewWithTag("facebook").performClick();
		AppHarness.finishedBackTo(AppHarness.openNext(), welcome);
		welcome = LoginJobsTest.welcome();
		welcome.getWindow().getDecorView().findViewWithTag("facebook").performClick();
		Activity facebook = AppHarness.openNext();
		assertTrue(facebook instanceof FacebookAuthenticationActivity && facebook.isFinishing());
		AppHarness.finishedBackTo(facebook, welcome);

		confirmDetails(welcome, "fb");
	}

	@Test
	public void googleSignUpThenHomeFollowingTheFreeSuggestionsOnly() throws Exception {
		// Among the suggestions, a paid celebrity is not followed without a purchase; a free one is.
		String paid = AppHarness.createUser("paid", "US");
		String free = AppHarness.createUser("free", "US");
		AppHarness.backend().celebrity(paid, "Music", "$1.99");
		AppHarness.backend().celebrity(free, "Comedy", null);
		deviceAccount("g" + System.nanoTime() + "@mail.example", "com.google");
		Activity welcome = LoginJobsTest.welcome();
		welcome.getWindow().getDecorView().findViewWithTag("google").performClick();
		Activity google = AppHarness.openNext();
		assertTrue(google instanceof GoogleAuthenticationActivity);
		AppHarness.finishedBackTo(google, welcome);
		AppHarness.show(welcome);
		tick(welcome, paid);

		confirmDetails(welcome, "gg");
		String me = "?session_token=" + ApplicationSessionStore.getSessionToken();
		String paidUser = AppHarness.http("GET", AppHarness.usersUrl(paid) + me, null);
		assertTrue(paidUser.contains("\"followed\":false") && paidUser.contains("\"follower_count\":\"0\""));
		assertTrue(AppHarness.http("GET", AppHarness.usersUrl(free) + me, null)
				.contains("\"followed\":true"));
	}

	@Test
	public void twitterSignUpThenHomeAndSignInAgainAfterLogOut() {
		Activity welcome = LoginJobsTest.welcome();
		twitterSignIn(welcome);
		String name = confirmDetails(welcome, "tw");

		// Logged out, the same Twitter account signs in again (with a new access token) to Home as that user.
		Activity home = AppHarness.launch();
		AppHarness.tapOverflowItem(home, home.getString(R.string.logout));
		AppHarness.finishedBackTo(AppHarness.openNext(), home);
		AppHarness.destroyFinished();
		welcome = AppHarness.openNext();
		welcome.onWindowFocusChanged(true);
		twitterSignIn(welcome);
		Activity again = AppHarness.openNext();
		assertTrue(again instanceof HomeActivity && !again.isFinishing());
		LoginJobsTest.assertRenewedAs(name);
	}

	/** Welcome's Twitter button: the person allows the app on Twitter's page, which sends the browser to the app's callback. */
	private static void twitterSignIn(Activity welcome) {
		welcome.getWindow().getDecorView().findViewWithTag("twitter").performClick();
		Activity twitter = AppHarness.openNext();
		assertTrue(twitter instanceof TwitterAuthenticationActivity);
		WebView page = ((AuthorizeSocialNetwork) twitter).getWebView();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("oauth_token="));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "bubbly-twitter://callback?oauth_verifier=ok1234");
		AppHarness.settle();
		AppHarness.finishedBackTo(twitter, welcome);
	}

	@Test
	public void yahooInvitationLinkSignsUpAndOpensTheRecorder() {
		Uri invitation = Uri.parse("http://deeplinks.example/bubbly-link/posts/new?yahoo_id=yahoo.standin%40mail.example");
		Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, invitation)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity welcome = AppHarness.openNext();
		Activity yahoo = AppHarness.openNext();
		assertTrue(yahoo instanceof YahooAuthenticationActivity);
		// The person signs in on Yahoo's page, which sends the browser to the app's callback.
		WebView page = ((AuthorizeSocialNetwork) yahoo).getWebView();
		String state = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("state");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "yj-bubbly://cb?code=c0de&state=" + state);
		AppHarness.settle();
		AppHarness.finishedBackTo(yahoo, welcome);

		// The invitation needs no details: the account takes the suggested name, then the link opens the recorder.
		assertTrue(AppHarness.openNext() instanceof HomeActivity);
		assertEquals("yahoo.standin@mail.example", ApplicationSessionStore.getEmailAddress());
		assertTrue(AppHarness.openNext() instanceof RecordVoiceActivity);
	}

	@Test
	public void outdatedClientIsAskedToUpdate() {
		AppHarness.backend().minimumApiVersion(7);
		try {
			Activity welcome = LoginJobsTest.welcome();
			twitterSignIn(welcome);

			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(AppHarness.withText(update.getWindow().getDecorView(), welcome.getString(R.string.unsupported_client_version_message)));
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHarness.settle();
			Intent store = shadowOf(welcome).getNextStartedActivity();
			assertEquals(Uri.parse("market://details?id=" + welcome.getPackageName()), store.getData());
			assertTrue(welcome instanceof WelcomeActivity && !welcome.isFinishing());
		} finally {
			AppHarness.backend().minimumApiVersion(0);
		}
	}

	/** The account the person has on the device (the Facebook app's or Google's), which the sign-in uses. */
	private static void deviceAccount(String name, String type) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, type));
	}

	/** Ticks a suggested person's follow button on the sign-up screen. */
	private static void tick(Activity welcome, String userName) {
		ListView list = (ListView) welcome.findViewById(R.id.list_view);
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View follow = list.getAdapter().getView(i, null, list).findViewById(R.id.user_follow);
			if (userName.equals(((User) follow.getTag()).getUserName())) {
				follow.performClick();
				return;
			}
		}
		throw new AssertionError(userName + " is not suggested");
	}

	/**
	 * The sign-up screen shows the suggested people, the free ones ticked to be followed; the person picks a user
	 * name and display name and goes on: Home, signed in as the new user who follows them (and no paid celebrity).
	 */
	private static String confirmDetails(Activity welcome, String prefix) {
		AppHarness.show(welcome);
		ListView list = (ListView) welcome.findViewById(R.id.list_view);
		int free = 0;
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			if (((User) list.getAdapter().getItem(i)).getProduct() == null) {
				free++;
			}
		}
		assertTrue(free > 0);
		String name = prefix + Long.toString(System.nanoTime() % 100000000L, 36);
		LoginJobsTest.type(welcome, R.id.username, name);
		LoginJobsTest.type(welcome, R.id.fullname, "New " + prefix);
		welcome.findViewById(R.id.menu_next).performClick();
		AppHarness.settle();

		assertTrue(AppHarness.openNext() instanceof HomeActivity);
		JsonObject me = LoginJobsTest.profile(ApplicationSessionStore.getSessionToken());
		assertEquals(name, me.get("user_name").getAsString());
		assertEquals("New " + prefix, me.get("display_name").getAsString());
		assertEquals(String.valueOf(free), me.get("following_count").getAsString());
		return name;
	}
}
