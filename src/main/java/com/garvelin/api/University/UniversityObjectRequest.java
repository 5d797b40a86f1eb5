/*
 * Builds a GET request to the university-object endpoint. It adds a "resolution" parameter to the
 * base parameters. The value is the current display type written as a decimal string, so it is
 * read each time the parameters are built.
 */
package com.garvelin.api.University;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class UniversityObjectRequest extends RequestImpl{

	public UniversityObjectRequest() {
		setHttpMethod(RequestMethod.GET);
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("resolution",Integer.toString(ContextUtils.DisplayType()));
		return params;
	}
	
	
	@Override
	public String getURL() {
		return BubblyApi.getUniversityObject();
	}

}
