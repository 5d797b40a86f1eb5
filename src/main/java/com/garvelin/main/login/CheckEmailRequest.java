/*
 * Builds an unauthenticated GET request to the BubblyApi check-email endpoint. It sends the given
 * address as the "email" parameter.
 */
package com.garvelin.main.login;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class CheckEmailRequest extends RequestImpl {

	private String email;

	public CheckEmailRequest(String email) {
		super();

		setHttpMethod(RequestMethod.GET);
		this.email = email;
	}

	@Override
	public boolean requiresUserSession() {
		return false;
	}

	@Override
	public String getURL() {

		return BubblyApi.checkEmail();
	}

	@Override
	public RequestParams getRequestParams() {

		// Adds the field to the parameters from RequestImpl rather than replacing them, so any
		// base parameters are still sent.
		RequestParams params = super.getRequestParams();
		params.put("email", email);
		return params;
	}

}
