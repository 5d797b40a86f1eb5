/*
 * Robolectric tests that drive the sign-in screens through taps and typed text against the backend
 * that AppHarness runs, then check both the app's ApplicationSessionStore and what the server
 * returns for the stored token. Each test begins from freshStart, so static state left by one test
 * cannot leak into the next. The static helpers are chained in a fixed order: welcome() launches
 * and focuses, type() and next() fill and submit the forms, and assertShown() polls for the
 * resulting crouton. profile() asks the server which user a token belongs to, and
 * assertRenewedAs() expires every session and checks that a request still succeeds as the same
 * user.
 */
package com.garvelin.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.api.user.UserSettingsRequest;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.login.urlparser.DeepLinks;
import com.garvelin.main.preferences.ProfileSettingActivity;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.GenericParseCompletedListener;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.google.gson.JsonParser;

import java.util.Map;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the Welcome screen (quick login, email sign-up, log-in, password reset), and the
 * session a log-in leaves: the token the next requests carry, renewed after the server ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class LoginJobsTest {

	/**
	 * JUnit runs this before each test, so every test starts signed out whatever the previous one
	 * left behind.
	 */
	@Before
	public void freshStartSignedOut() {
		freshStart();
	}

	/** What a new process of the app starts with: no user, and none of the sign-in screens' static state. */
	public static void freshStart() {
		// Drops the stored user and session token; getCurrentUser() is then null until a log-in
		// succeeds.
		ApplicationSessionStore.clearAll();
		WelcomeFragment.welcomeFragment = null;
		// These static fields live as long as the test JVM, not the activity, so they are reset by
		// hand to the values a cold start has.
		WelcomeActivity.state = WelcomeActivity.State.CREATED;
		DeepLinks.deeplinkUri = null;
		// Croutons still queued from an earlier test could otherwise appear later and satisfy or
		// confuse assertShown.
		Crouton.cancelAllCroutons();
	}

	@Test
	public void quickLoginCreatesTheDevicesAccountAndLaterAsksForAUserName() {
		// nanoTime makes the device id new on each run, so quick login creates a fresh account
		// instead of finding one from an earlier run.
		String imei = "35" + System.nanoTime();
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId(imei);
		Activity welcome = welcome();

		welcome.findViewById(R.id.immg).performClick();
		AppHarness.settle();

		assertTrue(AppHarness.openNext() instanceof HomeActivity);
		// The expected name is "QL" plus the six characters at indexes 6 to 11 of the device id;
		// for "35123456789012" that gives "QL567890".
		String name = "QL" + imei.substring(6, 12);
		assertEquals(name, ApplicationSessionStore.getCurrentUser().getUserName());
		// Checks the server too, so the name is known to the backend and not only cached locally.
		assertEquals(name, profile(ApplicationSessionStore.getSessionToken()).get("user_name").getAsString());

		// The next start of the app asks once for a user name of one's own.
		Activity home = AppHarness.launch();
		assertTrue(home instanceof HomeActivity);
		// The latest dialog is taken to be the one this launch showed, so no other dialog may open
		// between launch and this line.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(AppHarness.withText(prompt.getWindow().getDecorView(), "Choose your own username."));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.settle();
		assertTrue(AppHarness.openNext() instanceof ProfileSettingActivity);

		// Logged out and back in on the same device: the same account, whose session still renews.
		AppHarness.tapOverflowItem(home, home.getString(R.string.logout));
		AppHarness.finishedBackTo(AppHarness.openNext(), home);
		AppHarness.destroyFinished();
		// Once the finished activities are destroyed, the next activity opened after log-out must
		// be Welcome.
		welcome = AppHarness.openNext();
		assertTrue(welcome instanceof WelcomeActivity);
		welcome.findViewById(R.id.immg).performClick();
		AppHarness.settle();
		Activity again = AppHarness.openNext();
		assertTrue(again instanceof HomeActivity && !again.isFinishing());
		assertEquals(name, ApplicationSessionStore.getCurrentUser().getUserName());
		// The re-used account must still be able to renew its session, not only sign in.
		assertRenewedAs(name);
	}

	@Test
	public void signUpWithEmailChecksNameAndEmailThenOpensHome() {
		String taken = AppHarness.createUser("taken");
		// A base-36 suffix keeps names unique on a shared backend; values below 100000000 take at
		// most six base-36 characters, since 36^6 is larger.
		String name = "new" + Long.toString(System.nanoTime() % 100000000L, 36);
		Activity welcome = welcome();
		welcome.findViewById(R.id.new_account).performClick();
		AppHarness.settle();

		type(welcome, R.id.email, name + "@mail.example");
		type(welcome, R.id.username, taken);
		type(welcome, R.id.password, AppHarness.PASSWORD);
		// The name is checked as it is typed.
		AppHarness.settle();
		// assertShown settles again as it polls, which gives the name check time to answer.
		assertShown(welcome, R.string.user_name_taken);

		type(welcome, R.id.username, name);
		welcome.findViewById(R.id.menu_next).performClick();
		AppHarness.settle();

		assertTrue(AppHarness.openNext() instanceof HomeActivity);
		assertEquals(name, ApplicationSessionStore.getCurrentUser().getUserName());
		assertEquals(name, profile(ApplicationSessionStore.getSessionToken()).get("user_name").getAsString());
	}

	@Test
	public void signUpRefusesMissingBadOrTakenValues() {
		String taken = AppHarness.createUser("taken");
		Activity welcome = welcome();
		welcome.findViewById(R.id.new_account).performClick();
		AppHarness.settle();

		// With every field empty, the email is the first thing refused.
		next(welcome);
		assertShown(welcome, R.string.email_missing);

		type(welcome, R.id.email, "no-at-sign");
		next(welcome);
		assertShown(welcome, R.string.incorrect_email);

		type(welcome, R.id.email, taken + "@mail.example");
		next(welcome);
		assertShown(welcome, R.string.email_taken);

		type(welcome, R.id.email, "free" + System.nanoTime() + "@mail.example");
		type(welcome, R.id.username, "fresh" + Long.toString(System.nanoTime() % 100000000L, 36));
		// The email and name are both free, so only the three-letter password can cause the
		// refusal.
		type(welcome, R.id.password, "abc");
		next(welcome);
		assertShown(welcome, R.string.password_short);
		// The application's shadow records any activity start, so a null here means no screen was
		// opened by any of the attempts.
		assertNull(shadowOf(welcome.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logInWithUserNameAndPasswordOpensHomeWithAWorkingSession() {
		String me = AppHarness.createUser("me");
		Activity welcome = welcome();
		// The log-in form's email field also accepts a user name, as the next test relies on.
		welcome.getWindow().getDecorView().findViewWithTag("msisdn").performClick();
		AppHarness.settle();

		type(welcome, R.id.email, me);
		type(welcome, R.id.password, AppHarness.PASSWORD);
		welcome.findViewById(R.id.menu_next).performClick();
		AppHarness.settle();

		assertTrue(AppHarness.openNext() instanceof HomeActivity);
		assertEquals(me, ApplicationSessionStore.getCurrentUser().getUserName());
		// No operator zero-rates the server, so the app keeps to its configured address.
		assertFalse(ApplicationSessionStore.isFreeDataAllowed());
		// Home's requests renewed the session the log-in opened; the server knows its token as this user's.
		assertEquals(me, profile(ApplicationSessionStore.getSessionToken()).get("user_name").getAsString());
	}

	@Test
	public void wrongPasswordOrMissingNameShowsCrouton() {
		String me = AppHarness.createUser("me");
		Activity welcome = welcome();
		welcome.getWindow().getDecorView().findViewWithTag("msisdn").performClick();
		AppHarness.settle();

		welcome.findViewById(R.id.menu_next).performClick();
		// No settle is needed first, because assertShown settles up to five times while it waits.
		assertShown(welcome, R.string.email_username_missing);

		type(welcome, R.id.email, me);
		type(welcome, R.id.password, "wrong-password");
		welcome.findViewById(R.id.menu_next).performClick();
		AppHarness.settle();
		assertShown(welcome, R.string.password_wrong);
		// A failed log-in must not leave a current user behind.
		assertNull(ApplicationSessionStore.getCurrentUser());
	}

	@Test
	public void forgottenPasswordIsRequestedForAKnownUser() {
		String me = AppHarness.createUser("me");
		Activity welcome = welcome();
		welcome.getWindow().getDecorView().findViewWithTag("msisdn").performClick();
		AppHarness.settle();
		welcome.findViewById(R.id.forgot_password).performClick();
		AppHarness.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.email);

		// An unknown name gets a toast and keeps the dialog open for another try.
		name.setText("nobody" + System.nanoTime() % 1000000);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.settle();
		assertEquals(welcome.getString(R.string.forgot_password_alert_message), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		name.setText(me);
		// A known name closes the dialog and confirms the reset with a crouton.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.settle();
		assertShown(welcome, R.string.password_reset_message);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void anExpiredSessionIsRenewedAndTheRequestResent() {
		String me = AppHarness.createUser("me");
		AppHarness.signIn(me);
		assertTrue(AppHarness.launch() instanceof HomeActivity);
		String first = ApplicationSessionStore.getSessionToken();
		assertEquals(me, profile(first).get("user_name").getAsString());

		assertRenewedAs(me);
		// Renewal must give a new token, not send the expired one again.
		assertNotEquals(first, ApplicationSessionStore.getSessionToken());
	}

	/** The server ends the session: the next request renews it as this user and is answered. */
	public static void assertRenewedAs(String userName) {
		// After this every token the server issued is void, so the request below has to go through
		// renewal first.
		AppHarness.backend().expireSessions();
		// A one-element array because the anonymous listener can only capture final locals; it
		// stays 0 if onSuccess never runs, which makes the 200 check fail.
		final int[] answer = {0};
		RequestBuilder.request(new UserSettingsRequest()).parsedBy(new LoginResponseParser())
				.notifying(new GenericParseCompletedListener() {
					@Override
					public void onSuccess(Context context, Map<String, Object> result) {
						answer[0] = getResponseCode();
					}
				}).go();
		AppHarness.settle();

		assertEquals(200, answer[0]);
		// The token stored after renewal must belong to the same user on the server.
		assertEquals(userName, profile(ApplicationSessionStore.getSessionToken()).get("user_name").getAsString());
	}

	/** Starts the app signed out and gives the Welcome window the focus, which lays out its sign-in buttons. */
	public static Activity welcome() {
		Activity welcome = AppHarness.launch();
		assertTrue(welcome instanceof WelcomeActivity);
		welcome.onWindowFocusChanged(true);
		return welcome;
	}

	public static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static void next(Activity activity) {
		activity.findViewById(R.id.menu_next).performClick();
		AppHarness.settle();
	}

	/** Waits (croutons queue behind one another) until the message is shown on the activity. */
	public static void assertShown(Activity activity, int message) {
		String text = activity.getString(message);
		// Croutons show one after another, so up to five settles are allowed before giving up; the
		// text is passed as the failure message.
		for (int i = 0; i < 5 && AppHarness.withText(activity.getWindow().getDecorView(), text) == null; i++) {
			AppHarness.settle();
		}
		assertNotNull(text, AppHarness.withText(activity.getWindow().getDecorView(), text));
	}

	/** The profile the server gives for a session token (as any client holding it would get it). */
	public static com.google.gson.JsonObject profile(String token) {
		String body = AppHarness.http("GET", AppHarness.backend().apiBase() + "/users/me/settings?session_token=" + token, null);
		// The settings body is a JSON object whose "profile" member holds user_name and the other
		// fields the tests read.
		return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("profile");
	}
}
