/*
 * A user signs in and Home is launched; the logout entry in the overflow menu opens the settings
 * screen, and finishing it leaves the next screen as Welcome, with no user and no token in the
 * session store. A final launch checks that the start screen stays Welcome.
 */
package com.garvelin.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.login.LoginJobsTest;
import com.garvelin.main.login.WelcomeActivity;
import com.garvelin.main.preferences.BubblyPreference;
import com.garvelin.net.ApplicationSessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * "Log out" in Home's menu goes through the settings screen's logout action, clears the session
 * and returns to Welcome, where the next start of the app stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class LogoutJobsTest {

	@Test
	public void logOutFromHomesMenuClearsTheSessionAndShowsWelcome() {
		LoginJobsTest.freshStart();
		String me = AppHarness.createUser("me");
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		assertTrue(home instanceof HomeActivity);
		// The stored token is checked against the backend's profile, so the session is a real one
		// before logout.
		assertEquals(me, LoginJobsTest.profile(ApplicationSessionStore.getSessionToken()).get("user_name").getAsString());

		// The overflow item is found by its visible label, the logout string.
		AppHarness.tapOverflowItem(home, home.getString(R.string.logout));
		Activity settings = AppHarness.openNext();
		assertTrue(settings instanceof BubblyPreference);
		// The settings screen is finished, and the app returns to Home, which then finishes too.
		AppHarness.finishedBackTo(settings, home);

		assertTrue(home.isFinishing());
		assertTrue(AppHarness.openNext() instanceof WelcomeActivity);
		assertNull(ApplicationSessionStore.getCurrentUser());
		assertNull(ApplicationSessionStore.getSessionToken());
		// A new launch after logout must open Welcome, showing that no session survived.
		assertTrue(AppHarness.launch() instanceof WelcomeActivity);
	}
}
