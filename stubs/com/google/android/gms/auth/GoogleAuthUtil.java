// Stand-in for Google Play services' GoogleAuthUtil: hands out a token for the account without reaching Google.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/** The same account and scope always get the same token. */
	public static String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
		return "google-stand-in-token:" + accountName;
	}
}
