// Stand-in for Yahoo! JAPAN YConnect's AuthorizationException.
package jp.co.yahoo.yconnect.core.oauth2;

public class AuthorizationException extends Exception {

	public AuthorizationException(String error, String errorDescription) {
		super(error + ": " + errorDescription);
	}
}
