/*
 * Fetches categories with a GET, passing the caller's country code and the device locale as
 * parameters.
 */
package com.garvelin.api.shared;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class CategoriesGetRequest extends RequestImpl {

	private String mCnt;

	public CategoriesGetRequest(String pCnt) {
		setHttpMethod(RequestMethod.GET);
		mCnt = pCnt;
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		// The caller supplies this country code, whereas the hashtag requests read it from
		// ContextUtils and leave it out when empty.
		params.put("country_code", mCnt);
		params.put("locale",ContextUtils.getLocale());

		return params;
	}
	   @Override
	    public String getURL() {
	        return BubblyApi.getCategories();
	    }
}
