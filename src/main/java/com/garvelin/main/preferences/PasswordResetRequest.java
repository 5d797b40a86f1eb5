/*
 * Builds a POST request that asks the server to start a password reset, sending one form parameter
 * that holds either a user name or an email.
 */
package com.garvelin.main.preferences;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class PasswordResetRequest extends RequestImpl {

	private String userNameOrEmail = null;

	public PasswordResetRequest(String userNameOrEmail) {
		super();
		setHttpMethod(RequestMethod.POST);
		this.userNameOrEmail = userNameOrEmail;
	}
	
	@Override
	public boolean requiresUserSession() {
		return false;
	}

	@Override
	public String getURL() {		
		return BubblyApi.getRequestPasswordReset();
	}
	
	@Override
	public RequestParams getRequestParams() {
		RequestParams rq = super.getRequestParams();
		rq.put("user_name_or_email", userNameOrEmail);
		return rq;	
	}	
}
