/*
 * Builds an unauthenticated GET request for the available login methods. It describes the device
 * with its country code, SIM operator, a fixed channel and the app version, and sends these to the
 * BubblyApi login-methods endpoint.
 */
package com.garvelin.main.login;

import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class GetLoginMethodsRequest extends RequestImpl {

	public GetLoginMethodsRequest() {
		super();

		setHttpMethod(RequestMethod.GET);
	}

	@Override
	public boolean requiresUserSession() {
		return false;
	}

	@Override
	public RequestParams getRequestParams() {

		RequestParams params = super.getRequestParams();

		String countryCode = ContextUtils.getCountryCode();
		// The country and operator codes are optional: each is sent only when ContextUtils returns
		// a non-null value.
		if (countryCode != null)
			params.put("country_code", countryCode);

		String operatorCode = ContextUtils.getSimOperator();
		if (operatorCode != null)
			params.put("operator_code", operatorCode);

		// The channel value "26" is the same one LoginRequest sends.
		params.put("channel", "26");
		params.put("app_version", BubblyApplication.getInstance().getApplicationVersion());

		return params;
	}

	@Override
	public String getURL() {

		return BubblyApi.getloginMethods();
	}

}
