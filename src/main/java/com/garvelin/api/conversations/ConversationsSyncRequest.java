/*
 * Sends a GET to the conversation sync endpoint with the caller's sync time as the "sync_ts"
 * parameter.
 */
package com.garvelin.api.conversations;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class ConversationsSyncRequest extends RequestImpl {

	/**
	 * Passed through as given; no format check or conversion is done here.
	 */
	private String syncTime;

	public ConversationsSyncRequest(String syncTime) {
		setHttpMethod(RequestMethod.GET);
		this.syncTime = syncTime;
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("sync_ts", syncTime);
		return params;
	}

	@Override
	public String getURL() {
		return BubblyApi.getSyncConversations();
	}
}
