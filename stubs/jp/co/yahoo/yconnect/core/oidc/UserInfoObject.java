// Stand-in for Yahoo! JAPAN YConnect's UserInfoObject.
package jp.co.yahoo.yconnect.core.oidc;

/**
 * Holds only email and name, unlike YConnect's class, which carries further UserInfo claims.
 */
public class UserInfoObject {

	private final String email;
	private final String name;

	public UserInfoObject(String email, String name) {
		this.email = email;
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}
}
