/*
 * Abstract base for Request objects that holds the HTTP method and a cacheable flag; subclasses
 * supply the URL and may override the parameters. Idempotency, cacheability and validation are all
 * derived from the method set through setHttpMethod.
 */
package com.garvelin.net;

import com.garvelin.interfaces.Request;
import com.garvelin.utils.Utils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public abstract class RequestImpl implements Request {

    private boolean cacheable = true;
    private RequestMethod mRequestMethod = null;

    @Override
    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    @Override
    public RequestParams getRequestParams() {
        // Returns a fresh, empty set on each call; subclasses that send parameters override this.
        return new RequestParams();
    }

    @Override
    public void setHttpMethod(RequestMethod requestMethod) {
        this.mRequestMethod = requestMethod;
    }

    @Override
    public RequestMethod getHttpMethod() {
        return mRequestMethod;
    }

    @Override
    public boolean isIdempotent() {
        // Only GET counts as idempotent; an unset (null) method does not.
        return (getHttpMethod() == RequestMethod.GET);
    }

    @Override
    public boolean isCacheable() {
        // A request is cacheable only when its method is GET and the flag has not been cleared by
        // setCacheable(false).
        return isIdempotent() && cacheable;
    }

    @Override
    public boolean requiresUserSession() {
        return true;
    }

    @Override
    public void validate() {
        if (mRequestMethod == null) {
            throw new IllegalStateException("Missing HTTP Request Method in " + this);
        }
        if (Utils.isNullOrEmpty(getURL())) {
            throw new IllegalStateException("Missing URL in " + this);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The format is the class name, the method, the URL, then '?' and the parameters. The '?'
        // is added whenever getRequestParams is non-null, including the empty default.
        sb.append(getClass().getSimpleName()).append(": ").append(getHttpMethod()).append(' ').append(getURL());
        RequestParams params = getRequestParams();
        if (params != null) {
            sb.append('?').append(params.toString());
        }
        return sb.toString();
    }
}
