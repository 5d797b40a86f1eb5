// Stand-in for the Facebook Android SDK's LoginManager: the stand-in's user signs in at once and grants what is asked.
package com.facebook.login;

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

	/** The token of the stand-in's one Facebook user; it is the same on every login. */
	private static final String TOKEN = "facebook-stand-in-token";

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
		logIn(permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	/**
	 * Adds the asked permissions to those granted before, makes that the current token, and
	 * reports success on the main thread, where the SDK reports it after its login screen.
	 */
	private void logIn(Collection<String> permissions) {
		Set<String> granted = new HashSet<String>(permissions);
		AccessToken previous = AccessToken.getCurrentAccessToken();
		if (previous != null) {
			granted.addAll(previous.getPermissions());
		}
		AccessToken.setCurrentAccessToken(new AccessToken(TOKEN, granted));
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
