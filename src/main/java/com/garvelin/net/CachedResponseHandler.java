package com.garvelin.net;

import android.os.AsyncTask;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Client;
import com.garvelin.interfaces.JSONParser;
import com.garvelin.interfaces.Request;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

/**
 * Handle HTTP requests, including using and updating cache, and suffering session failures.
 */
public final class CachedResponseHandler extends BasicResponseHandler {
    private ClientImpl client;
    private Request request;
    private String uniqueThreadId;
    private JSONParser parser;
    private WithinContext withinContext;
    private ParseCompletedListener parseCompleteListener;
    private CachePragma cachePragma;
    private CallbackPragma callbackPragma;
    private boolean fallbackToCache;
    private boolean cancel;

    private State state = State.CREATED;

    /**
     * Create a handler for a HTTP request.
     *
     * @param client     Client to notify of completion
     * @param uniqueThreadId if this is not-null, then it specifies the ID of this single threaded request
     * @param withinContext         The {@code WithinContext}
     * @param parser     {@code Parser} to handle request
     * @param parseCompleteListener Listener
     * @param cachePragma      Instruction as to how to use the cache
     */
    protected CachedResponseHandler(ClientImpl client, String uniqueThreadId, WithinContext withinContext, Request request, JSONParser parser, ParseCompletedListener parseCompleteListener, CachePragma cachePragma, CallbackPragma callbackPragma) {
        super(client);

        this.client = client;
        this.uniqueThreadId = uniqueThreadId;
        this.cancel = false;
        this.withinContext = withinContext;
        this.request = request;
        this.parser = parser;
        this.parseCompleteListener = parseCompleteListener;
        this.cachePragma = cachePragma;
        this.callbackPragma = callbackPragma;

        // Falling back to the cache after a failed server call applies only to SERVER_THEN_CACHE
        // on cacheable requests.
        if (cachePragma == CachePragma.SERVER_THEN_CACHE) {
            this.fallbackToCache = request.isCacheable();
        }
        else {
            this.fallbackToCache = false;
        }
    }

    @Override
    public Client getClient() {
        return client;
    }

    public Request getRequest() {
        return request;
    }

    public WithinContext getWithinContext() {
        return withinContext;
    }

    public JSONParser getParser() {
        return parser;
    }

    /**
     * Indicate that the request should be cancelled. This will not be detected until the {@link #onFinish} method
     * is called.
     */
    public void cancel() {
        // Only sets a flag. The request still runs, and onFinish then skips the listener call.
        Logger.i(this, getPrefix() + "Cancelling request");
        cancel = true;
    }

    /**
     * @return <code>true</code> if the request was handled by the cache or sent to the server
     */
    @Override
    public boolean go() {
        state = State.GO;
        Logger.i(this, getPrefix() + "Executing (" + cachePragma + "): " + request);

        boolean fired = false;

        switch (cachePragma) {
            case NO_CACHE:
                fired = serverOnly();
                break;
            case CACHE_THEN_SERVER:
                fired = cacheThenServer();
                break;
            case SERVER_THEN_CACHE:
                fired = serverThenCache();
                break;
            case CACHE_ONLY:
                fired = cacheOnly();
                break;
        }

        // Covers a cache-only miss, a missing user, a duplicate in-flight request and a failed
        // submit. The listener then receives code ServerError.NOT_SUBMITTED.
        if (!fired) {
            notFired();
        }

        return fired;
    }

    /**
     * Notifies the listener, if any, that the request was abandoned.
     */
    @Override
    public void notFired() {
        if (parseCompleteListener != null) {
            // Runtime exceptions from the listener are logged so go() still returns normally.
            try {
                // A null params map with NOT_SUBMITTED marks a request that was never fired.
                parseCompleteListener.onParseComplete(withinContext.getContext(), null, ServerError.NOT_SUBMITTED);
            }
            catch (RuntimeException rte) {
                // Unexpected RTE
                Logger.e(this, getPrefix() + "Exception sending onParseComplete: " + rte);
                Logger.logException(rte);
            }
        }
    }

    // Return true if the server was called

    public boolean serverOnly() {
        // Just call the server. Returns true if entered successfully.
        return callClient();
    }

    public boolean cacheThenServer() {
        // Call the server if the cache is not able to handle the request. Returns true if call to either cache or server is entered successfully.

        // Attempt to get cached response.
        if (tryCache(false)) {
            // The cache handled it
            return true;
        }

        // Cache miss or failed to parse JSON - call the server
        return callClient();
    }

    /**
     * Identical to serverOnly here. The cache fallback happens later in onFinish, through
     * fallbackToCache.
     */
    public boolean serverThenCache() {
        return callClient();
    }

    public boolean cacheOnly() {
        // Force the use of the cache - even if the request is not marked as cacheable
        return tryCache(true);
    }

    private boolean callClient() {
        boolean fired = false;

        // Refused before registering as in-flight, so no entry is left behind for this request.
        if (request.requiresUserSession() && !BubblyApplication.getInstance().isUserPresent()) {
            // We require user, but there isn't any
            Logger.w(this, getPrefix() + "Requires session and there no user is present - ignoring request");
        }
        else {
            // A true result means a handler with the same in-flight id is already running, so this
            // one is not sent.
            if (!addInflightItem()) {
                fired = fire();
            }
        }
        return fired;
    }

    @Override
    public boolean fire() {
        boolean fired = false;

        // Call the server
        try {
            state = State.SENDING;

            Logger.i(this, getPrefix() + "Calling server");
            fired = client.getCommunicationManager().executeRequest(withinContext.getContext(), request, this);

            state = State.WAITING_FOR_RESPONSE;
        }
        catch (RuntimeException rte) {
            // Exception should not normally occur since server errors are reported via onFailure
            Logger.e(this, getPrefix() + "Failed to submit request: " + rte);
            // Dropping the entry keeps later requests with the same id from being refused as
            // duplicates.
            removeInflightItem();
        }
        return fired;
    }

    // The try cache method only calls the listener if the cache and parser handles everything
    private boolean tryCache(boolean forceUseOfCache) {

        boolean cached = false;
        if (Logger.NETWORK_DATA) {
            Logger.i(this, getPrefix() + "Trying HTTP cache");
        }

        HttpCache httpCache = HttpCache.getInstance();

        String json = httpCache.getFromHttpDiskCache(request.getURL(), request.getRequestParams(), 1);

        if (Utils.isNullOrEmpty(json)) {
            if (Logger.NETWORK_DATA) {
                Logger.d(this, getPrefix() + "... cache miss");
            }
        }
        else {
            if (Logger.JSON) {
                Logger.d(this, getPrefix() + "Using cached JSON: " + json);
            }
            else {
                Logger.d(this, getPrefix() + "Using cache");
            }

            // The JSON stored in the cache must parse correctly
            cached = parser.processJSON(json);

            // When the cache is forced, the listener is called even if the JSON did not parse,
            // with whatever the parser holds.
            if (!cached && !forceUseOfCache) {
                // The cache couldn't handle this request, but it's OK to call the server.
                Logger.w(this, getPrefix() + "JSON in cache could not be parsed. Calling server.");
            }
            else {
                // The cache was able to handle the request (or was forced to do so), so call the listener
                AsyncTask<Void, Void, Void> complete = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (parseCompleteListener != null) {
                            parseCompleteListener.onParseComplete(withinContext.getContext(), parser.getParams(), parser.getResponseCode());
                        }
                    }
                };
                complete.execute();
                cached = true;
            }
        }
        return cached;
    }

    /**
     * Called back on success if the response content received was OK.
     * This method should call {@link com.garvelin.interfaces.JSONParser#processJSON(String)}
     *
     * @param response the response string
     */
    @Override
    public void onSuccess(String response) {

        state = State.SIGNAL_SUCCESS;
        Logger.i(this, getPrefix() + "onSuccess " + (Logger.JSON ? response : ""));

        // The response is cached before parsing, so it is stored even if processJSON rejects it.
        if (request.isCacheable()) {
            // Insert into cache
            if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                Logger.d(this, getPrefix() + "Insert into cache: " + request);
            }
            HttpCache.getInstance().putJsonInHttpDiskCache(request.getURL(), request.getRequestParams(), response);
        }

        parser.processJSON(response);
        if (Logger.DETAILED_FRAMEWORK && Logger.NETWORK_DATA) {
            Logger.d(this, getPrefix() + "Finished onSuccess " + request);
        }
    }

    /**
     * Called back on failure if the response content was not OK. Sets the parser's response code from the error.
     *
     * @param error Error object
     * @param text String which may describe the failure
     */
    @Override
    public void onFailure(Throwable error, String text) {
        state = State.SIGNAL_FAIL;
        Logger.analyseException(error);

        ServerError serverError = new ServerError(error, text);
        Logger.w(this, getPrefix() + "onFailure.\n" + request + "\nResponse: " + error + "\n" + serverError);

        // onFinish passes this code to the listener and uses it to decide whether to fall back to
        // the cache.
        parser.setResponseCode(serverError.getCode());

        if (DeviceStore.showDetailedToasts()) {
            Toaster.toast(request.getClass().getSimpleName() + " failed\n" + serverError.toMultiLine());
            if (Logger.DETAILED_FRAMEWORK) {
                Logger.d(this, getPrefix() + "Finished onFailure");
            }
        }
    }

    /**
     * Called back after {@link #onSuccess} or {@link #onFailure(Throwable, String)}, as the last step of a request.
     */
    @Override
    public void onFinish() {
        boolean doCallback = false;

        // When the session was invalidated, nothing here runs. The in-flight entry stays and no
        // listener is called.
        if (isSessionInvalidated()) {
            if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                Logger.d(this, getPrefix() + "Suppressing onFinish() - session was invalidated");
            }
        }
        else {

            removeInflightItem();

            // Reaching onFinish without a success or failure signal is treated as a cancellation.
            if (cancel || state == State.SIGNAL_SUCCESS || state == State.SIGNAL_FAIL) {
                // Do nothing
            }
            else {
                // Either onSuccess or onFailure should have been called, or the request was cancelled
                Logger.i(this, getPrefix() + "Missing AsyncHttpResponseHandler onSuccess or onFail: state = " + state + ". Assuming request was cancelled");
                cancel = true;
            }

            state = State.SIGNAL_FINISHED;

            if (Logger.NETWORK_DATA) {
                Logger.i(this, getPrefix() + "onFinish() ");
            }

            if (cancel) {
                if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                    Logger.d(this, getPrefix() + "Request cancelled. Not notifying ParseCompletedListener");
                }
            }
            else if (parseCompleteListener == null) {
                if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                    Logger.d(this, getPrefix() + "onFinish() - no ParseCompletedListener.");
                }
            }
            else {

                int responseCode = parser.getResponseCode();
                boolean httpResponseSuccessful = parseCompleteListener.isHTTPResponseSuccessful(responseCode);
                // After a failed response, a cacheable SERVER_THEN_CACHE request tries the cache.
                // If that works, the listener is called from the cache and state never becomes
                // COMPLETE.
                if (!httpResponseSuccessful && fallbackToCache) {
                    // The call to the server failed - attempt to use cached value
                    if (Logger.NETWORK_DATA) {
                        Logger.i(this, getPrefix() + "Call to server failed - attempting to used cached value");
                    }
                    if (tryCache(false)) {
                        // We used the cached value - this was successful
                        if (Logger.NETWORK_DATA) {
                            Logger.i(this, getPrefix() + "...Used cached value");
                        }
                        return;
                    }
                    else {
                        // We won't use the cached value - notify of the original failure.
                        if (Logger.NETWORK_DATA) {
                            Logger.i(this, getPrefix() + "...No cached value. Using response from server");
                        }
                    }
                }

                // Not cancelled, and not in a situation where we must use cached value

                boolean validContext = withinContext.isContextValid();

                // ALWAYS calls back whatever the context validity. IF_VALID calls back only with a
                // valid context.
                if (callbackPragma == CallbackPragma.ALWAYS) {
                    // Always make callback
                    doCallback = true;
                }
                else if (validContext) {
                    // We have a valid context
                    doCallback = true;
                }

                if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Req#").append(getId()).append(" State=").append(state).append(" Issue callback? ").append(doCallback).append(": ").append("[ValidContext?").append(validContext).append(" Pragma=").append(callbackPragma).append("]");
                    Logger.i(this, sb.toString());
                }

                if (doCallback) {
                    parseCompleteListener.onParseComplete(withinContext.getContext(), parser.getParams(), responseCode);
                }
                else {
                    // The context is no longer valid, so we must not call the parseCompleteListener.
                    if (Logger.NETWORK_DATA) {
                        Logger.i(this, getPrefix() + "Invalid context - not calling onParseComplete");
                    }
                }

                if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                    Logger.d(this, getPrefix() + "Finished onFinish()");
                }
                state = State.COMPLETE;
            }
        }
    }

    /**
     * Records indicating that a request has been received of the specified type.
     *
     * @return <code>true</code> if the request cannot be fired because it is a duplicate
     *         (and was thus ignored), <code>false</code> if the request can be processed
     *         (and has thus been registered)
     */
    private boolean addInflightItem() {
        // Checking and adding under the client's monitor keeps two handlers with the same id from
        // both passing the check.
        synchronized (client) {
            // Record this request as being in progress
            String id = getInflightId();
            boolean cannotBeFired;
            if (client.isInFlight(id)) {
                if (Logger.NETWORK_DATA) {
                    Logger.d(this, getPrefix() + "Ignoring duplicate " + id + " (" + cachePragma + "): " + request);
                }
                cannotBeFired = true;
            }
            else {
                if (uniqueThreadId != null) {
                    if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                        Logger.i(this, getPrefix() + "Starting single threaded: " + uniqueThreadId + " " + request);
                    }
                }
                client.addInFlightItem(id, this);
                cannotBeFired = false;
            }
            return cannotBeFired;
        }
    }

    // Remove the request handler
    private void removeInflightItem() {
        // Same monitor as addInflightItem, so removal cannot interleave with another handler's
        // check.
        synchronized (client) {
            client.removeInFlightItem(getInflightId());
        }
        if (uniqueThreadId != null) {
            if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                Logger.i(this, getPrefix() + "Ending single threaded " + uniqueThreadId + " " + request);
            }
        }
    }

    public String getInflightId() {
        // Requests sharing a uniqueThreadId share one in-flight slot, so only one of them runs at
        // a time. Others use their own id.
        return (uniqueThreadId == null) ? getId() : uniqueThreadId;
    }

    @Override
    public String getPrefix() {
        // Built once and kept in prefix.
        if (prefix == null) {
            prefix = request.getClass().getSimpleName() + " Req#" + getId() + ": ";
        }
        return prefix;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(": ");
        sb.append("Req#").append(getId()).append(" State=").append(state).append(
                "\n  ").append(request).append(
                "\n  ").append(withinContext).append(", Valid?").append(withinContext.isContextValid()).append(
                "\n  Callback Pragma: ").append(callbackPragma).append(
                "\n  Cancelled? ").append(cancel);
        return sb.toString();
    }

    private enum State {
        CREATED, GO, SENDING, WAITING_FOR_RESPONSE, SIGNAL_SUCCESS, SIGNAL_FAIL, SIGNAL_FINISHED, COMPLETE
    }


}
