// Stand-in for the Facebook Android SDK's AccessToken: the token of the stand-in's signed-in user.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {

	private static AccessToken current;

	private final String token;
	private final Set<String> permissions;

	public AccessToken(String token, Set<String> permissions) {
		this.token = token;
		this.permissions = Collections.unmodifiableSet(permissions);
	}

	/** Null until a login has finished. */
	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	/** The permissions granted so far. */
	public Set<String> getPermissions() {
		return permissions;
	}
}
