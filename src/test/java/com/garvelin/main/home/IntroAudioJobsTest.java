/*
 * The own profile tab is opened in Home, and the intro switch is driven by raw touch events: a tap
 * near its right end starts recording and a tap in its middle stops it. The backend is then polled
 * through /login until the profile has an intro_audio_url. The file at that URL is downloaded, and
 * its length must be the 4 s spoken. Finally, a fake media duration is set for playback, and a
 * second tap in the middle must leave Player playing that URL.
 */
package com.garvelin.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.audio.Player;
import com.garvelin.utils.ContextUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The intro audio: recorded on the own profile's intro switch, uploaded, and played back from the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class IntroAudioJobsTest {

	@Test
	public void anIntroRecordedOnTheProfileIsUploadedAndPlaysBack() throws Exception {
		String me = AppHarness.createUser("intro");
		// The microphone is set up before sign-in and launch, so recording has input when it
		// starts.
		AppHarness.microphone();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		((SherlockFragmentActivity) home).getSupportActionBar().getTabAt(2).select();
		AppHarness.settle();
		AppHarness.show(home);
		View intro = home.findViewById(R.id.pintro_media_player_switch);

		tapRecordButton(home, intro); // starts recording
		AppHarness.speak(4);
		tap(home, intro, intro.getWidth() / 2f); // the play button in the middle stops it, and the intro goes up
		String url = null;
		// There are at most 40 rounds. Each signs in again over HTTP to read a fresh profile; url
		// stays null until the backend reports intro_audio_url.
		for (int i = 0; i < 40 && url == null; i++) {
			AppHarness.settle();
			JsonObject profile = JsonParser.parseString(AppHarness.http("POST", AppHarness.backend().apiBase() + "/login",
					"user_name=" + me + "&password=" + AppHarness.PASSWORD)).getAsJsonObject().getAsJsonObject("profile");
			url = profile.has("intro_audio_url") ? profile.get("intro_audio_url").getAsString() : null;
		}
		File m4a = File.createTempFile("intro", ".m4a");
		try (InputStream in = new URL(url).openStream()) {
			Files.write(m4a.toPath(), in.readAllBytes());
		}
		MovieHeaderBox header = new IsoFile(m4a).getMovieBox().getMovieHeaderBox();
		// The M4A duration is duration / timescale, which must be 4 s within 0.05 s, matching the
		// four seconds passed to speak.
		assertEquals(4.0, (double) header.getDuration() / header.getTimescale(), 0.05);

		// Robolectric's ShadowMediaPlayer needs media info for a data source; this gives every
		// source 4000 ms of length and 0 preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		AppHarness.show(home);
		tap(home, intro, intro.getWidth() / 2f); // the play button in the middle
		assertTrue(Player.getInstance().isPlaying(url));
	}

	/** The record button at the switch's right end. */
	private static void tapRecordButton(Activity home, View intro) {
		// x is the width minus 4 dp converted by ContextUtils, minus 8 more; for example a 400 px
		// width at density 1 gives 400 - 4 - 8 = 388.
		tap(home, intro, intro.getWidth() - ContextUtils.convertDpToPixel(home, 4) - 8);
	}

	private static void tap(Activity home, View view, float x) {
		// Both events use the same down time, and the up event comes 80 ms later, so the pair
		// reads as a short tap at the view's vertical centre.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
		AppHarness.settle();
	}
}
