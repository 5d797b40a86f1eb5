/*
 * Facebook sign-in activity built on AuthorizeSocialNetwork. The caller passes the wanted
 * permissions under "facebook.publish.permission". onCreate registers a LoginManager callback, and
 * startFbAuth uses getNextFBStep to choose a read or publish login, or finishes with success when
 * nothing is missing. Granted permissions are cached in the "bubblyPreference" store under the
 * same key. getNextFBStep, hasPublishPermission and isFacebookAuthenticated read that cached list,
 * not the live token. On a successful login, the token goes into ApplicationSessionStore and is
 * forwarded to successfulAuth inside a UserUpdateRequest.
 */
package com.garvelin.main.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garvelin.R;
import com.garvelin.api.user.UserUpdateRequest;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.Constants;
import com.garvelin.utils.PreferencesHelper;
import com.garvelin.utils.Toaster;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class FacebookAuthenticationActivity extends AuthorizeSocialNetwork {

	CallbackManager callbackManager;
	private List<String> requiredPermission;

	/**
	 * The login step still needed; NONE means every required permission is already cached as
	 * granted.
	 */
	public enum FBSteps {
		NONE, READ, PUBLISH, MANAGE;
	}

	PreferencesHelper helper = new PreferencesHelper(
			"bubblyPreference");

	public static void start(Activity c, List<String> permissions) {
		Intent i = new Intent(c, FacebookAuthenticationActivity.class);
		i.putStringArrayListExtra("facebook.publish.permission",
				new ArrayList<String>(permissions));
		// The caller receives the outcome under REQUEST_CODE as RESULT_SUCCESS or RESULT_FAILURE.
		c.startActivityForResult(i, AuthorizeSocialNetwork.REQUEST_CODE);
	}

	public static boolean isFacebookAuthenticated(List<String> requiredPermissions) {
		// Requires both a connected session and a cached permission list covering every requested
		// permission.
		return ApplicationSessionStore.isFacebookConnected()
				&& getNextFBStep(requiredPermissions) == FBSteps.NONE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requiredPermission = getIntent().getStringArrayListExtra(
				"facebook.publish.permission");

		// Without an extra, the activity asks for EMAIL_PERMISSIONS. This also keeps the list
		// non-null for getNextFBStep, whose loop would throw on null.
		if (requiredPermission == null) {
			requiredPermission = Constants.EMAIL_PERMISSIONS;
		}
		setTitleText(R.string.facebook);

		if (mBubblyApplication.isDebug()) {
			FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		}

		// Must exist before any login starts, because onActivityResult forwards the login result
		// to it.
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {

						AccessToken accessToken = AccessToken
								.getCurrentAccessToken();

						// Caches every permission the new token holds, replacing the earlier list.
						// Later getNextFBStep calls compare against this list.
						List<String> list = new ArrayList<String>(
								accessToken.getPermissions());
						helper.storeStringList(
								"facebook.publish.permission",
								list);
						ApplicationSessionStore.storeFacebookToken(accessToken
								.getToken());
						UserUpdateRequest addSocial = new UserUpdateRequest();
						addSocial.updateFacebook(ApplicationSessionStore
								.getFacebookToken());
						successfulAuth(addSocial);
					}

					@Override
					public void onCancel() {
						Toaster.toast(R.string.user_cancel_authentication);
						// Clearing the cache makes the next getNextFBStep take its no-cache
						// branch. finish runs without setResult, so the caller gets the default
						// canceled result.
						helper.storeStringList(
								"facebook.publish.permission",
								null);
						finish();
					}

					@Override
					public void onError(FacebookException exception) {
						Toaster.toast(R.string.empty_string_error2);
						helper.storeStringList(
								"facebook.publish.permission",
								null);
						finish();
					}

				});

		startFbAuth();
	}

	public static boolean hasPublishPermission() {
		PreferencesHelper helper = new PreferencesHelper(
				"bubblyPreference");
		List<String> availablePermissions = helper
				.getStringList("facebook.publish.permission");

		if (availablePermissions == null)
			return false;

		// True only when both publish_actions and manage_pages appear in the cached list.
		if (availablePermissions
				.contains("publish_actions")
				&& availablePermissions
						.contains("manage_pages")) {
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Asynchronously queries /me/accounts with type=page using the current token, and hands the
	 * raw GraphResponse to responseObject.
	 */
	public static void FacebookPage(
			final FacebookFanPageActivity.response responseObject) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		Bundle parameters = new Bundle();
		parameters.putString("type", "page");

		GraphRequest request = new GraphRequest(accessToken,
				"/me/accounts", parameters, HttpMethod.GET,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						responseObject.getResponse(response);
					}
				});
		request.executeAsync();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding here is what triggers the LoginManager callbacks registered in onCreate.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void clearSocialInformation() {
		// Called after the server rejects the link, so the stored Facebook data is dropped.
		ApplicationSessionStore.clearFacebookInformation();
	}

	private void startFbAuth() {
		AccessToken.getCurrentAccessToken();

		switch (getNextFBStep(requiredPermission)) {
		case READ:
			LoginManager.getInstance().logInWithReadPermissions(this,
					requiredPermission);
			break;
		case PUBLISH:
			LoginManager.getInstance().logInWithPublishPermissions(this,
					requiredPermission);
			break;
		// MANAGE uses the same publish login as PUBLISH.
		case MANAGE:
			LoginManager.getInstance().logInWithPublishPermissions(this,
					requiredPermission);
			break;
		default:
			// Nothing is missing, so success is reported without opening any login.
			setResult(RESULT_SUCCESS);
			finish();
			break;
		}
	}

	/**
	 * With a cached list, it checks the email, publish and manage groups in that order. A step is
	 * chosen when the required list lies inside that group and is not fully granted. Without a
	 * cache, it checks publish, email, then manage, and only tests group membership. For example,
	 * if EMAIL_PERMISSIONS are required and the cache lacks one of them, the result is READ; if
	 * the cache has them all, no branch matches and the result is NONE.
	 */
	public static FBSteps getNextFBStep(List<String> requiredPermissions) {
		PreferencesHelper helper = new PreferencesHelper(
				"bubblyPreference");
		List<String> availablePermissions = helper
				.getStringList("facebook.publish.permission");
		if (availablePermissions != null) {
			if (checkPermissions(requiredPermissions,
					Constants.EMAIL_PERMISSIONS)
					&& !checkPermissions(requiredPermissions,
							availablePermissions)) {
				return FBSteps.READ;
			} else if (checkPermissions(requiredPermissions,
					Constants.PUBLISH_PERMISSIONS)
					&& !checkPermissions(requiredPermissions,
							availablePermissions)) {
				return FBSteps.PUBLISH;
			} else if (checkPermissions(requiredPermissions,
					Constants.MANAGE_PAGES_PERMISSIONS)
					&& !checkPermissions(requiredPermissions,
							availablePermissions)) {
				return FBSteps.MANAGE;
			}
		} else {
			if (checkPermissions(requiredPermissions,
					Constants.PUBLISH_PERMISSIONS)) {
				return FBSteps.PUBLISH;
			} else if (checkPermissions(requiredPermissions,
					Constants.EMAIL_PERMISSIONS)) {
				return FBSteps.READ;
			} else if (checkPermissions(requiredPermissions,
					Constants.MANAGE_PAGES_PERMISSIONS)) {
				return FBSteps.MANAGE;
			}
		}
		return FBSteps.NONE;
	}

	/**
	 * Returns true when every required permission is in the available list, so an empty required
	 * list yields true. A null list throws in the loop.
	 */
	public static boolean checkPermissions(List<String> requiredPermissions,
			List<String> availablePermissions) {
		boolean ret = true;
		for (String s : requiredPermissions) {
			if (!availablePermissions.contains(s)) {
				ret = false;
				break;
			}
		}
		return ret;
	}

}
