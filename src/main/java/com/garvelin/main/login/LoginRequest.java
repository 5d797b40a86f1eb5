/*
 * Builds the POST login request for every supported sign-in method. One setter chooses the
 * authorizeNetwork code, and getURL and getRequestParams both switch on it to pick the endpoint
 * and the credential parameters. Device, locale, image-size and operator parameters are added for
 * every method. The constructor loads or creates the per-device password first, so setters that do
 * not supply a password send that device password.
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

public class LoginRequest extends RequestImpl {

	/**
	 * This stays 0 until a setter runs. With 0, getRequestParams adds no credential parameters and
	 * getURL falls back to BubblyApi.getLogin.
	 */
	private int authorizeNetwork;
	private String token;
	private String secret;
	private String userNameOrEmail;
	private String password;
	private String msisdn;
	private String validationCode;
	private String imei;

	public LoginRequest() {
		super();

		setHttpMethod(RequestMethod.POST);

		// Reuses the password stored for this device id. When there is none, the hex digits
		// of a random UUID are used and stored, e.g. "3f2a9c1b4d5e4f60a1b2c3d4e5f60718".
		password = ApplicationSessionStore.getPassword(Installation.id());
		// An empty stored value is treated like a missing one and replaced.
		if ((password == null) || (password.length() == 0)) {

			password = UUID.randomUUID().toString().replace("-", "");
			// The generated value is stored at once, so later requests on this device reuse it
			// until something else stores a different password under the same id, as LoginFragment
			// does after an email login.
			ApplicationSessionStore.storePassword(password, Installation.id());
		}
	}

	/**
	 * The caller passes the network code directly. Passing a code also resets the MSISDN and
	 * validation code to null and leaves the password untouched.
	 */
	public void setSocialParams(int authorizeNetwork, String userNameOrEmail, String token, String secret) {

		setParams(authorizeNetwork, userNameOrEmail, token, secret, null, null);
	}

	/**
	 * Uses code 4, which posts to getLoginAndSetPassword. It sends the device password from the
	 * constructor, because this setter does not change the password.
	 */
	public void setTelcoParams(String userNameOrEmail, String msisdn, String code) {

		setParams(4, userNameOrEmail, null, null, msisdn, code);
	}

	/**
	 * Unlike the other setters, this one records the login method in ApplicationSessionStore when
	 * the request is configured. It leaves userNameOrEmail unset, which case 7 never reads.
	 */
	public void setImeiParams(String imei) {

                this.authorizeNetwork=7;
                this.imei=imei;
                ApplicationSessionStore.setLoginMethod(authorizeNetwork);
	}


	/**
	 * Overwrites all six fields on every call, so the last setter called wins. The password and
	 * IMEI fields are not touched here.
	 */
	private void setParams(int authorizeNetwork, String userNameOrEmail, String token, String secret, String msisdn, String code) {

		this.authorizeNetwork = authorizeNetwork;
		this.userNameOrEmail = userNameOrEmail;
		this.token = token;
		this.secret = secret;
		this.msisdn = msisdn;
		this.validationCode = code;
	}

	/**
	 * Replaces the constructor's device password with the typed one for this request only. It is
	 * not stored here.
	 */
	public void setEmailParams(String userNameOrEmail, String password) {

		this.authorizeNetwork = 6;
		this.userNameOrEmail = userNameOrEmail;
		this.password = password;
	}

	@Override
	public boolean requiresUserSession() {
		return false;
	}

	@Override
	public RequestParams getRequestParams() {

		RequestParams params = super.getRequestParams();
		params.put("channel", "26");
		params.put("api_version", "6");

		String operatorCode = ContextUtils.getSimOperator();
		// The operator code is sent only when non-empty, and the country code only when non-null.
		// The locale is sent unconditionally.
		if (Utils.isNullOrEmpty(operatorCode) == false)
			params.put("operator_code", operatorCode);

		params.put("audio_redirect", "false");
		params.put("device_id", Installation.id());
		params.put("post_image_sizes", ServerImageManager.getPostImageSizes());
		params.put("profile_image_sizes", ServerImageManager.getProfileImageSizes());

		String cc = ContextUtils.getCountryCode();
		if (cc != null)
			params.put("country_code", cc);

		params.put("locale", ContextUtils.getLocale());
		
		// 1 Facebook, 2 Twitter, 3 Google, 4 telco, 5 Yahoo, 6 e-mail, 7 IMEI
		switch (authorizeNetwork) {

			case 1:
				params.put("facebook_token", token);
				break;

			case 4:
				// With false, only an identifier containing "@" is sent, as email. A plain user
				// name is dropped for telco login.
				addEmail(params, false);
				params.put("msisdn", msisdn);
				params.put("msisdn_code", validationCode);
				params.put("password", password);
				break;

			case 2:
				params.put("twitter_token", token);
				params.put("twitter_secret", secret);
				break;

			case 3:
				addEmail(params, false);
				params.put("google_token", token);
				break;

			case 5:
				params.put("yj_token", token);
				break;

			case 6:
				addEmail(params, true);
				params.put("password", password);
				break;

			case 7:
				// The IMEI login sends a fixed user name and the device password from the
				// constructor.
				params.put("imei", imei);
				params.put("user_name", "sample_user");
				params.put("password", password);
				break;
		}

		params.put("is_smartpass", String.valueOf(true));
		params.put("resolution", Integer.toString(ContextUtils.DisplayType()));

		return params;
	}

	/**
	 * userNameOrEmail must be non-null here, so network codes 3, 4 and 6 need a setter that
	 * supplied an identifier.
	 */
	private void addEmail(RequestParams params, boolean addUserName) {

		if (userNameOrEmail.contains("@")) {

			params.put("email", userNameOrEmail);
		}
		else if (addUserName) {

			params.put("user_name", userNameOrEmail);
		}
	}

	@Override
	public String getURL() {

		String url;

		// Code 6 and any unset or unknown code fall to the default BubblyApi.getLogin endpoint.
		switch (authorizeNetwork) {

			case 1:
				url = BubblyApi.getLoginFacebook();
				break;

			case 3:
				url = BubblyApi.getLoginGoogle();
				break;

			case 7:
				url = BubblyApi.getLoginQuick();
				break;

			case 4:
				url = BubblyApi.getLoginAndSetPassword();
				break;

			case 2:
				url = BubblyApi.getLoginTwitter();
				break;

			case 5:
				url = BubblyApi.getLoginYahoo();
				break;

			default:
				url = BubblyApi.getLogin();
				break;
		}

		return url;
	}

}
