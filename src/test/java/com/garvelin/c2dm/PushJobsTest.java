/*
 * A user is created and signed in, Home is launched, and the test waits until the push
 * registration id is stored and marked as sent. Actions by a second user are made over HTTP to the
 * local backend; the pushes it queues for that registration id are taken and handed to
 * GoogleCloudMessaging.deliverMessage one by one, as the device would get them. The checks then
 * read SessionStore, the notification manager's shadow and the screens opened by tapping
 * notifications. Each tap passes through StartActivity, so afterSplash waits out the splash before
 * the target screen is inspected.
 */
package com.garvelin.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.GCMIntentService;
import com.garvelin.GEMRegistration;
import com.garvelin.R;
import com.garvelin.activity.StartActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.activity.ActivityFragment;
import com.garvelin.main.home.conversations.MessageFragment;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.utils.SessionStore;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Home (and the alarm set at boot) registers with GCM, the registration reaches the backend,
 * and what others do comes back as pushes: notifications grouped by kind, badge, and a tap opens
 * the post, the activity list or the chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class PushJobsTest {

	@Test
	public void likeArrivesAsPushAndItsTapOpensThePost() throws Exception {
		String me = AppHarness.createUser("push");
		String fan = AppHarness.createUser("fan");
		String api = AppHarness.backend().apiBase();
		// PUT /posts is sent with a form body holding the owner's token, and the new post's id is
		// read from the JSON reply.
		String postId = JsonParser.parseString(AppHarness.http("PUT", api + "/posts",
				"session_token=" + AppHarness.token(me) + "&text=hello")).getAsJsonObject().get("id").getAsString();

		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		// GCM answers Home's registration with the REGISTRATION broadcast; its receiver starts GCMIntentService.
		assertTrue(AppHarness.runStartedServices().contains(GCMIntentService.class));
		// This blocks for up to about 10 s, until the app reports the registration as sent to the
		// backend.
		String regId = waitForRegistration();

		// The action view is fetched before the push arrives, so the badge checked later is the
		// one already on Home's action bar.
		View alarm = AppHarness.optionsMenu(home).findItem(R.id.alarm_button).getActionView();
		AppHarness.http("POST", api + "/posts/" + postId + "/like", "session_token=" + AppHarness.token(fan));
		// Exactly one push is expected: the like. If a stale push were left over, this count would
		// be off.
		List<Map<String, String>> pushes = AppHarness.backend().takePushes(regId);
		assertEquals(1, pushes.size());
		deliver(pushes.get(0));

		// The badge comes from the push's "badge" field, stored as a string.
		assertEquals("1", SessionStore.getBadge());
		// The Home badge broadcast shows the count on the action bar's notifications item.
		TextView badge = (TextView) ((ViewGroup) alarm).getChildAt(1);
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).endsWith("liked your post"));

		notification.contentIntent.send();
		// Tapping the notification opens the splash first; afterSplash asserts that and returns
		// the screen the splash opened.
		FragmentActivity opened = (FragmentActivity) afterSplash(AppHarness.openNext());
		AppHarness.settle();
		assertTrue(opened.getSupportFragmentManager().findFragmentById(BubblyFragment.PHONE_FRAGMENT_ID) instanceof PostFragment);
	}

	@Test
	public void pushesGroupByKindAndOpenTheirTarget() throws Exception {
		String me = AppHarness.createUser("grp");
		String fan = AppHarness.createUser("fan");
		String api = AppHarness.backend().apiBase();
		String fanToken = AppHarness.token(fan);
		String postId = JsonParser.parseString(AppHarness.http("PUT", api + "/posts",
				"session_token=" + AppHarness.token(me) + "&text=hello")).getAsJsonObject().get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		// The started services are run so the GCM registration can finish; their classes are not
		// checked in this test.
		AppHarness.runStartedServices();
		String regId = waitForRegistration();

		// Three actions by the fan follow: a follow, a like and a conversation with me, which
		// makes three pushes for the same registration id.
		AppHarness.http("POST", api + "/users/" + AppHarness.userId(me) + "/follow", "session_token=" + fanToken);
		AppHarness.http("POST", api + "/posts/" + postId + "/like", "session_token=" + fanToken);
		// The users parameter is a JSON array of user ids, URL-encoded by AppHarness.enc, because
		// it is sent inside a form body.
		String convId = JsonParser.parseString(AppHarness.http("PUT", api + "/conversations", "session_token=" + fanToken
				+ "&users=" + AppHarness.enc("[{\"id\":\"" + AppHarness.userId(me) + "\"}]"))).getAsJsonObject().get("id").getAsString();
		// Pushes are delivered in the order the backend queued them, so the activity group ends
		// with two entries.
		for (Map<String, String> push : AppHarness.backend().takePushes(regId)) {
			deliver(push);
		}
		// A link the app does not know is dropped: no notification.
		deliver(Map.of("payload", "?", "badge", "2", "url", "ftp://files.example/x"));

		// Follow and like share the activity notification; the conversation has its own.
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two notifications, not four: follow and like share one, the conversation has its own,
		// and the ftp link made none.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		// The grouped activity text begins with the count, here "2 " followed by
		// new_notifications.
		Notification activity = notification(nm, "2 " + home.getString(R.string.new_notifications));
		Notification chat = notification(nm, "added you to a conversation");

		// Two activities: the tap stops at the activity list (deeper=no).
		activity.contentIntent.send();
		FragmentActivity opened = (FragmentActivity) afterSplash(AppHarness.openNext());
		assertTrue(opened.getSupportFragmentManager().findFragmentById(BubblyFragment.PHONE_FRAGMENT_ID) instanceof ActivityFragment);
		// Opening the activity list leaves no notification showing; the chat Notification object
		// read earlier still holds a PendingIntent that can be sent.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		chat.contentIntent.send();
		opened = (FragmentActivity) afterSplash(AppHarness.openNext());
		MessageFragment message = (MessageFragment) opened.getSupportFragmentManager().findFragmentById(BubblyFragment.PHONE_FRAGMENT_ID);
		// The chat screen receives the id of the conversation created above as its CONVERSATION_ID
		// argument.
		assertEquals(convId, message.getArguments().getString(MessageFragment.CONVERSATION_ID));
	}

	@Test
	public void aPushWithoutABadgeStillShowsItsNotification() throws Exception {
		AppHarness.signIn(AppHarness.createUser("nobadge"));
		Activity home = AppHarness.launch();
		// The data has no "badge" key, which is the case under test.
		deliver(Map.of("payload", "Sam: hi", "url", "bubbly:///conversation?id=1"));
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void bootArmsTheRegistrationAlarm() throws Exception {
		AppHarness.signIn(AppHarness.createUser("boot"));
		// BOOT_COMPLETED is sent as the system would after a restart, with a user already signed
		// in.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHarness.settle();
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// 10 * 60 * 60 * 1000 = 36,000,000 ms, so the alarm is expected to repeat every ten hours.
		assertEquals(10 * 60 * 60 * 1000L, alarm.getIntervalMs());

		// The alarm goes off: GEMRegistration registers, and GCM's answer reaches GCMIntentService.
		alarm.operation.send();
		// The order matters: GEMRegistration runs first, and GCM's answer then starts
		// GCMIntentService.
		assertEquals(Arrays.asList(GEMRegistration.class, GCMIntentService.class), AppHarness.runStartedServices());
		assertTrue(SessionStore.getPushRegistrationId().startsWith("gcm-"));
	}

	private static Notification notification(NotificationManager nm, String text) {
		// The first notification whose text ends with the given suffix is returned; if none
		// matches, an AssertionError naming the text fails the test.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.extras.getString(Notification.EXTRA_TEXT).endsWith(text)) {
				return n;
			}
		}
		throw new AssertionError("No notification " + text);
	}

	/** The registration id once GCMIntentService has sent it to the backend (it waits for the session token). */
	public static String waitForRegistration() throws InterruptedException {
		// There are at most 100 rounds of a 100 ms sleep plus settle, about 10 s in all, and the
		// loop stops as soon as the status flag is set.
		for (int i = 0; i < 100 && !SessionStore.isGcmNotificationStatus(); i++) {
			Thread.sleep(100);
			AppHarness.settle();
		}
		// If the flag never became true, this fails here rather than letting a null or unsent
		// registration id reach takePushes.
		assertTrue(SessionStore.isGcmNotificationStatus());
		return SessionStore.getPushRegistrationId();
	}

	/** Google's push service hands the server's data to the device. */
	private static void deliver(Map<String, String> data) {
		// Every value is put as a string extra, since push data arrives as strings.
		Bundle extras = new Bundle();
		for (Map.Entry<String, String> e : data.entrySet()) {
			extras.putString(e.getKey(), e.getValue());
		}
		// AppHarness.settle is called after delivery so the checks that follow see what the
		// delivered message led to.
		GoogleCloudMessaging.deliverMessage(RuntimeEnvironment.getApplication(), extras);
		AppHarness.settle();
	}

	/** The splash's 3 s, then the screen it opens. */
	private static Activity afterSplash(Activity start) {
		assertTrue(start instanceof StartActivity);
		// Three seconds of the main looper let the splash's delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return AppHarness.openNext();
	}
}
