/*
 * Base activity for social sign-in shown in a web-view layout. It reports the outcome to the
 * caller with RESULT_SUCCESS or RESULT_FAILURE. Subclasses call successfulAuth or failedAuth.
 * successfulAuth finishes at once when no user is present or no update request is given; otherwise
 * it sends the UserUpdateRequest and lets AddSocialListener set the result and finish.
 * showProgress switches between the progress layout and the web view. clearSocialInformation is a
 * hook that subclasses override to drop stored credentials after a failed link.
 */
package com.garvelin.main.social;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.user.UserUpdateRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.theme.theme;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

public abstract class AuthorizeSocialNetwork extends BubblyActivity {

	public static final int REQUEST_CODE = 38793;
	public static final int RESULT_SUCCESS = 38800;
	public static final int RESULT_FAILURE = 38801;
	private RelativeLayout mProgressLayout;
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies when the layout is inflated.
		theme.setTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_generic_webview);

		mWebView = (WebView) findViewById(R.id.webview_layout);
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_loading);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Pressing the home/up button counts as a failed authorization, not a cancel with no
			// result.
			setResult(RESULT_FAILURE);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void showProgress(boolean show) {
		if (show) {
			mProgressLayout.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the web view's space in the layout while progress
			// shows.
			mWebView.setVisibility(View.INVISIBLE);
		} else {
			mProgressLayout.setVisibility(View.INVISIBLE);
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	public WebView getWebView() {
		return mWebView;
	}

	protected void failedAuth() {
		setResult(RESULT_FAILURE);
		finish();
	}

	protected void successfulAuth(final UserUpdateRequest addSocial) {
		Logger.i(this, "Authentication was successful.");

		// With no signed-in user there is no account to link the network to, so success is
		// reported directly.
		if (BubblyApplication.getInstance().isUserPresent() == false) {
			setResult(RESULT_SUCCESS);
			finish();
		} else if (isValid() == false) {
			Logger.w(this, "AuthorizeSocialNetwork activity has been destroyed while waiting for authentication - terminating login");
		} else if (addSocial != null) {
			// The progress dialog shown here is dismissed in AddSocialListener.onFinally.
			getProcessDialog().setMessage(R.string.loading, true).show();

			// pass along social network details
			RequestBuilder.request(addSocial).parsedBy(new LoginResponseParser()).notifying(new AddSocialListener()).alwaysNotify(true).within(this).go();
		} else {
			setResult(RESULT_SUCCESS);
			finish();
		}
	}

	protected void clearSocialInformation() { /* ignored */
	}

	/**
	 * onSuccess and onError only set the result; finishing happens only in onFinally.
	 */
	private class AddSocialListener extends SimpleParseCompletedListener {

		@Override
		public void onError(Context context, int errorCode) {
			// 577: the social account is already linked to another user
			if (errorCode == 577) {
				Toaster.toastLong(R.string.social_account_already_used_message);
			} else {
				super.onError(context, errorCode);
			}

			// RESULT_FAILURE is set before onFinally finishes the activity. clearSocialInformation
			// lets a subclass remove the rejected credentials.
			setResult(RESULT_FAILURE);
			clearSocialInformation();
		}

		@Override
		public void onFinally(Context context) {
			dismissProcessDialog();
			finish();
		}

		@Override
		public void onSuccess(Context context) {
			setResult(RESULT_SUCCESS);
		}
	}
}
