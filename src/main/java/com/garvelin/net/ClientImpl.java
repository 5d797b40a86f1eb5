/*
 * Runs the app's network client. It picks which NetworkConfig the BubblyCommunicationManager uses,
 * owns the background upload queue, and tracks in-flight HTTP handlers so that
 * AsynchronousActivity listeners hear when the client turns busy or free. The config comes from a
 * stored override or, without one, from the debug flag and an operator and free-data check. That
 * choice is re-evaluated on construction, in init() and after logout, and a domain switch while a
 * user is present on an Activity forces a logout first. The inFlight map's monitor also guards the
 * listener set, so every busy or free notification happens under that lock.
 */
package com.garvelin.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvelin.interfaces.AsyncUploadService;
import com.garvelin.interfaces.AsynchronousActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Client;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.NetworkConfig;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Main client logic providing Async requests to backend
 */
public class ClientImpl implements Client {

    /**
     * Domain keys for the configs below; getBestNetworkConfig picks one by the debug flag, and a
     * change of domain is what can trigger a logout.
     */
    public static final String DOMAIN_PRODUCTION = "PRODUCTION";
    public static final String DOMAIN_TEST = "TEST";

    private static final Set<String> FREE_DATA_OPERATORS = new HashSet<String>();

    /**
     * Maps request id to handler for every running request; its monitor is the single lock for
     * this map and for activityListeners.
     */
    private final Map<String, AsyncHttpResponseHandler> inFlight = new HashMap<String, AsyncHttpResponseHandler>();
    private Set<AsynchronousActivity> activityListeners = new HashSet<AsynchronousActivity>();
    private BubblyApplication application;
    private AsyncUploadService backgroundQueue;
    private BubblyCommunicationManager communicationManager;

    static {
        // network configurations register themselves on construction
        new NetworkConfig(
                "Production/secure", DOMAIN_PRODUCTION,
            "https://api.app.example/api",
            "https://socket.app.example",
            "https://app.example");
        new NetworkConfig(
                "Production/open", DOMAIN_PRODUCTION,
            "http://192.168.2.157:9000/api",
            "http://192.168.2.157:8080",
            "http://app.example");
        new NetworkConfig("Staging/secure", DOMAIN_TEST,
            "http://192.168.2.152:9000/api",
            "http://192.168.2.152:8080",
            "http://app.example");
        new NetworkConfig("Staging/open", DOMAIN_TEST,
            "http://192.168.2.158:9000/api",
            "http://192.168.2.158:8080",
            "http://app.example");

        FREE_DATA_OPERATORS.add("42001");
        FREE_DATA_OPERATORS.add("42003");
        FREE_DATA_OPERATORS.add("42004");
    }

    /**
     * Order matters: the communication manager must exist before
     * notifyNetworkConfigPreferenceChanged runs, because that path reads its current config and
     * its encryption-disabled flag.
     */
    public ClientImpl(final BubblyApplication application) {
        RequestBuilder.setClient(this);
        this.application = application;

        this.backgroundQueue = new AsyncUploadServiceImpl(application);
        this.communicationManager = new BubblyCommunicationManager(this);

        this.notifyNetworkConfigPreferenceChanged(application);
    }

    @Override
    public void onConnectivityChange(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        Logger.i("BubblyConnectivityManager", "Network state change: " + networkInfo);
        // getActiveNetworkInfo returns null when no network is active; that case is only logged
        // and not forwarded.
        if (networkInfo != null) {
            communicationManager.notifyNetworkChanged(networkInfo);
        }
    }

    private boolean useStaticIP() {
        boolean freeData = ApplicationSessionStore.isFreeDataAllowed();
        String op = ContextUtils.getSimOperator();
        boolean freeOperator = FREE_DATA_OPERATORS.contains(op);
        boolean disabledByEncryptionFailure = communicationManager.isEncryptionDisabled();

        // True only when all three hold; for example, a listed operator with free data allowed but
        // encryption disabled gives false, so lookup receives true.
        return freeOperator && freeData && !disabledByEncryptionFailure;
    }

    private NetworkConfig getBestNetworkConfig() {
        String preferredDomain;
        if (BubblyApplication.getInstance().isDebug()) {
            // Staging
            preferredDomain = DOMAIN_TEST;
        } else {
            // Production
            preferredDomain = DOMAIN_PRODUCTION;
        }


        return NetworkConfig.lookup(preferredDomain, !useStaticIP());
    }

    public void init() {
        this.notifyNetworkConfigPreferenceChanged(application);
        this.notifyNetworkDelayPrefUpdated();
        communicationManager.resetUserAgent();
    }

    @Override
    public void notifyNetworkDelayPrefUpdated() {
        int delay = DeviceStore.getNetworkDelay();
        // A delay of 0 clears it; any other value is passed on unchanged, and 3, for example, is
        // logged as random values between 0 and 6 s.
        if (delay == 0) {
            Logger.i(this, "Testing: Clearing artificial network delay");
        } else {
            Logger.i(this, "Setting network delay to " + delay + "s (random values " +
                    "between 0 and " + (delay*2) + "s)");
        }
        communicationManager.setNetworkDelay(delay);
    }

    @Override
    public CommunicationManager getCommunicationManager() {
        return communicationManager;
    }

    @Override
    public NetworkConfig getNetworkConfig() {
        return communicationManager.getNetworkConfig();
    }

    @Override
    public void notifyNetworkConfigPreferenceChanged(final Context context) {
        String netCfg = DeviceStore.getNetworkConfig();
        NetworkConfig prefNetworkConfig = NetworkConfig.getInstance(netCfg);
        // An unknown or unset stored name gives null here, which falls back to automatic
        // selection.
        if (prefNetworkConfig == null) {
            // use best suited now
            prefNetworkConfig = getBestNetworkConfig();
            Logger.i(this, "Best network config: " + prefNetworkConfig);
        } else {
            Logger.i(this, "Network config override: " + prefNetworkConfig);
        }

        final NetworkConfig networkConfig = communicationManager.getNetworkConfig();

        // Compared by reference: the same instance means no logout and no reset of the manager's
        // config.
        if (networkConfig == prefNetworkConfig) {
            Logger.d(this, "Not changing: Same network configuration: " + prefNetworkConfig);
            return;
        }

        // A logout needs all four conditions: an existing config, an Activity context, a different
        // domain and a present user. Callers that pass null, such as logout completion and the
        // encrypted session manager, never trigger it, so a logout cannot recurse.
        if (networkConfig != null && context instanceof Activity &&
                !networkConfig.getDomain().equals(prefNetworkConfig.getDomain()) &&
                application.isUserPresent()) {
            Logger.i(this, "Changing domain - requires logout");
            application.logout((Activity)context);
        }

        communicationManager.setNetworkConfig(prefNetworkConfig);
    }

    @Override
    public AsyncUploadService getBackgroundQueue() {
        String user = application.getCurrentUserId();
        if (Logger.DETAILED_FRAMEWORK) {
            Logger.d(this, "Getting queue for user '" + user + "' while state = "
                    + backgroundQueue.getServiceState());
        }

        // Restarts a queue left inactive by logout once a user id is present; with no user, the
        // inactive queue is returned as it is.
        if (backgroundQueue.getServiceState() == AsyncUploadService.State.INACTIVE &&
                user != null) {

            Logger.i(this, "User '" + user + "' requesting offline queue " +
                    "while queue in logged-out state");
            try {
                backgroundQueue.notifyLogin(user);
            } catch (IOException ioe) {
                Logger.e(this, "Failed to re-start offline queue for userid " +
                        user + ": " + ioe);
                Logger.logException(ioe);
                // Callers must handle null: a failed restart yields no queue rather than an
                // inactive one.
                return null;
            }
        }

        return backgroundQueue;
    }

    @Override
    public void notifyLogoutComplete() {
        backgroundQueue.notifyLogout();
        communicationManager.reset(null);
        HttpCache.getInstance().eraseHttpCache();
        ApplicationSessionStore.clearAll();
        // Runs last so that config selection sees the cleared session store; the null context
        // rules out another logout.
        notifyNetworkConfigPreferenceChanged(null);
    }

    public void addInFlightItem(final String id, AsyncHttpResponseHandler request) {
        synchronized (inFlight) {
            inFlight.put(id, request);
            // Busy fires only when size reaches 1. Re-adding the sole id keeps size 1 and fires
            // busy again, while a duplicate id among several entries just replaces its handler.
            if (inFlight.size() == 1) {
                for (AsynchronousActivity l : activityListeners) {
                    l.notifyBusy();
                }
            }
        }
    }


    public void removeInFlightItem(final String id) {
        synchronized (inFlight) {
            inFlight.remove(id);
            // Removing an absent id changes nothing, but free still fires if the map is empty.
            detectFree();
        }
    }

    public boolean isInFlight(final String id) {
        synchronized (inFlight) {
            return inFlight.containsKey(id);
        }
    }

    public Collection<AsyncHttpResponseHandler> getInflightTransactions() {
        synchronized (inFlight) {
            // A copy taken under the lock, so callers can iterate it without holding the lock.
            return new ArrayList<AsyncHttpResponseHandler>(inFlight.values());
        }
    }

    public void clearAllInflight() {
        synchronized (inFlight) {
            inFlight.clear();
            detectFree();
        }
    }

    /**
     * Callers must already hold the inFlight lock; this reads the size and iterates listeners
     * without taking it.
     */
    private void detectFree() {
        if (inFlight.size() == 0) {
            for (AsynchronousActivity l : activityListeners) {
                l.notifyFree();
            }
        }
    }

    @Override
    public void addAsynchronousActivityListener(final AsynchronousActivity activityListener) {
        if (Logger.DETAILED_FRAMEWORK) {
            Logger.d(this, "Adding ActivityListener " + activityListener);
        }
        synchronized (inFlight) {
            activityListeners.add(activityListener);
            // A late listener is told busy at once so it matches the current state instead of
            // waiting for the next transition from empty.
            if (inFlight.size() > 0) {
                activityListener.notifyBusy();
            }
        }
    }

    @Override
    public void removeAsynchronousActivityListener(final AsynchronousActivity activityListener) {
        if (Logger.DETAILED_FRAMEWORK) {
            Logger.d(this, "Removing ActivityListener " + activityListener);
        }
        synchronized (inFlight) {
            if (inFlight.size() > 0) {
                // Free is sent before removal so a departing listener is not left busy.
                activityListener.notifyFree();
            }
            activityListeners.remove(activityListener);
        }
    }

    @Override
    public boolean isAsynchronousActivity() {
        synchronized (inFlight) {
            return !inFlight.isEmpty();
        }
    }
}
