package com.garvelin.main.invite;

import static com.garvelin.AppHarness.settle;
import static com.garvelin.AppHarness.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.conversations.PhoneContacts;
import com.garvelin.main.social.FacebookAuthenticationActivity;
import com.garvelin.main.social.TwitterAuthenticationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * From the app's start: Home's "Find friends" with its recommended, contacts, Facebook and
 * Twitter lists, following from them, the invite text shared from Home, and the invite by text
 * message or email from InviteFriendsSettingsActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class FindFriendsJobsTest {

	/** Friends of friends are recommended and followed from the list; contacts on the app are found by email and number. */
	@Test
	public void findFriendsRecommendsFriendsOfFriendsAndFindsContactsOnTheApp() {
		String me = AppHarness.createUser("seeker");
		String friend = AppHarness.createUser("friend");
		String theirFriend = AppHarness.createUser("theirs", "IT");
		String colleague = AppHarness.createUser("colleague", "IT");
		AppHarness.http("POST", AppHarness.usersUrl(friend) + "/follow", "session_token=" + AppHarness.token(me));
		AppHarness.http("POST", AppHarness.usersUrl(theirFriend) + "/follow", "session_token=" + AppHarness.token(friend));
		PhoneContacts.install("Colleague", null, colleague + "@mail.example", "Nora", "555 0134", null);
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();

		AppHarness.tapOverflowItem(home, "Find friends");
		Activity findFriends = AppHarness.openNext();
		AppHarness.show(findFriends);
		assertTrue(findFriends instanceof FindFriendsActivity);
		View row = rowOf(withText(findFriends.getWindow().getDecorView(), theirFriend));
		row.findViewById(R.id.user_follow).performClick();
		settle();
		assertTrue(AppHarness.http("GET", AppHarness.usersUrl(theirFriend) + "?session_token=" + AppHarness.token(me), null)
				.contains("\"followed\":true"));

		tab(findFriends, 1);
		assertNotNull(withText(findFriends.getWindow().getDecorView(), colleague));
	}

	/** Facebook answers 582 until connected; connecting through Facebook's sign-in lists the friends there, and Twitter prompts the same way. */
	@Test
	public void facebookAndTwitterPromptToConnectAndFacebookFriendsShowOnceConnected() {
		String tag = Long.toString(System.nanoTime() % 100000000L, 36);
		String pal = "fbpal" + tag;
		AppHarness.http("PUT", AppHarness.backend().apiBase() + "/users", "user_name=" + pal + "&facebook_token=fb-" + tag);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("device" + tag, "com.facebook.auth.login"));
		AppHarness.signIn(AppHarness.createUser("social"));
		Activity home = AppHarness.launch();
		AppHarness.tapOverflowItem(home, "Find friends");
		Activity findFriends = AppHarness.openNext();

		tab(findFriends, 3);
		View twitter = withText(findFriends.getWindow().getDecorView(), "Connect your Twitter account to find friends who are already here.");
		((View) twitter.getParent()).findViewById(R.id.actionBtn).performClick();
		assertEquals(TwitterAuthenticationActivity.class.getName(),
				shadowOf(findFriends).getNextStartedActivity().getComponent().getClassName());

		tab(findFriends, 2);
		View connect = withText(findFriends.getWindow().getDecorView(), "Connect your Facebook account to find friends who are already here.");
		((View) connect.getParent()).findViewById(R.id.actionBtn).performClick();
		Intent signIn = shadowOf(findFriends).peekNextStartedActivityForResult().intent;
		Activity facebook = AppHarness.openNext();
		assertTrue(facebook instanceof FacebookAuthenticationActivity);
		// Back from the sign-in screen: Find friends gets its result and comes to the front again.
		new Instrumentation().callActivityOnPause(findFriends);
		shadowOf(findFriends).receiveResult(signIn, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		new Instrumentation().callActivityOnResume(findFriends);
		settle();
		AppHarness.show(findFriends);
		assertNotNull(withText(findFriends.getWindow().getDecorView(), pal));
	}

	/** Home's "Invite friends" shares the server's invite text; with no contacts the contacts list says so and its invite button shares it too. */
	@Test
	public void inviteSharesTheServersInviteText() {
		String me = AppHarness.createUser("host");
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();

		AppHarness.tapOverflowItem(home, "Invite friends");
		String text = "Follow me, @" + me + ", and hear my voice posts: " + AppHarness.backend().webBase() + "/" + me;
		assertEquals(text, sharedText(shadowOf(home).getNextStartedActivity()));

		AppHarness.tapOverflowItem(home, "Find friends");
		Activity findFriends = AppHarness.openNext();
		tab(findFriends, 1);
		assertNotNull(withText(findFriends.getWindow().getDecorView(), "None of your contacts are on Garvelin yet."));
		withText(findFriends.getWindow().getDecorView(), findFriends.getString(R.string.invite_friends)).performClick();
		settle();
		assertEquals(text, sharedText(shadowOf(findFriends).getNextStartedActivity()));
	}

	/** Invite by text message or by email from the device's contacts; without a messaging app it goes straight to email. */
	@Test
	public void inviteContactsByTextMessageOrEmail() {
		PhoneContacts.install("Nora", "555 0134", null, "Pia", null, "pia@mail.example");
		Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms://")).setType("vnd.android-dir/mms-sms");
		ResolveInfo messaging = new ResolveInfo();
		messaging.activityInfo = new ActivityInfo();
		messaging.activityInfo.packageName = "com.example.messaging";
		messaging.activityInfo.name = "Compose";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(sms, messaging);
		InviteFriendsSettingsActivity settings = Robolectric.setupActivity(InviteFriendsSettingsActivity.class);

		AppHarness.tapPreference(settings, "by_contacts_preference");
		Activity byMessage = AppHarness.openNext();
		Intent message = tapFirstContact(byMessage, "555 0134");
		assertEquals("vnd.android-dir/mms-sms", message.getType());
		assertEquals("555 0134", message.getStringExtra("address"));
		assertEquals(byMessage.getString(R.string.invite_message_sms), message.getStringExtra("sms_body"));

		AppHarness.tapPreference(settings, "by_email_preference");
		Intent mail = tapFirstContact(AppHarness.openNext(), "pia@mail.example");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:pia@mail.example?subject=Join%20me%20on%20Garvelin"));

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(sms, "com.example.messaging");
		InviteFriendsSettingsActivity noMessaging = Robolectric.setupActivity(InviteFriendsSettingsActivity.class);
		assertTrue(noMessaging.isFinishing());
		assertEquals(false, AppHarness.openNext().getIntent().getBooleanExtra("invite.by.preference", true));
	}

	/** Taps the contact row showing this address in the invite list; returns the composer it opens. */
	private static Intent tapFirstContact(Activity invite, String address) {
		AppHarness.show(invite);
		ListView list = (ListView) invite.findViewById(R.id.featuredItems);
		View row = rowOf(withText(list, address));
		list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
		return shadowOf(invite).getNextStartedActivity();
	}

	/** Taps the action bar tab at this position, as the user taps its icon. */
	private static void tab(Activity activity, int position) {
		ViewGroup tabs = (ViewGroup) ((ViewGroup) AppHarness.withClass(activity.getWindow().getDecorView(),
				"ScrollingTabContainerView")).getChildAt(0);
		tabs.getChildAt(position).performClick();
		settle();
		AppHarness.show(activity);
	}

	private static String sharedText(Intent chooser) {
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The list row that holds v. */
	private static View rowOf(View v) {
		View row = v;
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		return row;
	}
}
