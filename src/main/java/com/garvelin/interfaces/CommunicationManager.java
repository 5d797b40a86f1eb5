/*
 * Contract for the layer that runs Request objects through an AsyncHttpClient, holds the session
 * token and sync state, and reacts to network changes and session renewal.
 */
package com.garvelin.interfaces;

import android.content.Context;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.HttpResponse;

public interface CommunicationManager
{
	/**
	 * Negative error codes; -10 and -11 match NO_USER and LOGOUT in
	 * SessionRenewalCompleteCallback, but -12 here is ERROR_PARSE while there it is NETWORK_ERROR,
	 * so the two sets are not interchangeable.
	 */
	static final int ERROR_NO_USER = -10;
	static final int ERROR_LOGOUT = -11;
	static final int ERROR_PARSE = -12;
	static final int ERROR_NETWORK = -13;
	static final int ERROR_FAILED = -14;
	NetworkConfig getNetworkConfig();
	boolean executeRequest(Context ctx, Request request, AsyncHttpResponseHandler handler);
	void sync();
	/**
	 * Overload whose callback receives onComplete, or onError with an error code.
	 */
	void sync(SynchronizationCallback callback);
	String getSessionToken();
	void notifyNetworkChanged(NetworkInfo info);

	void renewSession(SessionRenewalCompleteCallback callback);

	/**
	 * Declares the checked RenegotiatingCommunicationChannelException, so every caller must catch
	 * or declare it.
	 */
	void processResponse(AsyncHttpResponseHandler response, HttpResponse resp) throws RenegotiatingCommunicationChannelException;
	AsyncHttpClient getAsyncClient();

	/**
	 * @param userAgent
	 */
	void setUserAgent(String userAgent);
	
	void resetUserAgent();

	void forceSyncRestart();
	
	/**
	 * Cancel any stored requests
	 * @param context The calling context
	 */
	void cancelRequests(Context context);
	boolean isSocketConnected();

	void setNetworkDelay(int networkDelay);

	/**
	 * Reset the communication manager's internal state
	 * @param ctx The calling context
	 */
	void reset(Context ctx);
}
