package com.garvelin.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.garvelin.R;
import com.garvelin.audio.Player;
import com.garvelin.c2dm.BubblyNotifications;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.login.WelcomeActivity;
import com.garvelin.main.login.urlparser.DeepLinks;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.Toaster;

/**
 * Splash screen. It registers a crash-restart intent, then after SPLASH_DISPLAY_LENGTH routes to
 * home or welcome.
 */
public class StartActivity extends BubblyActivity {

    /**
     * Milliseconds the splash stays visible before moving on, here 3 s.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;

    private final Handler mSplashHandler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = getLayoutInflater().inflate(R.layout.splash, null);

        setContentView(v);
        theme.setSplashScreen(v);

        Intent startIntent = BubblyApplication.getInstance().getStartingIntent(this, Uri.EMPTY);
        startIntent.setFlags(33);
        // Tags the restart intent, so a relaunch through it after a crash reaches the toast below.
        startIntent.putExtra("crashed", "yes");
        mBubblyApplication.setCrashRestartIntent(PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Only the presence of the "crashed" key is checked, not its value.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("crashed")) {
            Toaster.toastLong(R.string.crash_error_user);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("CLEAR_NOTIFICATIONS", false)) {
            BubblyNotifications.clearNotifications(this);
        }

        // store the uri in case it is needed later
        DeepLinks.storeUri(getIntent().getData());


        // Posted again on every onResume. finish() afterwards removes the splash from the back
        // stack.
        mSplashHandler.removeCallbacksAndMessages(null);
        mSplashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent nextActivity;
                if (mBubblyApplication.isUserPresent()) {

                    if (theme.getCloseGroup()) {
                        nextActivity = HomeActivity.getHardStartIntent(StartActivity.this, 0);

                    } else {
                        nextActivity = HomeActivity.getHardStartIntent(StartActivity.this, 0);
                    }
                } else {
                    nextActivity = WelcomeActivity.getIntent(StartActivity.this);
                }
                startActivity(nextActivity);
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);


    }

    @Override
    protected void onPause() {
        super.onPause();
        mSplashHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not stored, so getIntent() in onResume still returns the one that
        // first started this activity.
        Player.getInstance().stop();
    }
}
