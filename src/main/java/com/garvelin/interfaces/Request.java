/*
 * Describes one HTTP call: URL, parameters and method, caching and idempotency flags, whether it
 * needs a user session, and a validate hook.
 */
package com.garvelin.interfaces;

import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public interface Request {
	String getURL();
	RequestParams getRequestParams();
	
	RequestMethod getHttpMethod();
	void setHttpMethod(RequestMethod method);

	void setCacheable(boolean val);
	boolean isCacheable();
	boolean isIdempotent();
	
	boolean requiresUserSession();
	void validate();
}
