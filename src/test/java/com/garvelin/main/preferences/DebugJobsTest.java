/*
 * Signs a fresh user in, launches Home and starts the debug preference screen through
 * DebugPreference.start, because this build hides the menu item. Each tool is driven by tapping
 * its preference key and checked by its effect: a file gone from the audio cache, a toast, a
 * started VIEW intent, or the stored server choice. The second test stores a wrong password first,
 * so renewal is refused and the user is sent back to Welcome.
 */
package com.garvelin.main.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.garvelin.AppHarness;
import com.garvelin.BuildConfig;
import com.garvelin.R;
import com.garvelin.main.login.WelcomeActivity;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Installation;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The debug screen belongs to debug builds: this build's Home menu hides it. Started as a
 * debug build's menu starts it, its tools work: caches, session renewal, sync, the server choice
 * and the deep-link test page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class DebugJobsTest {

	@Test
	public void debugToolsWork() throws Exception {
		AppHarness.signIn(AppHarness.createUser("dbg"));
		Activity home = AppHarness.launch();
		// Release flag off here, which is why the menu item is checked hidden and the screen is
		// opened directly.
		assertFalse(BuildConfig.DEBUG);
		assertFalse(AppHarness.optionsMenu(home).findItem(R.id.debug_settings).isVisible());

		DebugPreference.start(home);
		PreferenceActivity debug = (PreferenceActivity) AppHarness.openNext();
		// The harness overrides the network config, so the summary names that override.
		assertEquals("Overridden: " + AppHarness.NETWORK_CONFIG, debug.findPreference("network_config_name").getSummary());

		// A file planted in the audio cache before clearing; its absence afterwards shows
		// clear_caches reached that directory.
		File recording = new File(FileUtils.getAudioCacheDir(), "left.wav");
		// createNewFile returns false if the file already exists, so a leftover from an earlier
		// run fails here.
		assertTrue(recording.createNewFile());
		AppHarness.tapPreference(debug, "clear_caches");
		assertFalse(recording.exists());

		AppHarness.tapPreference(debug, "renew_session");
		assertEquals("Renewed!", ShadowToast.getTextOfLatestToast());

		AppHarness.tapPreference(debug, "sync_database");
		AppHarness.tapPreference(debug, "launch_deeplink_tests");
		Intent tests = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tests.getAction());
		assertTrue(tests.getDataString().endsWith("/deeplink-test"));

		// The server list: "Automatic" drops the override and the client picks its default.
		AppHarness.tapPreference(debug, "network_config_name");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHarness.settle();
		// The Automatic choice is stored as an empty string under this key rather than removed,
		// which the null default would otherwise reveal.
		String config = home.getApplicationContext().getSharedPreferences("SystemMessagePreference", 0).getString("network_config_name", null);
		assertEquals("", config);
		// Once the override is gone the summary switches from Overridden to the default server.
		assertTrue(debug.findPreference("network_config_name").getSummary().toString().startsWith("Default: "));
	}

	@Test
	public void failedRenewalSaysSoAndSignsOut() {
		AppHarness.signIn(AppHarness.createUser("dbgx"));
		Activity home = AppHarness.launch();
		// Replaces the stored password for this installation id with one the server will not
		// accept.
		ApplicationSessionStore.storePassword("wrong-pass", Installation.id());
		DebugPreference.start(home);
		PreferenceActivity debug = (PreferenceActivity) AppHarness.openNext();

		AppHarness.tapPreference(debug, "renew_session");
		// A refused renewal both toasts its status code and starts WelcomeActivity, which is how
		// the sign-out shows.
		assertEquals("Renewal failed with code: 512", ShadowToast.getTextOfLatestToast());
		assertEquals(WelcomeActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
