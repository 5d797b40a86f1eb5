/*
 * Builds a POST that renames a user: BubblyApi builds the URL from the old name, and the new name
 * is added as "user_name" to whatever parameters RequestImpl already supplies.
 */
package com.garvelin.main.preferences;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class UsernameChangeRequest extends RequestImpl {

	private String OldUserName = null;
	private String NewUserName = null;

	public UsernameChangeRequest(String OldUserName, String NewUserName) {
		setHttpMethod(RequestMethod.POST);
		this.OldUserName = OldUserName;
		this.NewUserName = NewUserName;
	}

	@Override
	public String getURL() {
		return BubblyApi.getUpdateUserName(OldUserName);
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("user_name", NewUserName);
		return params;
	}

}
