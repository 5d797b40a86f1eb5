/*
 * Debug settings screen backed by the "SystemMessagePreference" shared-preferences file. onCreate
 * inflates the XML and registers the activity as a change listener. It then wires the action
 * entries (cache clearing, request dump, logout, session renewal, database truncate and sync,
 * memory monitor) and fills the summaries. onSharedPreferenceChanged routes each changed key to
 * the network client, the logger or analytics, then refreshes the affected summaries; onDestroy
 * removes the listener. The memory monitor is a static background thread shared across screen
 * instances. It samples heap use every five seconds, keeps the peak in a static field and writes
 * an HPROF dump above 90%.
 */
package com.garvelin.main.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.garvelin.R;
import com.garvelin.framework.BubblyPreferenceActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.NetworkConfig;
import com.garvelin.interfaces.SessionRenewalCompleteCallback;
import com.garvelin.main.theme.theme;
import com.garvelin.net.BubblyCommunicationManager;
import com.garvelin.net.ClientImpl;
import com.garvelin.net.HttpCache;
import com.garvelin.provider.BubblySQLiteHelper;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.util.Collection;

/**
 * The activity is its own change listener, so the registration in onCreate is paired with the
 * unregister call in onDestroy.
 */
public class DebugPreference extends BubblyPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private Preference mNetworkConfigName;
    private Preference mMCCMNC;

    public static void start(Context c) {
        c.startActivity(new Intent(c, DebugPreference.class));
    }

    public static void start(Fragment frag, int requestCode) {
        frag.startActivityForResult(new Intent(frag.getActivity(), DebugPreference.class), requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        PreferenceManager prefMgr = getPreferenceManager();
        // Set before inflation so that the debug entries, and the change listener registered
        // below, use this file rather than the default one.
        prefMgr.setSharedPreferencesName("SystemMessagePreference");
        prefMgr.setSharedPreferencesMode(0);
        addPreferencesFromResource(R.xml.debug_preferences);
        theme.setTheme(this);

        // Registers on the same SharedPreferences object that onDestroy unregisters from.
        prefMgr.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        setTitleText(getResources().getString(R.string.debug_settings));

        // Display the app version
        Preference mAppVersion = findPreference("version");
        mAppVersion.setSummary(BubblyApplication.getInstance().getApplicationVersion());

        // Other debug settings that we need tweaking
        mNetworkConfigName = findPreference("network_config_name");
        mMCCMNC = findPreference("debug_mcc_mnc");
        Preference pref = findPreference("clear_caches");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears the sticker, temporary-file and HTTP caches one after another on the UI
                // thread.
                StickerManager.getInstance().clearCache();
                FileUtils.deleteTemporaryFiles();
                HttpCache.getInstance().eraseHttpCache();
                return true;
            }
        });

        pref = findPreference("dump_inflight_requests");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Casts the network client to ClientImpl, which throws ClassCastException for any
                // other type. The results are only logged; nothing appears on screen.
                ClientImpl netClient = (ClientImpl) mBubblyApplication.getNetClient();
                Collection<AsyncHttpResponseHandler> inflightTransactions = netClient.getInflightTransactions();
                // A null collection and an empty one both log the same "No in-flight transactions"
                // line.
                if (inflightTransactions != null && inflightTransactions.size() != 0) {
                    Logger.i(DebugPreference.this, "In-flight transactions. Count=" + inflightTransactions.size());
                    for (AsyncHttpResponseHandler handler : inflightTransactions) {
                        Logger.i(DebugPreference.this, String.valueOf(handler));
                    }
                } else {
                    Logger.i(DebugPreference.this, "No in-flight transactions");
                }
                return true;
            }
        });

        // Logout
        pref = findPreference("logout");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Logger.i(this, "User initiated logout");
                mBubblyApplication.logout(DebugPreference.this);
                return true;
            }
        });

        // Session renewal
        pref = findPreference("renew_session");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Logger.i(this, "User initiated a session renewal");
                // The outcome arrives asynchronously through the callback and is reported only as
                // a toast, with the failure code on error.
                mBubblyApplication.getNetClient().getCommunicationManager().renewSession(new SessionRenewalCompleteCallback() {
                    @Override
                    public void sessionRenewed() {
                        Toaster.toast("Renewed!");
                    }

                    @Override
                    public void sessionRenewalFailed(int failure) {
                        Toaster.toast("Renewal failed with code: " + failure);
                    }
                });
                return true;
            }
        });

        // Launch deep link tests in web browser
        Preference deeplinkTests = findPreference("launch_deeplink_tests");
        deeplinkTests.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens a fixed staging page with ACTION_VIEW, so whichever browser handles the
                // URI runs the tests.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://staging.sample-app.example/deeplink-test"));
                startActivity(browserIntent);
                return true;
            }
        });

        // Monitor the heap
        mMemoryMonitor = findPreference("memory_monitor");
        mMemoryMonitor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Works as a toggle keyed on the static thread field. A null field starts a new
                // monitor; otherwise the running one is interrupted and dropped. Because the field
                // is static, a monitor started from an earlier instance of this screen can be
                // stopped from a new one.
                if (memoryMonitorThread == null) {
                    synchronized (DebugPreference.class) {
                        // The peak is reset under the class lock, the same lock dumpMemoryStats
                        // takes to compare and update it.
                        maxReached = 0;
                    }
                    memoryMonitorThread = new Thread(new MemoryMonitorRunnable(), "MemoryMonitor");
                    memoryMonitorThread.start();
                } else {
                    // The interrupt wakes the thread from sleep, which ends its loop. If the
                    // thread is mid-sample, the interrupted flag stops that sample from recording
                    // a peak after the reset below.
                    memoryMonitorThread.interrupt();
                    memoryMonitorThread = null;
                    synchronized (DebugPreference.class) {
                        maxReached = 0;
                    }
                }

                // Updates the title and summary right after the toggle. The peak shown is a
                // snapshot and is not refreshed while the thread runs.
                updateMemoryMonitor();
                return true;
            }
        });

        findPreference("clear_database").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BubblySQLiteHelper.truncate(DebugPreference.this);
                return true;
            }
        });

        findPreference("sync_database").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BubblyCommunicationManager mgr = (BubblyCommunicationManager) mBubblyApplication.getNetClient().getCommunicationManager();
                // Drops the web socket connection before starting the sync.
                mgr.disconnectWebSocket();
                mgr.sync();
                return true;
            }
        });

        // Fills every dynamic summary once at creation. onResume later refreshes only the network
        // config and socket status.
        updateSocketConnectionStatus();
        updateMemoryMonitor();
        updateDebugSummary();
        updateMccMnc();
        updateCountryCode();
    }

    private void updateSocketConnectionStatus() {
        CommunicationManager cm = mBubblyApplication.getNetClient().getCommunicationManager();
        findPreference("socket_status").setSummary(cm.isSocketConnected() ? "Connected" : "Disconnected");
    }

    private Preference mMemoryMonitor;
    /**
     * Static, so the thread and its peak outlive the activity instance that started them.
     */
    private static Thread memoryMonitorThread;
    /**
     * Percent of maximum heap, reset to 0 on each start and stop. It is volatile so
     * updateMemoryMonitor can read it without taking the lock.
     */
    private static volatile long maxReached;

    private class MemoryMonitorRunnable implements Runnable {
        /**
         * The constructor runs on the clicking UI thread, so the first sample is taken and logged
         * immediately, before the thread starts.
         */
        private MemoryMonitorRunnable() {
            dumpMemoryStats();
        }

        @Override
        public void run() {
            // Samples every 5000 ms until interrupted. An interrupt during sleep exits the loop.
            for (; ; ) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    break;
                }

                dumpMemoryStats();
            }
        }

        private void dumpMemoryStats() {
            Runtime r = Runtime.getRuntime();
            long max = r.maxMemory();
            long free = r.freeMemory();
            long total = r.totalMemory();
            // Share of the maximum heap in use. Multiplying by 100 first stops integer division
            // truncating to 0. Example: total 64 MB, free 16 MB, max 128 MB gives 100*48/128 = 37.
            long percent = 100 * (total - free) / max;
            Logger.i(this, "Memory utilization=" + percent + "%"
                    + " (" + (total - free) + "/" + max + ")");

            boolean newPeak;
            synchronized (DebugPreference.class) {
                // Check-and-set under the class lock. An interrupted thread is skipped, so a
                // stopping monitor cannot write a peak after it was reset.
                newPeak = !Thread.currentThread().isInterrupted() && percent > maxReached;
                if (newPeak) {
                    maxReached = percent;
                }
            }
            if (newPeak) {

                // Create a dump when 90% has been reached
                if (percent > 90) {
                    Toaster.toast("Memory is " + percent + "% utilized");
                    // The dump goes to dump.tmp first. Only after dumpHprofData returns is it
                    // renamed to dump.hprof, replacing any earlier dump.
                    File tmp = new File(Environment.getExternalStorageDirectory(), "dump.tmp");
                    File where = new File(Environment.getExternalStorageDirectory(), "dump.hprof");
                    Logger.i("MemoryMonitor", "Dumping heap: " + tmp);
                    try {
                        Debug.dumpHprofData(tmp.getAbsolutePath());
                        if (where.exists()) {
                            where.delete();
                        }
                        tmp.renameTo(where);
                        Logger.i("MemoryMonitor", "... Completed dump: HPROF saved at " + where);
                    } catch (Throwable e) {
                        Logger.e("MemoryMonitor", "Failed to dump HPROF data: " + e);
                    }
                }
            }
        }

    }

    /**
     * Reads the static thread field, so the labels match the monitor state even on a screen
     * instance that did not start it.
     */
    private void updateMemoryMonitor() {
        if (memoryMonitorThread == null) {
            mMemoryMonitor.setTitle("Start monitoring memory");
            mMemoryMonitor.setSummary("");
        } else {
            mMemoryMonitor.setTitle("Stop monitoring memory");
            mMemoryMonitor.setSummary("Peak memory: " + maxReached + "%");
        }
    }

    private void updateCountryCode() {
        findPreference("profile.location").setSummary("Current country: " + DeviceStore.getCountryCode());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.d(this, "Preference changed: " + key);

        // Tells the net client about the new config, then refreshes the config summary and socket
        // status.
        if ("network_config_name".equals(key)) {
            // Notify the AsyncHttpClient
            mBubblyApplication.getNetClient().notifyNetworkConfigPreferenceChanged(this);
            updateDebugSummary();
            updateSocketConnectionStatus();
        } else if ("async_client_network_delay".equals(key)) {
            // Notify the AsyncHttpClient
            BubblyApplication.getInstance().getNetClient().notifyNetworkDelayPrefUpdated();
        } else if ("logger_detailed_framework".equals(key) ||
                "logger_network_data".equals(key) ||
                "logger_json".equals(key)) {
            Logger.readLoggerSettings();
        } else if ("debug_mcc_mnc".equals(key)) {
            mBubblyApplication.getNetClient().getCommunicationManager().resetUserAgent();
            BubblyApplication.getInstance().getNetClient().notifyNetworkDelayPrefUpdated();
            updateMccMnc();
            updateSocketConnectionStatus();
        } else if ("analytics_disabled".equals(key)) {
            // The preference stores "disabled", so the value is inverted before enableAnalytics. A
            // missing value counts as enabled.
            boolean disableAnalytics = sharedPreferences.getBoolean("analytics_disabled", false);
            mBubblyApplication.enableAnalytics(!disableAnalytics);
        } else if ("profile.location".equals(key)) {
            updateCountryCode();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate before the activity is torn down.
        PreferenceManager prefMgr = getPreferenceManager();
        prefMgr.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * A missing or empty override shows the net client's default config name; otherwise the
     * overriding name is shown.
     */
    private void updateDebugSummary() {
        String configName = DeviceStore.getNetworkConfig();
        if (Utils.isNullOrEmpty(configName)) {
            NetworkConfig config = mBubblyApplication.getNetClient().getNetworkConfig();
            mNetworkConfigName.setSummary("Default: " + config.getName());
        } else {
            mNetworkConfigName.setSummary("Overridden: " + configName);
        }
    }

    /**
     * Same pattern as the config summary. An empty override falls back to the SIM operator
     * reported by ContextUtils.
     */
    private void updateMccMnc() {
        String override = DeviceStore.getDebugMCCMNC();
        if (Utils.isNullOrEmpty(override)) {
            mMCCMNC.setSummary("Default: " + ContextUtils.getSimOperator());
        } else {
            mMCCMNC.setSummary("Set: " + override);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the two summaries whose values can change while the screen is in the
        // background.
        updateDebugSummary();
        updateSocketConnectionStatus();
    }

}
