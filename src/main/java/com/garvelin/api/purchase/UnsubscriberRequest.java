/*
 * Matches SubscriberRequest field for field but posts to the unsubscribe pack detail endpoint,
 * sending the operator and country codes given at construction.
 */
package com.garvelin.api.purchase;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class UnsubscriberRequest extends RequestImpl {

	String opcodeis, coun;

	public UnsubscriberRequest(String opcode, String countrycode) {
		opcodeis = opcode;
		coun = countrycode;
		setHttpMethod(RequestMethod.POST);

	}

	@Override
	public String getURL() {
		return BubblyApi.getUnSubscribePackDetail();
	}

	@Override
	public RequestParams getRequestParams() {
		// The parameter names are the same as in the subscribe request, so only the URL tells the
		// two requests apart.
		RequestParams params = super.getRequestParams();
		params.put("operator_code", opcodeis);
		params.put("country_code", coun);
		return params;
	}

}
