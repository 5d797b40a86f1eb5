package com.garvelin.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.login.WelcomeActivity;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.google.gson.Gson;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J1: the launcher's StartActivity shows the splash for 3 s, then goes to Welcome without a user
 * and to Home with the session a sign-in stored.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherGoesToWelcomeWithoutUserAndToHomeWithStoredSession() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationSessionStore.clearAll();

        assertEquals(WelcomeActivity.class.getName(), launchAndWaitForSplash(app));

        // The profile a sign-in stores (LoginResponseParser); no token, so nothing syncs.
        ApplicationSessionStore.setCurrentUser(new Gson().fromJson("{\"id\":\"42\",\"user_name\":\"alice\"}", User.class));

        assertEquals(HomeActivity.class.getName(), launchAndWaitForSplash(app));
    }

    /** Starts the launcher activity as Android does and returns the class of the screen it opens. */
    private String launchAndWaitForSplash(Application app) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(StartActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }
}
