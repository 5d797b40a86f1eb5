// Stand-in for Google Play services' UserRecoverableAuthException: a token request that needs the user to act first.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	/** The screen on which the user acts. */
	public Intent getIntent() {
		return intent;
	}
}
