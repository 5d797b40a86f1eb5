/*
 * Builds an unauthenticated GET request to the BubblyApi check-user-name endpoint. It sends the
 * candidate name under the parameter "user_name"; CheckUserNameParserAsync reads the matching
 * response.
 */
package com.garvelin.main.login;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class CheckUserNameRequest extends RequestImpl {

	private String username;

	public CheckUserNameRequest(String username) {
		super();

		setHttpMethod(RequestMethod.GET);
		this.username = username;
	}

	@Override
	public boolean requiresUserSession() {
		return false;
	}

	@Override
	public String getURL() {

		return BubblyApi.getCheckUserName();
	}

	@Override
	public RequestParams getRequestParams() {

		// Extends the base RequestImpl parameters instead of building a new set.
		RequestParams params = super.getRequestParams();
		params.put("user_name", username);
		return params;
	}

}
