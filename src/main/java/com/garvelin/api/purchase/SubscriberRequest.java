/*
 * Posts the operator code and country code given at construction to the subscription pack detail
 * endpoint. Unlike the purchase requests, it adds no channel value.
 */
package com.garvelin.api.purchase;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class SubscriberRequest extends RequestImpl {

	/**
	 * opcodeis and coun are set once in the constructor and sent unchanged as operator_code and
	 * country_code.
	 */
	String opcodeis, coun;

	public SubscriberRequest(String opcode, String countrycode) {
		opcodeis = opcode;
		coun = countrycode;
		setHttpMethod(RequestMethod.POST);

	}

	@Override
	public String getURL() {
		return BubblyApi.getSubscribePackDetail();
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("operator_code", opcodeis);
		params.put("country_code", coun);
		return params;
	}

}
