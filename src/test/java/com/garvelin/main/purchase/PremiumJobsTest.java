/*
 * Robolectric tests that drive the premium paywall through the running app against the harness
 * backend. Each test signs in a fresh user, reaches the paywall from Settings or from a locked
 * feed post, taps a payment option, and checks the screens, log lines, sent SMS and started
 * intents that follow. The SIM operator set by sim, together with the operator registered on the
 * backend, decides which payment options the paywall shows. One test marks a store product as
 * owned through a static call and consumes it again in a finally block, so the ownership is
 * removed even when an assertion fails.
 */
package com.garvelin.main.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.api.purchase.SendSMSActivity;
import com.garvelin.components.market.IabHelper;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.operator.MobileNumberEntry;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.SessionStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The premium subscription. Each way to pay (Play, operator, SMS, IVR call) ends unpaid with the code's own
 * text; the status shows the stored expiry; unsubscribing finds no subscription.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class PremiumJobsTest {

	/**
	 * With no operator registered for the SIM, this follows the path from the Settings preference
	 * to Play's price.
	 */
	@Test
	public void settingsPremiumEntryOffersPlayWhichSellsNothing() {
		AppHarness.signIn(AppHarness.createUser("premium"));
		Activity home = AppHarness.launch();
		AppHarness.tapOverflowItem(home, "Settings");
		// openNext returns the activity the previous tap started, so each cast also checks which
		// screen opened; a wrong screen fails with ClassCastException.
		PreferenceActivity settings = (PreferenceActivity) AppHarness.openNext();
		AppHarness.tapPreference(settings, "premium_subscription");
		FragmentActivity paywall = (FragmentActivity) AppHarness.openNext();

		// No SIM operator the server knows: Google Play is the only way to pay.
		assertTrue(paywall.findViewById(R.id.billing_type_google_play).isShown());
		// isShown is true only when the view and all its ancestors are visible, so this proves the
		// operator option is hidden and not just present in the layout.
		assertFalse(paywall.findViewById(R.id.billing_type_telco).isShown());
		paywall.findViewById(R.id.billing_type_google_play).performClick();
		// The status and price are read only after settling, because the Play option's click alone
		// does not leave them filled in.
		AppHarness.settle();
		assertEquals("Your subscription has expired.", text(paywall, R.id.statusTextView));
		// The store lists the subscription: its Buy button shows the store's price.
		assertTrue(paywall.findViewById(R.id.payButton).isShown());
		assertEquals("$0.99", text(paywall, R.id.payButton));
	}

	/**
	 * A non-subscriber taps a premium author's post in the feed; the paywall must open instead of
	 * the post, and the Play flow must leave everything unpaid.
	 */
	@Test
	public void aLockedPostInTheFeedOpensThePaywall() {
		String me = AppHarness.createUser("reader");
		String star = AppHarness.createUser("star");
		// The author is made premium before the post below is created, so that post is the locked
		// one.
		AppHarness.backend().premium(star);
		AppHarness.http("POST", AppHarness.usersUrl(star) + "/follow",
				"session_token=" + AppHarness.token(me));
		AppHarness.http("PUT", AppHarness.backend().apiBase() + "/posts", "session_token=" + AppHarness.token(star)
				+ "&text=members+only");
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		ListView feed = ((PullToRefreshListViewWithPop) AppHarness.withClass(home.getWindow().getDecorView(),
				"PullToRefreshListViewWithPop")).getRefreshableView();
		// getView builds the row for adapter position 1, so performItemClick gets the view,
		// position and id that a real tap on that row would pass.
		feed.performItemClick(feed.getAdapter().getView(1, null, feed), 1, feed.getAdapter().getItemId(1));
		Activity paywall = AppHarness.openNext();
		assertTrue(paywall instanceof PremiumPurchaseActivity);

		// Play: Buy runs the store's purchase flow, which takes no payment; the paywall stays, and so does the lock.
		paywall.findViewById(R.id.billing_type_google_play).performClick();
		AppHarness.settle();
		paywall.findViewById(R.id.payButton).performClick();
		AppHarness.settle();
		// The only sign of the store flow's result is this log line; the checks after it show that
		// neither the paywall nor the lock changed.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Error purchasing: IabResult: User canceled.")));
		assertFalse(paywall.isFinishing());
		assertEquals("$0.99", text(paywall, R.id.payButton));
		assertEquals("Your subscription has expired.", text(paywall, R.id.statusTextView));
		// The backend is asked directly with the reader's token, so the false subscribed flag
		// comes from the server and not from the app's stored session.
		assertTrue(AppHarness.http("GET", AppHarness.backend().apiBase() + "/feed?session_token=" + AppHarness.token(me), null)
				.contains("\"subscribed\":false"));
	}

	/**
	 * An owned Play purchase that the server rejects must leave the retry label in place, while
	 * the status is taken from the locally stored expiry.
	 */
	@Test
	public void aPlayPurchaseTheServerCannotVerifyStaysUnpaidAndTheStatusShowsTheStoredExpiry() {
		AppHarness.signIn(AppHarness.createUser("owner"));
		// Static ownership of the six-month product makes the paywall find an existing purchase
		// and show the retry label instead of a price.
		IabHelper.setOwnedForTest("android6months01");
		try {
			FragmentActivity paywall = openPaywall(AppHarness.launch());
			// The stored session holds a subscription 5 days from its end (the server's settings gave none).
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// Formatting in UTC ties the stored wall-clock text to one zone, whatever the JVM's
			// default zone is.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Five days are 5 * 86400000 = 432000000 ms; one minute less puts the stored instant
			// 431940000 ms ahead, and with that value the status reads 5 days.
			RuntimeEnvironment.getApplication().getSharedPreferences("bubblyPreference", Context.MODE_PRIVATE).edit()
					.putString(ApplicationSessionStore.PROFILE_SUB_EXPIRE_DAYS,
							format.format(new Date(System.currentTimeMillis() + 5 * 86400000L - 60000))).commit();
			paywall.findViewById(R.id.billing_type_google_play).performClick();
			AppHarness.settle();
			assertEquals("Your subscription expires in 5 days.", text(paywall, R.id.statusTextView));
			Button pay = (Button) paywall.findViewById(R.id.payButton);
			assertEquals("Could not check your subscription. Tap to retry.", pay.getText().toString());
			// The second tap sends the owned purchase again; the assertions after it require that
			// the screen stays exactly as it was.
			pay.performClick();
			AppHarness.settle();
			// The server refuses the unsigned purchase: nothing is granted, the retry stays.
			assertEquals("Could not check your subscription. Tap to retry.", pay.getText().toString());
			assertFalse(paywall.isFinishing());
		} finally {
			// The owned product is consumed through a new helper, so the static ownership set
			// above does not carry over after this test.
			final IabHelper store = new IabHelper(RuntimeEnvironment.getApplication(), null);
			store.queryInventoryAsync(false, null, (result, inventory) ->
					store.consumeAsync(inventory.getPurchase("android6months01"), (purchase, consumed) -> { }));
			// Settling lets both asynchronous callbacks run before the test returns.
			AppHarness.settle();
		}
	}

	/**
	 * The SIM and the backend are given the same operator code; the short code and keyword
	 * registered here are what the SMS screen must send.
	 */
	@Test
	public void operatorPacksSubscribeBySmsToTheShortCode() throws Exception {
		sim("51010");
		AppHarness.backend().operator("51010", 11, "9090", "REG PREMIUM", "MO");
		AppHarness.signIn(AppHarness.createUser("texter"));
		FragmentActivity paywall = openPaywall(AppHarness.launch());

		// "MO": the operator's packs at once; choosing one and confirming opens the SMS screen.
		ListView packs = (ListView) paywall.findViewById(R.id.lv);
		assertEquals("Premium", packs.getAdapter().getItem(0));
		// Picks the first pack. The dialog it opens is confirmed with its positive button, which
		// replaces the paywall with the SMS screen.
		packs.performItemClick(packs.getAdapter().getView(0, null, packs), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle();
		Activity sms = AppHarness.openNext();
		assertTrue(sms instanceof SendSMSActivity);
		assertTrue(paywall.isFinishing());
		sms.findViewById(R.id.button1).performClick();
		// The shadow SmsManager records the last text it was asked to send, so the destination and
		// body are checked without a radio.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("9090", sent.getDestinationAddress());
		assertEquals("REG PREMIUM", sent.getText());
		// Firing the sent PendingIntent with RESULT_OK reports a successful send; after settling,
		// the app shows the success toast.
		sent.getSentIntent().send(sms, Activity.RESULT_OK, null);
		AppHarness.settle();
		assertEquals("Message Sent Successfully !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void operatorBillingVerifiesThePhoneNumberFirst() throws Exception {
		sim("51011");
		// An empty mode, unlike "MO", makes the paywall show the telco option and its number entry
		// instead of listing packs at once.
		AppHarness.backend().operator("51011", 5, "9191", "REG", "");
		AppHarness.signIn(AppHarness.createUser("verify"));
		FragmentActivity paywall = openPaywall(AppHarness.launch());
		paywall.findViewById(R.id.billing_type_telco).performClick();
		AppHarness.settle();
		assertEquals("Premium subscription", text(paywall, R.id.paywall_subscription));

		MobileNumberEntry entry = (MobileNumberEntry) paywall.findViewById(R.id.mobile_number_paywall);
		((EditText) AppHarness.withClass(entry, "EditText")).setText("2025550188");
		AppHarness.withClass(entry, "Button").performClick();
		AppHarness.settle();
		EditText code = (EditText) paywall.findViewById(R.id.code_input);

		// A wrong code is refused by the server; the code the SMS brought opens the operator's billing page.
		String sentCode = AppHarness.backend().smsCode("12025550188");
		// The wrong code is chosen so that it surely differs from the sent one: 0000, or 1111 when
		// the sent code is itself 0000.
		code.setText(sentCode.equals("0000") ? "1111" : "0000");
		AppHarness.tapMenuItem(paywall, R.id.menu_next);
		assertNotNull(AppHarness.withText(paywall.getWindow().getDecorView(), "The verification code is not valid."));
		code.setText(sentCode);
		AppHarness.tapMenuItem(paywall, R.id.menu_next);
		Activity web = AppHarness.openNext();
		assertTrue(web instanceof BillingWebView);
		// Only the URL's ending is compared, so the backend's base address does not affect the
		// check.
		assertTrue(shadowOf((WebView) web.findViewById(R.id.webview_layout)).getLastLoadedUrl()
				.endsWith("/billing/operator?msisdn=12025550188&operator_code=51011"));
	}

	@Test
	public void smsAndCallOptionsHandTheShortCodesToTheMessagingAppAndTheDialer() {
		sim("51012");
		// This operator is known to the server, so Play is hidden. The fourth and fifth arguments
		// give the SMS keyword and the number to call.
		AppHarness.backend().operator("51012", 10, "9292", "JOIN", "5050");
		AppHarness.signIn(AppHarness.createUser("caller"));
		FragmentActivity paywall = openPaywall(AppHarness.launch());
		assertFalse(paywall.findViewById(R.id.billing_type_google_play).isShown());

		paywall.findViewById(R.id.billing_type_sms).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so the later call
		// returns the dial intent and not the SMS one again.
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("sms:9292", sms.getDataString());
		assertEquals("JOIN", sms.getStringExtra("sms_body"));
		paywall.findViewById(R.id.billing_type_call).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// ACTION_DIAL only fills in the dialer; it places no call and needs no call permission.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:5050", call.getDataString());
	}

	@Test
	public void unsubscribeFindsNoSubscription() {
		AppHarness.signIn(AppHarness.createUser("leaver"));
		Activity home = AppHarness.launch();
		// The feed's status says "not subscribed", so Home's menu hides the entry; chosen anyway, the server agrees.
		assertEquals("0", SessionStore.getSubscribeStatus());
		assertFalse(AppHarness.optionsMenu(home).findItem(R.id.unsubscribe).isVisible());
		// tapMenuItem triggers the item even though it is hidden; the dialog title checked next is
		// the app's response to the server's answer.
		AppHarness.tapMenuItem(home, R.id.unsubscribe);
		assertEquals("No Subscription yet !", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	/** The phone's SIM is of this operator (MCC+MNC), as when the app's client started (its User-Agent names it). */
	private static void sim(String operator) {
		// The operator goes to the shadowed TelephonyManager, where the app reads the SIM
		// operator.
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimOperator(operator);
		// Without this reset the client keeps the user agent it built at start-up, and the backend
		// would not see the new operator on later requests.
		BubblyApplication.getInstance().getNetClient().getCommunicationManager().resetUserAgent();
	}

	/** From Home through Settings' premium entry to the payment options. */
	private static FragmentActivity openPaywall(Activity home) {
		AppHarness.tapOverflowItem(home, "Settings");
		AppHarness.tapPreference((PreferenceActivity) AppHarness.openNext(), "premium_subscription");
		return (FragmentActivity) AppHarness.openNext();
	}

	/**
	 * Button extends TextView, so this also reads the pay button's label. A view of another type
	 * fails with ClassCastException, and an id missing from the layout fails with
	 * NullPointerException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
