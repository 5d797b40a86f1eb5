// Stand-in for the Facebook Android SDK's LoginManager: the device's Facebook user signs in at once and grants what is asked.
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

	/**
	 * The token of the stand-in's one Facebook user; it is the same on every login. A device where the
	 * Facebook app has added its account signs in as that account's user, with this token plus ":" and
	 * the account's name.
	 */
	private static final String TOKEN = "facebook-stand-in-token";
	private static final String ACCOUNT_TYPE = "com.facebook.auth.login";

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	/** The last callback registered gets the next login result. */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	/**
	 * Adds the asked permissions to those the same user granted before, makes that the current token,
	 * and reports success on the main thread, where the SDK reports it after its login screen.
	 */
	private void logIn(Activity activity, Collection<String> permissions) {
		Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
		String token = accounts.length > 0 ? TOKEN + ":" + accounts[0].name : TOKEN;
		Set<String> granted = new HashSet<String>(permissions);
		AccessToken previous = AccessToken.getCurrentAccessToken();
		if (previous != null && previous.getToken().equals(token)) {
			granted.addAll(previous.getPermissions());
		}
		AccessToken.setCurrentAccessToken(new AccessToken(token, granted));
		final FacebookCallback<LoginResult> target = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onSuccess(new LoginResult());
				}
			}
		});
	}
}
