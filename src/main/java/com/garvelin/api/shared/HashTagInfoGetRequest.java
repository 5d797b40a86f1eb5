/*
 * Sends a GET for hashtag info, adding the device's country code as a parameter only when
 * ContextUtils supplies one.
 */
package com.garvelin.api.shared;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Utils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class HashTagInfoGetRequest extends RequestImpl {

	public HashTagInfoGetRequest() {
		setHttpMethod(RequestMethod.GET);
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		String location = ContextUtils.getCountryCode();
		// A null or empty code is left out entirely rather than sent as an empty value.
		if (!Utils.isNullOrEmpty(location))
			params.put("country_code", location);
		return params;
	}

	@Override
	public String getURL() {
		return BubblyApi.getHashTagInfo();
	}

}
