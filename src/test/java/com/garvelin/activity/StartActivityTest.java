/*
 * Each test starts StartActivity, either from the launch intent the package manager reports or
 * from a VIEW intent carrying a link, then moves the main looper on by the splash's three seconds
 * and checks which screen was started next. The outcome depends on the shared session state, so
 * every test resets it first (clearAll or LoginJobsTest.freshStart). The launcher path goes
 * through launchAndWaitForSplash, which reads Robolectric's queue of started intents. The crash
 * and link tests run against the local backend application, so they can create users and sign in.
 */
package com.garvelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.login.LoginJobsTest;
import com.garvelin.main.login.WelcomeActivity;
import com.garvelin.main.login.urlparser.DeepLinks;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.google.gson.Gson;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher's StartActivity shows the splash for 3 s, then goes to Welcome without a user
 * and to Home with the session a sign-in stored; after a crash it restarts and says so; a link
 * opened while signed out is kept until Home can follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherGoesToWelcomeWithoutUserAndToHomeWithStoredSession() {
        Application app = RuntimeEnvironment.getApplication();
        // The store is emptied before the first launch so that the Welcome expectation does not
        // depend on a user left behind by another test.
        ApplicationSessionStore.clearAll();

        assertEquals(WelcomeActivity.class.getName(), launchAndWaitForSplash(app));

        // The profile a sign-in stores (LoginResponseParser); no token, so nothing syncs.
        ApplicationSessionStore.setCurrentUser(new Gson().fromJson("{\"id\":\"42\",\"user_name\":\"alice\"}", User.class));

        // Robolectric's getNextStartedActivity removes the intent it returns, so this second
        // launch reports only its own start and not the Welcome intent from the first launch.
        assertEquals(HomeActivity.class.getName(), launchAndWaitForSplash(app));
    }

    @Test
    @Config(application = AppHarness.LocalApplication.class)
    public void aCrashRestartsTheAppWhichSaysSo() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationSessionStore.clearAll();
        // The app is started first, so the crash hits a running app; which screen the splash
        // opened does not matter here.
        launchAndWaitForSplash(app);

        // The exception is thrown on its own thread so that it reaches the default
        // uncaught-exception handler; thrown on the test thread, it would just fail the test.
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("a crash");
            }
        });
        crashing.start();
        // join waits until the thread has died, so the handler has already run when the alarm is
        // read below.
        crashing.join();

        // The restart the crash handler scheduled reopens the splash, which tells the user.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm leaves the alarm in the queue, and fireAlarm sends its
        // PendingIntent, which is how the restart begins.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(StartActivity.class, AppHarness.openNext().getClass());
        assertEquals(app.getString(R.string.crash_error_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(application = AppHarness.LocalApplication.class)
    public void aLinkOpenedSignedOutIsKeptAndFollowedAfterTheSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        // freshStart is used instead of clearAll because this test signs in through the backend
        // with users it creates.
        LoginJobsTest.freshStart();
        String me = AppHarness.createUser("me");
        String other = AppHarness.createUser("other");
        // The last path segment is the other user's name, which is later expected as the
        // "username" argument of the opened profile.
        Uri link = Uri.parse("http://deeplinks.example/bubbly-link/profiles/" + other);

        // A VIEW intent with the link is used instead of the launcher intent, as when a link is
        // opened from outside the app.
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity welcome = AppHarness.openNext();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        // While signed out, the link is held in DeepLinks rather than being followed.
        assertEquals(link, DeepLinks.getUri());

        // The screen is told it has gained focus before any of its views are used.
        welcome.onWindowFocusChanged(true);
        welcome.getWindow().getDecorView().findViewWithTag("msisdn").performClick();
        AppHarness.settle();
        ((EditText) welcome.findViewById(R.id.email)).setText(me);
        ((EditText) welcome.findViewById(R.id.password)).setText(AppHarness.PASSWORD);
        // menu_next sends the email and password entered above.
        welcome.findViewById(R.id.menu_next).performClick();
        AppHarness.settle();

        FragmentActivity home = (FragmentActivity) AppHarness.openNext();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(ProfileFragment.class, shown.getClass());
        assertEquals(other, shown.getArguments().getString("username"));
        // Once Home has followed the link it no longer holds it, so a later start does not open
        // the profile again.
        assertNull(DeepLinks.getUri());
    }

    /** Starts the launcher activity as Android does and returns the class of the screen it opens. */
    private String launchAndWaitForSplash(Application app) {
        // Taking the intent from the package manager makes the assertion below check the
        // manifest's launcher entry as well.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(StartActivity.class, launcher).setup();
        // idleFor runs main-looper tasks posted with delays of up to 3 s, which lets the splash's
        // timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // This throws a NullPointerException if the splash started nothing within the 3 s.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }
}
