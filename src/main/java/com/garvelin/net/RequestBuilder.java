package com.garvelin.net;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.BubblyPreferenceActivity;
import com.garvelin.interfaces.JSONParser;
import com.garvelin.interfaces.ProgressListener;
import com.garvelin.interfaces.Request;
import com.garvelin.utils.Logger;

import twitter4j.internal.http.RequestMethod;

public class RequestBuilder {

    /**
     * Shared by every builder created through request(); it stays null until setClient runs, and
     * request() refuses to build before then.
     */
    private static ClientImpl classClient;

    private ClientImpl client;
    /**
     * Cleared when the container has already expired at within() time; go() only logs a warning
     * about it.
     */
    private boolean contextValid = true;
    private String uniqueThreadId;
    private WithinContext withinContext;
    private JSONParser parser;
    private ParseCompletedListener parseCompleteListener;
    private Request request;
    /**
     * Set by go(); after that, validateSeal makes the guarded setters throw, so a sent request
     * can't be altered through this builder.
     */
    private boolean sealed = false;
    private CachePragma cachePragma = CachePragma.NO_CACHE;
    private CallbackPragma callbackPragma = CallbackPragma.IF_VALID;
    private ProgressListener progressListener;


    private RequestBuilder(ClientImpl client, Request request) {
        if (request == null) {
            throw new NullPointerException("Missing Request object");
        }
        this.client = client;
        this.request = request;
        this.callbackPragma = (request.isIdempotent()) ? CallbackPragma.IF_VALID : CallbackPragma.ALWAYS;
    }

    static void setClient(ClientImpl client) {
        classClient = client;
    }

    /**
     * Re-runs an existing handler with its own stored request and context. A RuntimeException
     * while queuing is logged and swallowed, so the caller gets no signal that queuing failed.
     */
    public static void go(CachedResponseHandler handler) {
        Context context = handler.getWithinContext().getContext();
        Request request = handler.getRequest();

        Logger.i(RequestBuilder.class.getSimpleName(), "Handler " + handler.getClass().getSimpleName() + " executing request: " + request);
        try {
            classClient.getCommunicationManager().executeRequest(context, request, handler);
        } catch (RuntimeException e) {
            Logger.e(RequestBuilder.class.getSimpleName(), "Failed to add request: " + e);
        }

    }

    public static RequestBuilder request(Request request) {
        if (classClient == null) {
            throw new NullPointerException("Client has not been configured. Use RequestBuilder.setClient()");
        }
        return new RequestBuilder(classClient, request);
    }

    private void validateAndSetContext(WithinContext withinContext) {
        validateSeal();
        // within() may be called at most once per builder, whichever overload is used.
        if (this.withinContext != null) {
            throw new IllegalStateException(".within() has already been called on this builder");
        }

        // Checked before isContextValid, because the activity-backed contexts call methods on the
        // wrapped object there.
        if (withinContext.getWithin() == null) {
            throw new NullPointerException("Within requires a non-null argument");
        }

        // An expired container doesn't stop the chain; the builder is still bound to it, and the
        // flag is kept for go().
        if (!withinContext.isContextValid()) {
            Logger.e(this, "REQUEST WILL NEVER BE SENT: The container has already expired: " + withinContext);
            contextValid = false;
        }

        this.withinContext = withinContext;
    }

    public RequestBuilder within(BubblyPreferenceActivity activity) {
        WithinContext within = new WithinPreferenceActivityContext(activity);
        validateAndSetContext(within);
        return this;
    }

    public RequestBuilder within(BubblyActivity activity) {
        WithinContext within = new WithinActivityContext(activity);
        validateAndSetContext(within);
        return this;
    }

    public RequestBuilder within(BubblyFragment fragment) {
        WithinContext within = new WithinFragmentContext(fragment);
        validateAndSetContext(within);
        return this;
    }

    public RequestBuilder within(View view) {
        WithinContext within = new WithinViewContext(view);
        validateAndSetContext(within);
        return this;
    }

    public RequestBuilder within(ArrayAdapter<?> adapter) {
        WithinContext within = new WithinAdapterContext(adapter);
        validateAndSetContext(within);
        return this;
    }

    public RequestBuilder singleThreaded(String uniqueId) {
        this.uniqueThreadId = uniqueId;
        return this;
    }

    /**
     * Writes straight to the Request rather than to builder state, so the flag lives on the
     * request object itself. RequestImpl then reports isCacheable false even for a GET.
     */
    public RequestBuilder dontCache() {
        request.setCacheable(false);
        return this;
    }

    public RequestBuilder parsedBy(JSONParser parser) {
        validateSeal();
        this.parser = parser;
        return this;
    }

    public RequestBuilder notifying(ParseCompletedListener responseHandler) {
        validateSeal();
        boolean always = responseHandler instanceof AlwaysCallBackPragma;
        boolean ifValid = responseHandler instanceof OnlyValidCallBackPragma;
        if (always && ifValid) {
            throw new IllegalStateException("ParseCompletedListener can implement only AlwaysCallBackPragma or OnlyValidCallBackPragma, but not both");
        } else if (always) {
            callbackPragma = CallbackPragma.ALWAYS;
        } else if (ifValid) {
            callbackPragma = CallbackPragma.IF_VALID;
        }

        this.parseCompleteListener = responseHandler;
        return this;
    }

    public RequestBuilder alwaysNotify(boolean always) {
        validateSeal();
        callbackPragma = (always) ? CallbackPragma.ALWAYS : CallbackPragma.IF_VALID;
        return this;
    }

    public RequestBuilder progress(ProgressListener progressListener) {
        validateSeal();
        this.progressListener = progressListener;
        return this;
    }

    public RequestBuilder cachePragma(CachePragma pragma) {
        validateSeal();
        if ((request.getHttpMethod() != RequestMethod.GET) && (pragma != CachePragma.NO_CACHE)) {
            throw new IllegalStateException("Only GET methods can be cached");
        }
        this.cachePragma = pragma;
        return this;
    }

    public CachedResponseHandler go() {

        if (this.request == null) {
            throw new NullPointerException("No request was specified");
        }

        if (!contextValid) {
            Logger.w(this, "Context is not valid - cowardly refusing to execute request");
        }

        // validate throws before sealed is set, so a request missing its method or URL leaves the
        // builder unsealed.
        request.validate();
        this.sealed = true;

        // Defaults for unset parts are the application as container, a listener that only logs,
        // and the generic parser.
        if (withinContext == null) {
            this.withinContext = new WithinApplicationContext();
        }
        if (parseCompleteListener == null) {
            this.parseCompleteListener = new SimpleParseCompletedListener();
        }
        if (parser == null) {
            this.parser = new GenericParser();
        }

        CachedResponseHandler asyncHandler = new CachedResponseHandler(client, uniqueThreadId, withinContext, request, parser, parseCompleteListener, cachePragma, callbackPragma);

        if (progressListener != null) {
            asyncHandler.setUploadProgressListener(progressListener);
        }

        // The handler reports whether it actually sent the request; when it didn't, go() returns
        // null instead of the handler.
        Boolean requestSent = asyncHandler.go();
        if (!requestSent) {
            asyncHandler = null;
        }
        return asyncHandler;
    }

    private void validateSeal() {
        if (this.sealed) {
            throw new IllegalStateException("This request has already been processed");
        }
    }
}
