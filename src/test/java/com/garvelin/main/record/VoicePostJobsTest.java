package com.garvelin.main.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.audio.FilterMapping;
import com.garvelin.audio.SpectrumWorx;
import com.garvelin.interfaces.AsyncUploadService;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.social.TwitterAuthenticationActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * A voice post from Home's slide button through the recorder, the filter screen and the publish screen to the
 * backend, where it reaches the poster's profile and the followers' feeds; and the rules those screens keep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class VoicePostJobsTest {

	@Test
	public void onAnArmDeviceRecordFilterAndPublishAVoicePost() throws Exception {
		String me = AppHarness.createUser("poster");
		String fan = AppHarness.createUser("fan");
		AppHarness.http("POST", AppHarness.usersUrl(me) + "/follow",
				"session_token=" + AppHarness.token(fan));
		AppHarness.microphone();
		AppHarness.mediaStore();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.2082);
		here.setLongitude(16.3738);
		here.setTime(System.currentTimeMillis());
		shadowOf(gps).simulateLocation(here);
		AppHarness.signIn(me);
		String arch = deviceArchitecture("aarch64");
		JsonObject post;
		try {
			recordFilterAndPublish();
			post = waitForPost(me);
		} finally {
			deviceArchitecture(arch);
		}
		assertEquals("Morning song #sunrise", post.get("text").getAsString());
		assertEquals(3, post.get("duration").getAsInt());
		assertEquals(48.2082, post.get("loc_latitude").getAsDouble(), 1e-6);
		assertTrue(AppHarness.http("POST", AppHarness.backend().apiBase() + "/login", "user_name=" + me + "&password="
				+ AppHarness.PASSWORD).contains("\"facebook_enabled\":true"));
		assertTrue(post.get("image_url").getAsString().endsWith(".jpg"));
		assertEquals(8, post.get("filter_type").getAsInt()); // Helium
		assertEquals(3, post.get("loop_type").getAsInt()); // Coffee shop
		String feed = AppHarness.http("GET", AppHarness.backend().apiBase() + "/feed?session_token=" + AppHarness.token(fan), null);
		assertTrue(feed, feed.contains("\"id\":\"" + post.get("id").getAsString() + "\""));
		// The audio served back is the take, as M4A (under 40 s).
		File m4a = File.createTempFile("post", ".m4a");
		try (InputStream in = new URL(post.get("audio_url").getAsString()).openStream()) {
			Files.write(m4a.toPath(), in.readAllBytes());
		}
		MovieHeaderBox header = new IsoFile(m4a).getMovieBox().getMovieHeaderBox();
		assertEquals(3.0, (double) header.getDuration() / header.getTimescale(), 0.05);
	}

	/** An x86 device has no filter library: the filter screen offers neither filters nor music, and the post goes unfiltered. */
	@Test
	public void onAnX86DeviceNoFiltersAreOfferedAndThePostIsUnfiltered() throws Exception {
		String me = AppHarness.createUser("plain");
		AppHarness.microphone();
		AppHarness.signIn(me);
		String arch = deviceArchitecture("x86_64");
		try {
			Activity filter = record(AppHarness.launch(), 2);
			assertFalse(filter.findViewById(R.id.radioFilters).isShown());
			assertFalse(filter.findViewById(R.id.radioBackground).isShown());
			AppHarness.tapMenuItem(filter, R.id.menu_tick);
			AppHarness.tapMenuItem(AppHarness.openNext(), R.id.menu_tick);
			JsonObject post = waitForPost(me);
			assertEquals(0, post.get("filter_type").getAsInt());
			assertEquals(0, post.get("loop_type").getAsInt());
		} finally {
			deviceArchitecture(arch);
		}
	}

	/** From Home: a 3 s take with the Helium filter and Coffee shop music, a caption, a camera photo and Facebook sharing. */
	private static void recordFilterAndPublish() throws Exception {
		Activity filter = record(AppHarness.launch(), 3);
		// The voice filters and background music are offered where the filter library runs (ARMv7, 64-bit ARM).
		assertTrue(filter.findViewById(R.id.radioFilters).isShown());
		AtomicLong played = new AtomicLong();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		pick(filter, "Helium");
		filter.findViewById(R.id.radioBackground).performClick();
		pick(filter, "Coffee shop");
		waitFor(() -> played.get() >= 3 * 88200); // the preview plays the whole take

		AppHarness.tapMenuItem(filter, R.id.menu_tick);
		Activity publish = AppHarness.openNext();
		publish.findViewById(R.id.post_text_layout).performClick();
		Activity caption = AppHarness.openNext();
		((EditText) caption.findViewById(R.id.text_blog_text)).setText("Morning song #sunrise");
		AppHarness.tapMenuItem(caption, R.id.menu_tick);
		AppHarness.returnResult(publish, caption);
		publish.findViewById(R.id.btn_add_photo).performClick();
		tapDialogRow(0); // take from camera
		AppHarness.takePhoto(publish, 800, 600);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // crop
		AppHarness.settle();
		// Sharing to Facebook first signs in to Facebook (the SDK stand-in) and links the account.
		CompoundButton facebook = publish.findViewById(R.id.btn_share_facebook);
		facebook.performClick();
		AppHarness.returnResult(publish, AppHarness.openNext());
		assertTrue(facebook.isChecked());
		AppHarness.tapMenuItem(publish, R.id.menu_tick);
	}

	@Test
	public void effectsJoinTheTakeAndBackOnTheFilterScreenRecordsAgain() throws Exception {
		AppHarness.microphone();
		AppHarness.signIn(AppHarness.createUser("effects"));
		Activity home = AppHarness.launch();
		home.findViewById(R.id.bubbly_corner_menu).performClick();
		Activity recorder = AppHarness.openNext();
		startRecording(recorder);
		AppHarness.speak(1);
		recorder.findViewById(R.id.btn_clapping).performClick();
		Thread.sleep(300); // the clapping plays into the take
		AppHarness.speak(1);
		recorder.findViewById(R.id.btn_record).performClick();
		Activity filter = AppHarness.openNext();
		// 1 s voice + the 0.45 s clapping + 1 s voice.
		assertEquals(2.45f, filter.getIntent().getFloatExtra("recorded_duration", 0), 0.01f);
		assertEquals(Integer.valueOf(1), ((HashMap<?, ?>) filter.getIntent().getSerializableExtra("EFFECT_TRACK"))
				.get(FilterMapping.EFFECT_CLAPPING_COUNT));

		String take = filter.getIntent().getStringExtra("recorded_file");
		filter.onBackPressed();
		assertFalse(new File(take).exists());
		Activity again = AppHarness.openNext();
		assertEquals(RecordVoiceActivity.class, again.getClass());
		startRecording(again);
		AppHarness.speak(2);
		again.findViewById(R.id.btn_record).performClick();
		assertEquals("2s", ((TextView) AppHarness.openNext().findViewById(R.id.filter_text_duration)).getText().toString());
	}

	@Test
	public void aTakeUnderTwoSecondsWithoutCaptionIsNotPublishedAndUnlinkedTwitterAsksToSignIn() throws Exception {
		String me = AppHarness.createUser("short");
		AppHarness.microphone();
		AppHarness.signIn(me);
		Activity filter = record(AppHarness.launch(), 0.8);
		String take = filter.getIntent().getStringExtra("recorded_file");
		AppHarness.tapMenuItem(filter, R.id.menu_tick);
		Activity publish = AppHarness.openNext();

		CompoundButton twitter = publish.findViewById(R.id.btn_share_twitter);
		twitter.performClick();
		assertFalse(twitter.isChecked());
		assertEquals(TwitterAuthenticationActivity.class.getName(),
				shadowOf(publish).getNextStartedActivityForResult().intent.getComponent().getClassName());

		AppHarness.tapMenuItem(publish, R.id.menu_tick);
		assertTrue(publish.isFinishing());
		assertFalse(new File(take).exists());
		assertTrue(BubblyApplication.getInstance().getNetClient().getBackgroundQueue().getQueueItems().isEmpty());
		assertEquals(0, posts(me).getAsJsonArray("items").size());
	}

	@Test
	public void aFailedUploadStaysQueuedAndRetriesFromTheRetryControl() throws Exception {
		String me = AppHarness.createUser("retry");
		AsyncUploadService queue = publishWhileUnreachable(me);
		assertEquals(0, posts(me).getAsJsonArray("items").size());

		// The waiting upload shows on the own profile with its retry control.
		Activity home = AppHarness.openNext();
		((SherlockFragmentActivity) home).getSupportActionBar().getTabAt(2).select();
		AppHarness.settle();
		AppHarness.show(home);
		home.findViewById(R.id.player_retry_icon).performClick();
		assertEquals(2, waitForPost(me).get("duration").getAsInt());
		waitFor(() -> queue.getQueueItems().isEmpty());
	}

	@Test
	public void aFailedUploadIsSentByItselfAfterTheNextLogIn() throws Exception {
		String me = AppHarness.createUser("relog");
		AsyncUploadService queue = publishWhileUnreachable(me);

		// Log out from Home's menu and sign in again: the waiting upload goes out without a tap on retry, once.
		Activity home = AppHarness.openNext();
		AppHarness.tapOverflowItem(home, home.getString(R.string.logout));
		AppHarness.finishedBackTo(AppHarness.openNext(), home);
		AppHarness.signIn(me);
		AppHarness.launch();
		assertEquals(2, waitForPost(me).get("duration").getAsInt());
		waitFor(() -> queue.getQueueItems().isEmpty());
		assertEquals(1, posts(me).getAsJsonArray("items").size());
	}

	/** Signs the user in, records a 2 s take and publishes it while the backend is out of reach: the upload waits in the queue, idle. */
	private static AsyncUploadService publishWhileUnreachable(String me) throws Exception {
		AppHarness.microphone();
		AppHarness.signIn(me);
		Activity filter = record(AppHarness.launch(), 2);
		AppHarness.tapMenuItem(filter, R.id.menu_tick);
		Activity publish = AppHarness.openNext();
		AsyncUploadService queue = BubblyApplication.getInstance().getNetClient().getBackgroundQueue();
		try {
			AppHarness.backend().unreachable(true);
			AppHarness.tapMenuItem(publish, R.id.menu_tick);
			waitFor(() -> queue.getQueueItems().size() == 1
					&& queue.getQueueItems().get(0).getCurrentState() == BackgroundUpload.State.IDLE);
		} finally {
			AppHarness.backend().unreachable(false);
		}
		return queue;
	}

	/** Taps Home's slide button, waits out (or skips) the countdown, speaks for the given seconds and taps stop: the filter screen. */
	static Activity record(Activity home, double seconds) {
		home.findViewById(R.id.bubbly_corner_menu).performClick();
		Activity recorder = AppHarness.openNext();
		startRecording(recorder);
		AppHarness.speak(seconds);
		recorder.findViewById(R.id.btn_record).performClick();
		return AppHarness.openNext();
	}

	/** Once the countdown has run out the recorder shows "Done"; while it still runs, a tap on the button skips it. */
	static void startRecording(Activity recorder) {
		if (((TextView) recorder.findViewById(R.id.record_state)).getText().length() == 0) {
			recorder.findViewById(R.id.btn_record).performClick();
			AppHarness.settle();
		}
		assertEquals(recorder.getString(R.string.done), ((TextView) recorder.findViewById(R.id.record_state)).getText().toString());
	}

	/** Taps the filter or music page with this name on the filter screen. */
	static void pick(Activity filter, String name) {
		AppHarness.show(filter);
		((View) AppHarness.withText(filter.getWindow().getDecorView(), name).getParent()).performClick();
		AppHarness.settle();
	}

	static void tapDialogRow(int row) {
		android.widget.ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		AppHarness.settle();
	}

	/**
	 * The device reports this architecture (os.arch), as a new process of the app reads it: SpectrumWorx, which keeps
	 * what it found for the life of the process, checks it again. Returns the architecture reported before.
	 */
	static String deviceArchitecture(String arch) throws Exception {
		String before = System.setProperty("os.arch", arch);
		for (String found : new String[] {"failed", "loaded", "filters"}) {
			Field field = SpectrumWorx.class.getDeclaredField(found);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
		return before;
	}

	/** The user's posts as their profile asks for them (another client). */
	static JsonObject posts(String user) {
		return JsonParser.parseString(AppHarness.http("GET", AppHarness.backend().apiBase() + "/posts?session_token="
				+ AppHarness.token(user) + "&user_id=" + AppHarness.userId(user), null)).getAsJsonObject();
	}

	static JsonObject waitForPost(String user) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			JsonObject page = posts(user);
			if (page.getAsJsonArray("items").size() > 0) {
				return page.getAsJsonArray("items").get(0).getAsJsonObject();
			}
			AppHarness.settle();
		}
		throw new AssertionError("No post arrived");
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
