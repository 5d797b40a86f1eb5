/*
 * Builds a POST request to the set-password endpoint that carries a user id and a new password as
 * form parameters.
 */
package com.garvelin.main.preferences;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class PasswordChangeRequest extends RequestImpl {

	private String password = null;
	private String user_id = null;
	
	public PasswordChangeRequest(String user_id, String password) {
		super();
		setHttpMethod(RequestMethod.POST);
		this.password = password;
		this.user_id = user_id;
	}

	@Override
	public String getURL() {
		return BubblyApi.setPassword();
	}
	
	@Override
	public RequestParams getRequestParams() {
		// Starts from the parameters the base request returns and adds both keys to that same
		// object.
		RequestParams rq = super.getRequestParams();	
		rq.put("user_id", user_id);
		rq.put("password", password);
		return rq;		
	}
	
}
