/*
 * Builds a GET request to the app subscription address from BubblyApi, adding a fixed channel
 * value to the parameters the base request builds.
 */
package com.garvelin.api.purchase;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class AppSubscriptionRequest extends RequestImpl {

	public AppSubscriptionRequest() {
		setHttpMethod(RequestMethod.GET);
	}

	@Override
	public String getURL() {
		return BubblyApi.getAppSubscription();
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("channel", "26");
		return params;
	}

}
