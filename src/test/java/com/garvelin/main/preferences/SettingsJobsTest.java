/*
 * Signs a user in, launches Home and reaches each settings entry through Home's menu or
 * BubblyPreference's rows, checking the screen or intent each one opens. The push test registers
 * for pushes first, turns one notification off, then has another user like and comment on the post
 * and reads what the backend queued for this device. The last test turns off the subscription flag
 * and skips the registration to show the entries that depend on them.
 */
package com.garvelin.main.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.c2dm.PushJobsTest;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.shared.GenericWebViewActivity;
import com.garvelin.main.social.FacebookAuthenticationActivity;
import com.garvelin.main.social.FacebookFanPageActivity;
import com.garvelin.main.social.FacebookTimelineActivity;
import com.garvelin.main.social.SocialPreferenceActivity;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.PreferencesHelper;
import com.google.gson.JsonParser;

import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings from Home's menu: push settings decide which pushes the server sends, the Facebook
 * and Twitter links, help and feedback, the version and the premium entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class SettingsJobsTest {

	@Test
	public void pushSettingsDecideWhichPushesTheServerSends() throws Exception {
		String me = AppHarness.createUser("pref");
		String fan = AppHarness.createUser("fan");
		String api = AppHarness.backend().apiBase();
		String postId = JsonParser.parseString(AppHarness.http("PUT", api + "/posts",
				"session_token=" + AppHarness.token(me) + "&text=hi")).getAsJsonObject().get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		// Home's started services must run for the push registration to happen.
		AppHarness.runStartedServices();
		// The registration id is what the backend queues pushes under; takePushes reads by it
		// below.
		String regId = PushJobsTest.waitForRegistration();

		BubblyPreference settings = openSettings(home);
		assertEquals("1.0", settings.findPreference("version").getSummary());
		// The push row is enabled only once a registration id exists; the last test shows the
		// other case.
		assertTrue(settings.findPreference("push_notification").isEnabled());
		AppHarness.tapPreference(settings, "push_notification");
		PreferenceActivity push = (PreferenceActivity) AppHarness.openNext();
		// Turns the liked-post push off; the change is sent on leaving with back, confirmed by the
		// push_notifications_updated toast.
		AppHarness.tapPreference(push, ApplicationSessionStore.PUSH_MY_POST_IS_LIKED);
		push.onBackPressed();
		AppHarness.settle();
		assertEquals(push.getString(R.string.push_notifications_updated), ShadowToast.getTextOfLatestToast());
		assertTrue(push.isFinishing());

		String fanToken = AppHarness.token(fan);
		AppHarness.http("POST", api + "/posts/" + postId + "/like", "session_token=" + fanToken);
		// The like queued nothing for this id, while the comment, still enabled, queued a push.
		assertTrue(AppHarness.backend().takePushes(regId).isEmpty());
		AppHarness.http("PUT", api + "/comments", "session_token=" + fanToken + "&post_id=" + postId + "&text=nice");
		assertTrue(AppHarness.backend().takePushes(regId).get(0).get("payload").endsWith("commented on your post"));
	}

	@Test
	public void facebookAndTwitterEntriesOpenTheirLinkSettings() {
		AppHarness.signIn(AppHarness.createUser("soc"));
		BubblyPreference settings = openSettings(AppHarness.launch());

		AppHarness.tapPreference(settings, BubblyPreference.PREFERENCE_FACEBOOK);
		PreferenceActivity facebook = (PreferenceActivity) AppHarness.openNext();
		assertTrue(facebook instanceof SocialPreferenceActivity);
		// Rows by position: 0 is the account, 1 the timeline and 2 the fan pages; the timeline
		// stays disabled until an account is linked.
		Preference account = facebook.getPreferenceScreen().getPreference(0);
		Preference timeline = facebook.getPreferenceScreen().getPreference(1);
		assertEquals(facebook.getString(R.string.social_not_connected), account.getSummary());
		assertFalse(timeline.isEnabled());

		// Linking the account (the device's Facebook account): the sign-in links it on the server, then the screen shows it.
		shadowOf(AccountManager.get(facebook)).addAccount(new Account("soc" + System.nanoTime() + "@mail.example",
				"com.facebook.auth.login"));
		AppHarness.tapPreference(facebook, account);
		Activity signIn = AppHarness.openNext();
		assertTrue(signIn instanceof FacebookAuthenticationActivity);
		// The sign-in finishes on its own; finishedBackTo returns to the social screen, which then
		// enables the timeline row.
		assertTrue(signIn.isFinishing());
		AppHarness.finishedBackTo(signIn, facebook);
		assertTrue(ApplicationSessionStore.isFacebookConnected());
		assertTrue(timeline.isEnabled());

		AppHarness.tapPreference(facebook, timeline);
		Activity timelineScreen = AppHarness.openNext();
		assertTrue(timelineScreen instanceof FacebookTimelineActivity);
		((CheckBox) timelineScreen.findViewById(R.id.enable_timeline)).performClick();
		// Leaving with back after ticking the box stores the timeline setting.
		timelineScreen.onBackPressed();
		AppHarness.settle();
		assertTrue(ApplicationSessionStore.isFacebookTimelineEnabled());
		AppHarness.tapPreference(facebook, facebook.getPreferenceScreen().getPreference(2));
		PreferenceActivity pages = (PreferenceActivity) AppHarness.openNext();
		assertTrue(pages instanceof FacebookFanPageActivity);
		// Listing the pages needs the page permission: Facebook's sign-in asks for it first.
		AppHarness.finishedBackTo(AppHarness.openNext(), pages);
		assertEquals(pages.getString(R.string.facebook_wall_post_pages_list), pages.getPreferenceScreen().getPreference(0).getTitle());

		AppHarness.tapPreference(settings, BubblyPreference.PREFERENCE_TWITTER);
		Activity twitter = AppHarness.openNext();
		assertTrue(twitter instanceof SocialPreferenceActivity);
		// A single row, without the timeline and page rows of the other screen.
		assertEquals(1, ((PreferenceActivity) twitter).getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void helpFaqFeedbackAndPremium() {
		AppHarness.signIn(AppHarness.createUser("help"));
		Activity home = AppHarness.launch();

		AppHarness.tapMenuItem(home, R.id.helpfaq);
		Activity help = AppHarness.openNext();
		assertTrue(help instanceof GenericWebViewActivity);
		String url = shadowOf((WebView) help.findViewById(R.id.webview_layout)).getLastLoadedUrl();
		// The help page is the backend's web base plus /faq; fetching it shows the page exists
		// with its heading.
		assertEquals(AppHarness.backend().webBase() + "/faq", url);
		assertTrue(AppHarness.http("GET", url, null).contains("<h1>Help &amp; FAQ</h1>"));

		AppHarness.tapMenuItem(home, R.id.sendfeedback);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Feedback starts a chooser, and the mail intent it wraps is read from EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		// The backend sells a subscription, so the session requires one: the premium entry opens the paywall.
		BubblyPreference settings = openSettings(home);
		AppHarness.tapPreference(settings, BubblyPreference.PREFERENCE_PREMIUM);
		assertTrue(AppHarness.openNext() instanceof PremiumPurchaseActivity);
		AppHarness.tapPreference(settings, "help_faq");
		assertTrue(AppHarness.openNext() instanceof GenericWebViewActivity);
	}

	@Test
	public void withoutRegistrationOrSubscriptionTheirEntriesStepAside() {
		AppHarness.signIn(AppHarness.createUser("bare"));
		Activity home = AppHarness.launch();
		// Stored after launch but before settings opens, so the settings screen reads the flag off
		// and drops its premium category.
		new PreferencesHelper("bubblyPreference").storeBoolean(ApplicationSessionStore.PROFILE_SUB_REQUIRED, false);

		// Home's GCM registration has not come back (its service has not run): no id, no push settings.
		BubblyPreference settings = openSettings(home);
		Preference push = settings.findPreference("push_notification");
		assertFalse(push.isEnabled());
		// Without a registration id the push row is disabled and its summary asks for Play
		// services.
		assertEquals(settings.getString(R.string.common_google_play_services_short), push.getSummary());
		assertNull(settings.findPreference(BubblyPreference.PREFERENCE_PREMIUM_CATEGORY));
	}

	private static BubblyPreference openSettings(Activity home) {
		// Settings comes from Home's menu item, not the overflow title used elsewhere.
		AppHarness.tapMenuItem(home, R.id.settings);
		return (BubblyPreference) AppHarness.openNext();
	}
}
