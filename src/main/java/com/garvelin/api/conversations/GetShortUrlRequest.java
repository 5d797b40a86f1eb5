/*
 * Sends a POST to the short-url endpoint with the long url as the "url" parameter. It overrides
 * requiresUserSession to return false, so this request does not need a user session.
 */
package com.garvelin.api.conversations;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class GetShortUrlRequest extends RequestImpl {

	private String url;

	public GetShortUrlRequest(String url) {
		setHttpMethod(RequestMethod.POST);
		this.url = url;
	}


	@Override
	public boolean requiresUserSession() {
		return false;
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("url", url);
		return params;
	}

	@Override
	public String getURL() {
		return BubblyApi.getShortUrl();
	}
}
