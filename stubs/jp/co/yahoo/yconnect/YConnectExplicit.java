// Stand-in for Yahoo! JAPAN YConnect's YConnectExplicit: reads the authorization callback, then answers as the stand-in's one Yahoo user without reaching Yahoo.
package jp.co.yahoo.yconnect;

import android.net.Uri;

import jp.co.yahoo.yconnect.core.oauth2.AuthorizationException;
import jp.co.yahoo.yconnect.core.oidc.UserInfoObject;

public class YConnectExplicit {

	private static final String EMAIL = "yahoo.standin@mail.example";
	private static final String NAME = "Yahoo Stand-in";

	private static YConnectExplicit instance;

	private String authorizationCode;
	private String accessToken;
	private UserInfoObject userInfo;

	public static synchronized YConnectExplicit getInstance() {
		if (instance == null) {
			instance = new YConnectExplicit();
		}
		return instance;
	}

	/**
	 * Reads "code" and "state" from the callback's query, or from its fragment when the query has
	 * none. An "error", a missing code or a state other than the expected one is refused.
	 */
	public void parseAuthorizationResponse(Uri uri, String redirectUri, String state) throws AuthorizationException {
		Uri response = uri.getQuery() == null && uri.getFragment() != null
				? Uri.parse("?" + uri.getEncodedFragment()) : uri;
		String error = response.getQueryParameter("error");
		if (error != null) {
			throw new AuthorizationException(error, response.getQueryParameter("error_description"));
		}
		if (state == null || !state.equals(response.getQueryParameter("state"))) {
			throw new AuthorizationException("invalid_state", "state does not match");
		}
		authorizationCode = response.getQueryParameter("code");
		if (authorizationCode == null) {
			throw new AuthorizationException("invalid_request", "no authorization code");
		}
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	/** Any code is exchanged for the stand-in user's token. */
	public void requestToken(String code, String redirectUri, String clientId) {
		accessToken = "yahoo-stand-in-token";
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void requestUserInfo(String accessToken) {
		userInfo = new UserInfoObject(EMAIL, NAME);
	}

	public UserInfoObject getUserInfoObject() {
		return userInfo;
	}
}
