/*
 * A POST request that sends the new email address as "new_email" to the URL from
 * BubblyApi.getRequestEmailChange().
 */
package com.garvelin.main.shared;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class RequestEmailChangeRequest extends RequestImpl {
	private String mEmail;

	public RequestEmailChangeRequest(String pEmail) {
		setHttpMethod(RequestMethod.POST);
		mEmail = pEmail;
	}

	@Override
	public RequestParams getRequestParams() {
		// Starting from the superclass parameters keeps whatever RequestImpl already adds before
		// the email is put in.
		RequestParams params = super.getRequestParams();

		params.put("new_email", mEmail);

		return params;
	}

	@Override
	public String getURL() {
		return BubblyApi.getRequestEmailChange();
	}
}
