package com.garvelin.net;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;

import com.garvelin.interfaces.ApplicationLifecycleListener;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.NetworkConfig;
import com.garvelin.interfaces.NoSessionException;
import com.garvelin.interfaces.RenegotiatingCommunicationChannelException;
import com.garvelin.interfaces.Request;
import com.garvelin.interfaces.SessionRenewalCompleteCallback;
import com.garvelin.interfaces.SynchronizationCallback;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.provider.Synchronizer;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;

import twitter4j.internal.http.RequestMethod;

/**
 * A factory for building Async/credentialed Android network calls based on configuration.
 * Smartly delays requests selectively and modifies them and their responses as necessary
 * to implement a simulated controlled network delay, encryption, and session management.
 *
 */
public class BubblyCommunicationManager implements CommunicationManager {
    /**
     * Index order matters: requests pass through the managers from low to high, while responses
     * and resets run from high to low.
     */
    private static int BUBBLY_SESSION_MANAGER = 0;
    private static int ENCRYPTED_SESSION_MANAGER = 1;

    /**
     * Both slots are filled in the constructor, so later loops and the cast in
     * isEncryptionDisabled never see null.
     */
    private AbstractSessionManager[] sessionManagers = new AbstractSessionManager[2];

    private ClientImpl client;

    private AsyncHttpClient asyncClient;

    private NetworkConfig config;

    private RequestDelayingExecutor threadpoolExecutor;

    private final ReentrantLock lock = new ReentrantLock();

    private Synchronizer synchronizer;

    BubblyCommunicationManager(ClientImpl client) {
        this.client = client;
        this.asyncClient = new AsyncHttpClient();
        this.synchronizer = new Synchronizer(this);
        this.threadpoolExecutor = new RequestDelayingExecutor();
        // Routing the client through this executor is what lets setNetworkDelay hold back every
        // async request.
        asyncClient.setThreadPool(threadpoolExecutor);

        sessionManagers[BUBBLY_SESSION_MANAGER] = new BubblySessionManager(this);
        sessionManagers[ENCRYPTED_SESSION_MANAGER] = new EncryptedSessionManager(this);

        // Construction has side effects: it registers a lifecycle listener and installs the
        // synchronizer into BubblyProvider.
        BubblyApplication.getInstance().addApplicationLifecycleListener(new SocketConnectionManager());
        BubblyProvider.setSynchronizer(synchronizer);
    }

    @Override
    public String getSessionToken() {
        // Only the Bubbly session's token counts; sync refuses to start without it.
        return sessionManagers[BUBBLY_SESSION_MANAGER].getSessionToken();
    }

    public boolean isEncryptionDisabled() {
        return ((EncryptedSessionManager) sessionManagers[ENCRYPTED_SESSION_MANAGER]).isDisabled();
    }

    @Override
    public AsyncHttpClient getAsyncClient() {
        return asyncClient;
    }

    private String getUserAgent() {
        StringBuilder strBuffer = new StringBuilder();
        strBuffer
                .append("Android ")
                .append(Build.MODEL)
                .append(" ")
                .append(Build.VERSION.SDK_INT)
                .append(" Bubbly ")
                .append(BubblyApplication.getInstance().getApplicationVersion());

        String simOperator = ContextUtils.getSimOperator();
        strBuffer
                .append(" - simOperator=")
                .append(simOperator == null ? "None" : simOperator);

        String networkOperator = ContextUtils.getSimOperator();
        strBuffer
                .append(" - networkOperator=")
                .append(networkOperator == null ? "None" : networkOperator);

        return strBuffer.toString();
    }

    @Override
    public void resetUserAgent() {
        String userAgent = getUserAgent();
        if(Logger.NETWORK_DATA) {
            Logger.i(this, "Setting user agent: " + userAgent);
        }
        setUserAgent(userAgent);
    }

    @Override
    public final void setNetworkDelay(int delay) {
        threadpoolExecutor.setNetworkDelay(delay);
    }

    public final void setNetworkConfig(NetworkConfig nextConfig) {
        lock.lock();
        try {
            Logger.i(this, "About to switch config from " + config + " -> " + nextConfig);
            // The encrypted session is reset only when leaving a non-TLS config, and only under
            // the lock. The config swap itself happens outside it.
            if (config != null && !config.isTLS()) {
                AbstractSessionManager sessionManager = sessionManagers[ENCRYPTED_SESSION_MANAGER];
                if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                    Logger.i(this, "Resetting " + sessionManager);
                }
                sessionManager.reset();
            }
        } finally {
            lock.unlock();
        }

        // The socket is dropped before the config changes, and sync reconnects with the new
        // config.
        synchronizer.disconnect();
        this.config = nextConfig;
        sync();
    }


    @Override
    public final NetworkConfig getNetworkConfig() {
        return this.config;
    }


    @Override
    public final void setUserAgent(String userAgent) {
        asyncClient.setUserAgent(userAgent);
    }

    @Override
    public final void cancelRequests(Context context) {
        Logger.i(this, "Cancelling outstanding network Requests");
        // The lock is reentrant, which lets reset call this method while already holding it.
        lock.lock();
        try {
            asyncClient.cancelRequests(context, true);
            for (AbstractSessionManager sessionManager : sessionManagers) {
                sessionManager.cancelDelayedRequests();
            }

            client.clearAllInflight();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void reset(Context context) {
        // Disconnecting happens before taking the lock, so it never waits on in-progress request
        // processing.
        synchronizer.disconnect();
        lock.lock();
        try {
            cancelRequests(context);

            // Reset runs high to low, the same order used for responses.
            for (int i = sessionManagers.length - 1; i >= 0; i--) {
                sessionManagers[i].reset();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void renewSession(SessionRenewalCompleteCallback callback) {
        if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
            Logger.d(this, "Renew all nested sessions");
        }

        // Completely shutdown the socket connection while the new session is being established.
        synchronizer.disconnect();
        for (AbstractSessionManager sessionManager : sessionManagers) {
            if (sessionManager.isNegotiating()) {
                if (Logger.NETWORK_DATA) {
                    Logger.d(this, "Renew session ignored (currently negotiating): " + sessionManager);
                }
                break;
            }

            if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                Logger.d(this, "Renewing session on: " + sessionManager);
            }
            // Retry counts are cleared, so applySessions may again try up to 5 renewals per
            // manager.
            sessionManager.clearRetries();
            sessionManager.reset();
        }

        // Only the Bubbly manager is asked to renew, and only it receives the callback.
        sessionManagers[BUBBLY_SESSION_MANAGER].renewSession(callback);
    }

    @Override
    public final void sync() {
        sync(null);
    }

    @Override
    public final void sync(final SynchronizationCallback callback) {
        // Without a session token no thread starts; a callback gets NO_SESSION_EXCEPTION, and
        // without one nothing at all happens.
        if (Utils.isNullOrEmpty(getSessionToken())) {
            if(callback != null) {
                callback.onError(ServerError.NO_SESSION_EXCEPTION);
            }
        } else {
            try {
                // Synchronization runs on its own thread so the caller is not blocked. The catch
                // covers only a failure to start the thread, not errors inside synchronize.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronizer.synchronize(callback);
                    }
                }, "DBSynchronizer").start();
            } catch (RuntimeException e) {
                Logger.w(this, "Failed to synchronize: " + e);
            }
        }
    }

    @Override
    public void forceSyncRestart() {
        synchronizer.forceSyncRestart();
        sync();
    }

    @Override
    public boolean isSocketConnected() {
        return synchronizer.isConnected();
    }

    public void disconnectWebSocket() {
        synchronizer.disconnect();
    }

    /**
     * This method submits a network request to the {@link #asyncClient}.
     * <p>
     * Each session manager that handles this request (e.g. a BubblySessionManager or EncryptedSessionManager)
     * is checked for an established session. If one is not established yet, the request is added to that
     * session manager as a delayed item and this method returns immediately.
     * <p>
     * If the sessions are established, the session managers alter the request, and then it is submitted to the ASyncHttpClient e.g.
     *      cond1: if POST:
     *          <tt>asycClient.post(url, requestParams, responseHandler)</tt>
     * <p>
     * @param context The (Android) context.
     * @param request The Request that is to be sent to the server.
     * @param responseHandler The corresponding response handler.
     * @return <tt>false</tt> only if the request method is not supported, <tt>true</tt> otherwise.
     */
    @Override
    public final boolean executeRequest(Context context, Request request, AsyncHttpResponseHandler responseHandler) {
        // The Session Managers may need to place credentials on the request.
        if (responseHandler instanceof BasicResponseHandler) {
            BasicResponseHandler basicResponseHandler = (BasicResponseHandler) responseHandler;
            request = applySessions(basicResponseHandler, request);

            // The Request is null when it is waiting for a session
            if (request == null) {
                // A null request means the handler was queued on a session manager, so it counts
                // as accepted.
                return true;
            }
        }

        // reassemble the request and execute (if other than 'null')
        RequestParams requestParams = request.getRequestParams();
        RequestMethod httpMethod = request.getHttpMethod();
        // A null method sends nothing and still returns true.
        if (httpMethod != null) {
            String modifiedUrl = request.getURL();
            if(httpMethod == RequestMethod.GET) {
                // Only GET is given the context.
                asyncClient.get(context, modifiedUrl, requestParams, responseHandler);
            }
            else if(httpMethod == RequestMethod.POST) {
                asyncClient.post(modifiedUrl, requestParams, responseHandler);
            }
            else if(httpMethod == RequestMethod.PUT) {
                asyncClient.put(modifiedUrl, requestParams, responseHandler);
            }
            else if(httpMethod == RequestMethod.DELETE) {
                asyncClient.delete(modifiedUrl, requestParams, responseHandler);
            }
            else {
                Logger.e(this, "Error: The request method was not set on " + request);
                return false;
            }
        }
        return true;
    }


    /**
     * Lets every session manager that requires a session for this request process it.
     * <br/>
     * If a required session is absent, it is renewed (up to 5 retries); if it is still absent a
     * {@link NoSessionException} is thrown. If a required session is not yet established, the
     * handler is added to that session manager as a delayed item and <tt>null</tt> is returned.
     * Otherwise the processed request is returned.
     *
     * Note: This method resets the response handler's 'encrypted' flag.
     */
    private Request applySessions(BasicResponseHandler basicResponseHandler, Request request) {
        // Cleared before any manager runs, so the flag reflects only this pass.
        basicResponseHandler.setEncrypted(false);

        lock.lock();
        try {
            for (AbstractSessionManager sessionManager : sessionManagers) {
                if (sessionManager.requiresSession(request)) {
                    if (sessionManager.isAbsent()) {
                        // After 5 retries no further renewal is attempted and the request fails at
                        // once. The lock is released during renewal so other threads are not
                        // blocked meanwhile.
                        if(sessionManager.getRetries() < 5) {
                            Logger.i(this, "Renewing session: Currently there is no valid session but the request needs one");
                            lock.unlock();
                            sessionManager.renewSession(null);
                            lock.lock();
                        }

                        if(sessionManager.isAbsent()) {
                            // NoSessionException propagates out of executeRequest to the caller.
                            throw new NoSessionException("Can't submit request: Failed renewing session too many times");
                        }
                    }

                    if (!sessionManager.isEstablished()) {
                        // The first manager without an established session takes the handler, and
                        // later managers do not process this request.
                        sessionManager.addDelayedItem(basicResponseHandler);
                        return null;
                    }

                    if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                        Logger.d(this, basicResponseHandler.getPrefix() + "Processing with " + sessionManager);
                    }

                    // Each manager receives the request as altered by the previous one.
                    request = sessionManager.processRequest(basicResponseHandler, request);
                }
            }
        } finally {
            // The lock may already be released here if renewSession threw while it was dropped.
            if(lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
            Logger.i(this, basicResponseHandler.getPrefix() + "Sending request to ASyncHTTPClient");
        }
        return request;
    }

    @Override
    public final void processResponse(AsyncHttpResponseHandler responseHandler, HttpResponse response) throws RenegotiatingCommunicationChannelException {
        if (!(responseHandler instanceof BasicResponseHandler)) {
            Logger.logException(new java.lang.ClassCastException("BubblyCommunicationManager.processResponse() called, but handler is not a BasicResponseHandler. Will NOT process it."));
        }
        else {
            lock.lock();
            try {
                BasicResponseHandler basicResponseHandler = (BasicResponseHandler) responseHandler;
                // Reverse order, so the last manager to alter a request is the first to see its
                // response.
                for (int i = sessionManagers.length - 1; i >= 0; i--) {
                    AbstractSessionManager sessionManager = sessionManagers[i];

                    if (sessionManager.isSessionInvalidation(response)) {
                        if(Logger.NETWORK_DATA) {
                            Logger.i(this, "Req#" + basicResponseHandler.getId() + " Server reports " + sessionManager.getClass().getSimpleName() + " expired: renegotiating");
                        }

                        // The handler is queued on the expired manager before renewal starts. The
                        // exception then tells sendResponseMessage to drop this response.
                        sessionManager.addDelayedItem(basicResponseHandler);

                        // Release the lock before renewing the session.
                        lock.unlock();
                        sessionManager.renewSession(null);
                        throw new RenegotiatingCommunicationChannelException("Invalid session: Will retry later");
                    }

                    if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                        Logger.d(this, basicResponseHandler.getPrefix() + "Modifying response with " + sessionManager);
                    }

                    // Each manager modifies the response in place for the ones after it.
                    sessionManager.modifyResponse(basicResponseHandler, response);
                }
            }
            finally {
                if(lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
        }
    }

    @Override
    public void notifyNetworkChanged(NetworkInfo networkInfo) {
        // Completely shutdown the socket connection while the new session is being established.
        // Do this before checking if we're going to do anything as the state should be persistent no matter
        // what we do.
        synchronizer.disconnect();

        // A null NetworkInfo means no network; the socket stays disconnected.
        if (networkInfo ==  null) {
            // network has gone off, nothing more to do
            return;
        }

        // Check The various states and fire off sync as needed
        for (AbstractSessionManager sessionManager : sessionManagers) {
            // Only the first non-established manager is renewed; sync still runs either way.
            if (!sessionManager.isEstablished()) {
                Logger.i(this, "Renewing session: The network has changed and a session is not established on " + sessionManager);
                sessionManager.renewSession(null);
                break;
            }
        }
        sync();
    }



    @Override
    public final String toString() {
        StringBuilder s = new StringBuilder();
        s.append("BubblyCommunicationManager for ").append(config).append(" [");

        for (AbstractSessionManager sessionManager : sessionManagers) {
            s.append(sessionManager.toString()).append(";");
        }

        s.append("]");

        return s.toString();
    }

    private class SocketConnectionManager implements ApplicationLifecycleListener {
        @Override
        public void onApplicationVisible(Activity activity) {
            // The socket is reconnected when the app becomes visible and dropped on suspend, so it
            // only lives while the app is in use.
            if(!synchronizer.isConnected()) {
                BubblyCommunicationManager.this.sync();
            }
        }

        @Override
        public void onApplicationSuspend(BubblyApplication application) {
            if (synchronizer.isConnected()) {
                synchronizer.disconnect();
            }
        }
    }
}
