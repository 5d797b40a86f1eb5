/*
 * Builds the PUT request that creates a new account without a user session. Each set…Params method
 * fills the fields for one sign-up route. getRequestParams sends the common device and account
 * fields, then exactly one credential group, picked by checking the Facebook, Twitter, Google and
 * Yahoo tokens in that order before falling back to email or phone number. The constructor loads
 * or creates one password per installation.
 */
package com.garvelin.main.login;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.shared.ServerImageManager;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Installation;
import com.garvelin.utils.Utils;
import com.loopj.android.http.RequestParams;

import java.util.UUID;

import twitter4j.internal.http.RequestMethod;

public class UserCreateRequest extends RequestImpl {
	private String emailId;
	private String msisdn;
	private String code;
	private String displayName;
	private String userName;
	private String facebookToken;
	private String profileUrl;

	private String twitterToken, twitterSecret;
	private String googleToken;
	private String yahooToken;
	private String followerIds;
	/**
	 * Sent only in the Twitter branch, as the text "true" or "false".
	 */
	private boolean likeBubbly;
	private String operatorCode;
	private String password;

	public UserCreateRequest() {
		setHttpMethod(RequestMethod.PUT);
		// One password is kept per installation. If none is stored, the hex digits of a
		// random UUID are stored and reused on later attempts.
		password = ApplicationSessionStore.getPassword(Installation.id());
		if (password == null || password.length() == 0) {
			// A random UUID is 36 characters long; removing its 4 dashes leaves 32 hex digits.
			password = UUID.randomUUID().toString().replace("-", "");
			ApplicationSessionStore.storePassword(password, Installation.id());
		}
	}

	@Override
	public boolean requiresUserSession() {
		return false;
	}

	public void setFacebookParams(String userName, String name, String token, String followerIds, String profileUrl) {
		this.userName = userName;
		this.displayName = name;
		this.facebookToken = token;
		this.followerIds = followerIds;
		this.profileUrl = profileUrl;
	}

	public void setTwitterParams(String userName, String name, String twitterToken, String twitterSecret, boolean likeBubbly, String followerIds, String profileUrl) {
		this.userName = userName;
		this.displayName = name;
		this.twitterToken = twitterToken;
		this.twitterSecret = twitterSecret;
		this.likeBubbly = likeBubbly;
		this.followerIds = followerIds;
		this.profileUrl = profileUrl;
	}

	public void setGoogleParams(String userName, String name, String emailId, String token, String followerIds, String profileUrl) {
		this.userName = userName;
		this.displayName = name;
		this.emailId = emailId;
		this.googleToken = token;
		this.followerIds = followerIds;
		this.profileUrl = profileUrl;
	}

	/**
	 * Replaces the per-installation password with the given one and stores it over the earlier
	 * value.
	 */
	public void setEmailParams(String userName, String emailId, String Password) {
		this.userName = userName;
		this.emailId = emailId;
		this.password = Password;
		ApplicationSessionStore.storePassword(password, Installation.id());
	}

	public void setTelcoParams(String userName, String name, String emailId, String msisdn, String code, String operatorCode, String followerIds) {
		this.userName = userName;
		this.displayName = name;
		this.emailId = emailId;
		this.msisdn = msisdn;
		this.code = code;
		this.operatorCode = operatorCode;
		this.followerIds = followerIds;
	}

	/**
	 * Sets no profile URL, so image_url is sent as null for Yahoo.
	 */
	public void setYahooParams(String userName, String name, String emailId, String token, String followerIds) {
		this.displayName = name;
		this.userName = userName;
		this.followerIds = followerIds;
		this.emailId = emailId;
		this.yahooToken = token;
	}

	/**
	 * Takes the display name from the local part of the primary email ("ann@host" gives "ann");
	 * with no email it uses a fixed address and the username as the display name.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
		String email = ContextUtils.getPrimaryEmail();
		if (Utils.isNullOrEmpty(email)) {
			emailId = "appsupport@mail.example";
			displayName = userName;
		} else {
			displayName = email.split("@")[0];
			emailId = email;
		}
	}

	@Override
	public String getURL() {
		return BubblyApi.getCreateUser();
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("profile_image_sizes", ServerImageManager.getProfileImageSizes());
		String locale = ContextUtils.getCountryCode();
		// country_code is left out when no country code is known.
		if (locale != null) {
			params.put("country_code", locale);
		}
		params.put("locale", ContextUtils.getLocale());
		String imei = ContextUtils.getDeviceId();
		// Falls back to the installation id when no device id is available, so imei is never
		// empty.
		if (Utils.isNullOrEmpty(imei)) {
			imei = Installation.id();
		}
		params.put("imei", imei);
		params.put("device_id", Installation.id());
		params.put("channel", "26");
		params.put("api_version", "6");
		params.put("audio_redirect", "false");

		params.put("user_name", userName);
		params.put("display_name", displayName);
		params.put("follow_user_ids", followerIds);
		params.put("image_url", profileUrl);
		params.put("post_image_sizes", ServerImageManager.getPostImageSizes());
		params.put("profile_image_sizes", ServerImageManager.getProfileImageSizes());
		// Only the first matching group is sent; Twitter needs both token and secret, and the
		// Facebook and Twitter groups carry no password.
		if (facebookToken != null) {
			params.put("facebook_token", facebookToken);
			params.put("email", emailId);
		} else if (twitterSecret != null && twitterToken != null) {
			params.put("twitter_secret", twitterSecret);
			params.put("twitter_token", twitterToken);
			params.put("like_bubbly", likeBubbly ? "true" : "false");
		} else if (googleToken != null) {
			params.put("google_token", googleToken);
			params.put("email", emailId);
			params.put("password", password);
		} else if (yahooToken != null) {
			params.put("yj_token", yahooToken);
			params.put("email", emailId);
			params.put("password", password);
		} else if (emailId != null || msisdn != null) {
			params.put("email", emailId);
			params.put("msisdn", msisdn);
			params.put("msisdn_code", code);
			params.put("password", password);
			params.put("operator_code", operatorCode);
		}
		params.put("is_smartpass", String.valueOf(true));
		return params;
	}
}
