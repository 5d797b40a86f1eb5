/*
 * Sends a GET for top hashtags of the type given at construction, adding the device's country code
 * only when it is known.
 */
package com.garvelin.api.shared;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Utils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class TopHashTagsGetRequest extends RequestImpl {

	private String type;

	public TopHashTagsGetRequest(String type) {
		this.type = type;
		setHttpMethod(RequestMethod.GET);
	}

	@Override
	public String getURL() {
		return BubblyApi.getTopHashTags();
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		// The type is sent as given, while the country code below is read again each time the
		// parameters are built.
		params.put("type", type);
		String location = ContextUtils.getCountryCode();
		if (!Utils.isNullOrEmpty(location))
			params.put("country_code", location);
		return params;
	}
}
