/*
 * Builds an unauthenticated GET request for sign-up information. Callers first record one identity
 * with a setter: email, email plus MSISDN, or a Google, Facebook, Twitter or Yahoo credential.
 * getRequestParams then sends only one identity, chosen in a fixed priority order, along with the
 * profile image sizes and device locale data.
 */
package com.garvelin.main.login;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.shared.ServerImageManager;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Utils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class GetSignUpInfoRequest extends RequestImpl {

	private String email = null;
	private String msisdn = null;
	private String facebookToken = null;
	private String googleToken = null;
	private String twitterToken = null;
	private String twitterSecret = null;
	private String yahooToken = null;

	public GetSignUpInfoRequest() {
		super();

		setHttpMethod(RequestMethod.GET);
	}

	@Override
	public boolean requiresUserSession() {
		return false;
	}

	public void setEmailAddress(String email) {

		this.email = email;
	}

	/**
	 * This setter assigns both the email and the MSISDN. Both are sent only when no social token
	 * was set.
	 */
	public void setMSISDN(String email, String msisdn) {

		this.email = email;
		this.msisdn = msisdn;
	}

	public void setFacebookToken(String token) {

		this.facebookToken = token;
	}

	public void setGoogleToken(String token, String email) {

		this.email = email;
		this.googleToken = token;
	}

	public void setYahooToken(String token, String email) {

		this.email = email;
		this.yahooToken = token;
	}

	/**
	 * Both values are needed. A token without a secret is skipped in getRequestParams, which then
	 * falls through to the Yahoo branch or the email/MSISDN branch.
	 */
	public void setTwitterAuth(String token, String secret) {

		this.twitterToken = token;
		this.twitterSecret = secret;
	}

	@Override
	public String getURL() {

		return BubblyApi.getSignUpInfo();
	}

	@Override
	public RequestParams getRequestParams() {

		RequestParams params = super.getRequestParams();
		params.put("profile_image_sizes", ServerImageManager.getProfileImageSizes());

		// The setters never clear one another, so the first match wins: Google, then Facebook,
		// then Twitter, then Yahoo, then the fallback. For example, if both setGoogleToken and
		// setFacebookToken were called, only email and google_token are sent.
		if (googleToken != null) {

			params.put("email", email);
			params.put("google_token", googleToken);
		}
		else if (facebookToken != null) {

			params.put("facebook_token", facebookToken);
		}
		else if ((twitterToken != null) && (twitterSecret != null)) {

			params.put("twitter_token", twitterToken);
			params.put("twitter_secret", twitterSecret);
		}
		else if (yahooToken != null) {

			params.put("email", email);
			params.put("yj_token", yahooToken);
		}
		else {

			params.put("email", email);
			params.put("msisdn", msisdn);
		}

		String operatorCode = ContextUtils.getSimOperator();
		// The operator code is sent only when it is neither null nor empty. The country code and
		// locale below are added without a check.
		if (Utils.isNullOrEmpty(operatorCode) == false)
			params.put("operator_code", operatorCode);

		params.put("country_code", ContextUtils.getCountryCode());
		params.put("locale", ContextUtils.getLocale());
		params.put("is_smartpass", String.valueOf(true));

		return params;
	}

}
