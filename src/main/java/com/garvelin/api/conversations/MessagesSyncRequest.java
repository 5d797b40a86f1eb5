/*
 * Sends a GET to the message sync endpoint with the sync time as "sync_ts" and a page "limit".
 */
package com.garvelin.api.conversations;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class MessagesSyncRequest extends RequestImpl{
	private String syncTime;
	private int limit;
	
	public MessagesSyncRequest(String syncTime, int limit) {
		setHttpMethod(RequestMethod.GET);
		this.syncTime = syncTime;
		this.limit = limit;
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params=super.getRequestParams();
		params.put("sync_ts", syncTime);	
		// The limit is sent unchecked as a decimal string. For example, 50 becomes "50", and zero
		// or a negative value is sent as given.
		params.put("limit", String.valueOf(limit));
		return params;
	}
	
	 @Override
	public String getURL() {		
		return BubblyApi.getSyncMessages();
	}
}
