package com.garvelin.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvelin.BuildConfig;
import com.garvelin.activity.StartActivity;
import com.garvelin.analytics.ABTestManager;
import com.garvelin.interfaces.ApplicationLifecycleListener;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Client;
import com.garvelin.interfaces.SocialLinks;
import com.garvelin.main.login.WelcomeActivity;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.ClientImpl;
import com.garvelin.provider.Synchronizer;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Installation;
import com.garvelin.utils.Logger;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.PreferencesHelper;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application named in the manifest. It sets up the static helpers, the network client and the
 * hashtag/at-mention manager, tracks which activity is current and whether any is visible, and
 * holds the signed-in user through ApplicationSessionStore.
 */
public class GarvelinApplication extends BubblyApplication {

    private static final String TAG = "GarvelinApplication";
    private static final String ANALYTICS = "Analytics";

    /**
     * After a crash the process dies; the crash-restart intent set by StartActivity is fired this
     * long afterwards.
     */
    private static final long CRASH_RESTART_DELAY = 2000L;

    private final List<ApplicationLifecycleListener> lifecycleListeners = new ArrayList<ApplicationLifecycleListener>();

    private ClientImpl client;
    private SocialLinks socialLinks;
    private Activity currentActivity;
    private int startedActivities = 0;
    private boolean analyticsEnabled = true;
    private boolean socialTokensChecked = false;
    private Thread.UncaughtExceptionHandler previousErrorHandler;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            client.onConnectivityChange(context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The static helpers read preferences, files and resources through these contexts, so
        // they are set before anything else runs.
        PreferencesHelper.setApplicationContext(this);
        ContextUtils.setApplicationContext(this);
        Installation.setApplicationContext(this);
        Logger.setApplicationContext(this);
        Toaster.setApplicationContext(this);
        FileUtils.setApplicationContext(this);
        NuImageDownloadManager.setApplicationContext(this);
        Logger.readLoggerSettings();
        ObjectLruCache.initialize();

        enableAnalytics(!DeviceStore.isAnalyticsDisabled());
        installCrashRestartHandler();

        ABTestManager.getInstance().initialize(this);

        // A user stored by an earlier run may open the socket as soon as the session allows.
        Synchronizer.login = isUserPresent();

        socialLinks = new SocialLinksImpl();
        client = new ClientImpl(this);
        client.init();

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * An uncaught exception schedules the crash-restart intent (StartActivity with the "crashed"
     * extra) and then goes on to the handler that was installed before.
     */
    private void installCrashRestartHandler() {
        previousErrorHandler = Thread.getDefaultUncaughtExceptionHandler();
        mOnRuntimeErrorHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                logAnalyticEvent("UNCAUGHT_EXCEPTION", String.valueOf(thread), ex);
                if (crashRestartIntent != null) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + CRASH_RESTART_DELAY, crashRestartIntent);
                }
                if (previousErrorHandler != null) {
                    previousErrorHandler.uncaughtException(thread, ex);
                } else {
                    Log.e(TAG, "Uncaught exception in " + thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mOnRuntimeErrorHandler);
    }

    @Override
    public Client getNetClient() {
        return client;
    }

    @Override
    public SocialLinks getSocialLinkManager() {
        return socialLinks;
    }

    @Override
    public Intent getStartingIntent(Context currentActivity, Uri bundle) {
        Intent intent = new Intent(currentActivity, StartActivity.class);
        // Uri.EMPTY (StartActivity's own restart intent) carries no link.
        if (bundle != null && !Uri.EMPTY.equals(bundle)) {
            intent.setData(bundle);
        }
        return intent;
    }

    /**
     * Called by LoginResponseParser once a login (or an update of the user's settings) has been
     * stored: the session now belongs to a user, so the socket may connect.
     */
    @Override
    public void onSessionUpdate() {
        Logger.i(TAG, "Session updated for user " + getUserName());
        Synchronizer.login = true;
    }

    /**
     * A user is present while ApplicationSessionStore holds the profile stored at login.
     */
    @Override
    public boolean isUserPresent() {
        return ApplicationSessionStore.getCurrentUser() != null;
    }

    /**
     * Clears the session (queue, sessions, HTTP cache and all stored user data) and the hashtag
     * and at-mention lists, then returns to the Welcome screen.
     */
    @Override
    public void logout(final Activity activity) {
        Logger.i(TAG, "Logging out user " + getUserName());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Synchronizer.login = false;
                client.notifyLogoutComplete();
                socialLinks.reset();
                socialTokensChecked = false;

                activity.startActivity(WelcomeActivity.getIntent(activity));
                activity.finish();
            }
        });
    }

    @Override
    public String getUserName() {
        User user = ApplicationSessionStore.getCurrentUser();
        return user == null ? null : user.getUserName();
    }

    @Override
    public String getCurrentUserId() {
        User user = ApplicationSessionStore.getCurrentUser();
        return user == null ? null : user.getId();
    }

    @Override
    public String getApplicationVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * The server's settings say which social networks are linked to the account; posting there
     * needs the network's token on this device. A linked network without its token is unlinked
     * locally, so the screens offer to connect it again. Runs once per session unless forced.
     *
     * @return true if every linked network has its token
     */
    @Override
    public boolean checkSocialMediaTokens(Activity activity, boolean forceCheck) {
        if (socialTokensChecked && !forceCheck) {
            return true;
        }
        socialTokensChecked = true;

        boolean valid = true;
        if (ApplicationSessionStore.isFacebookConnected()
                && Utils.isNullOrEmpty(ApplicationSessionStore.getFacebookToken())) {
            Logger.i(TAG, "Facebook is linked but no token is stored: unlinking locally");
            ApplicationSessionStore.clearFacebookInformation();
            valid = false;
        }
        if (ApplicationSessionStore.isTwitterConnected()
                && (Utils.isNullOrEmpty(ApplicationSessionStore.getTwitterAccessToken())
                    || Utils.isNullOrEmpty(ApplicationSessionStore.getTwitterVerifier()))) {
            Logger.i(TAG, "Twitter is linked but no token is stored: unlinking locally");
            ApplicationSessionStore.clearTwitterInformation();
            valid = false;
        }
        return valid;
    }

    @Override
    public void addApplicationLifecycleListener(ApplicationLifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    @Override
    public void removeApplicationLifecycleListener(ApplicationLifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.remove(listener);
        }
    }

    private List<ApplicationLifecycleListener> getLifecycleListeners() {
        synchronized (lifecycleListeners) {
            return new ArrayList<ApplicationLifecycleListener>(lifecycleListeners);
        }
    }

    @Override
    public void enableAnalytics(boolean enable) {
        analyticsEnabled = enable;
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    //
    // LifecycleEventReceiver
    //

    @Override
    public void onActivityCreate(Activity activity, boolean b) {
        currentActivity = activity;
    }

    /**
     * The first activity started while none was visible makes the application visible.
     */
    @Override
    public void onActivityStart(Activity activity) {
        currentActivity = activity;
        startedActivities++;
        if (startedActivities == 1) {
            Logger.i(TAG, "Application visible");
            for (ApplicationLifecycleListener listener : getLifecycleListeners()) {
                listener.onApplicationVisible(activity);
            }
        }
    }

    @Override
    public void onActivityResume(Activity callingActivity) {
        currentActivity = callingActivity;
    }

    @Override
    public void onActivityPause(Activity callingActivity) {
        if (currentActivity == callingActivity) {
            currentActivity = null;
        }
    }

    /**
     * When the last started activity stops, the application is suspended.
     */
    @Override
    public void onActivityStop(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
        startedActivities--;
        if (startedActivities == 0) {
            Logger.i(TAG, "Application suspended");
            for (ApplicationLifecycleListener listener : getLifecycleListeners()) {
                listener.onApplicationSuspend(this);
            }
        }
    }

    @Override
    public void onFragmentStart(SherlockFragment callingFragment) {
        if (Logger.DETAILED_FRAMEWORK) {
            Logger.d(TAG, "Fragment started: " + callingFragment);
        }
    }

    @Override
    public void onAppStart(Activity capturingHook) {
        currentActivity = capturingHook;
    }

    //
    // AnalyticReceiver: events go to the log (no analytics service is reachable)
    //

    @Override
    public void logAnalyticEvent(String event) {
        if (analyticsEnabled) {
            Logger.i(ANALYTICS, event);
        }
    }

    @Override
    public void logAnalyticEvent(String event, String value) {
        if (analyticsEnabled) {
            Logger.i(ANALYTICS, event + ": " + value);
        }
    }

    @Override
    public void logAnalyticEvent(String event, Map<String, String> params) {
        if (analyticsEnabled) {
            Logger.i(ANALYTICS, event + ": " + params);
        }
    }

    @Override
    public void logAnalyticEvent(String event, String value, Throwable err) {
        if (analyticsEnabled) {
            Logger.i(ANALYTICS, event + ": " + value + " (" + err + ")");
        }
    }

    @Override
    public void endTimedEvent(String event) {
        if (analyticsEnabled) {
            Logger.i(ANALYTICS, "end " + event);
        }
    }

    @Override
    public void endTimedEvent(String event, String value) {
        if (analyticsEnabled) {
            Logger.i(ANALYTICS, "end " + event + ": " + value);
        }
    }

    @Override
    public void endTimedEvent(String event, Map<String, String> params) {
        if (analyticsEnabled) {
            Logger.i(ANALYTICS, "end " + event + ": " + params);
        }
    }
}
