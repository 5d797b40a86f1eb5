package com.garvelin.main.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvelin.R;
import com.garvelin.api.user.UserUpdateRequest;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in with Twitter through twitter4j (OAuth 1.0a): a request token is fetched, Twitter's
 * sign-in page for it is shown in the web view, and the verifier that Twitter appends to the
 * callback is exchanged for the access token. The token, its secret and the account's name and
 * picture are stored, then linked to the signed-in user on the server.
 */
public class TwitterAuthenticationActivity extends AuthorizeSocialNetwork {

	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
	/** Twitter sends the browser here after the user's choice; the web view catches it. */
	private static final String TWITTER_CALLBACK = "bubbly-twitter://callback";

	private Twitter mTwitter;
	private RequestToken mRequestToken;

	/**
	 * The caller receives the outcome in onActivityResult under REQUEST_CODE.
	 */
	public static void start(Activity parent) {
		parent.startActivityForResult(new Intent(parent, TwitterAuthenticationActivity.class), REQUEST_CODE);
	}

	/**
	 * True when the server reports a Twitter account linked to the signed-in user.
	 */
	public static boolean isTwitterConnected() {
		return ApplicationSessionStore.isTwitterConnected();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(R.string.twitter);

		WebView webView = getWebView();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TwitterWebViewClient());

		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(TWITTER_KEY, TWITTER_SECRET);

		showProgress(true);
		new RequestTokenTask().execute();
	}

	@Override
	public void onBackPressed() {
		WebView webView = getWebView();
		// Back first walks the sign-in pages' history; on the first page it leaves as a failure.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			failedAuth();
		}
	}

	@Override
	protected void clearSocialInformation() {
		ApplicationSessionStore.clearTwitterInformation();
	}

	/**
	 * Fetches the request token off the UI thread, then opens Twitter's sign-in page for it.
	 */
	private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				return mTwitter.getOAuthRequestToken(TWITTER_CALLBACK);
			} catch (TwitterException e) {
				Logger.logException(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			if (requestToken == null) {
				failedAuth();
			} else {
				mRequestToken = requestToken;
				Toaster.toast(R.string.authorize_app);
				getWebView().loadUrl(requestToken.getAuthenticationURL());
			}
		}
	}

	/**
	 * Exchanges the verifier for the access token and reads the account with it. Null on any
	 * failure.
	 */
	private class AccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
		private final String mVerifier;

		AccessTokenTask(String verifier) {
			mVerifier = verifier;
		}

		@Override
		protected AccessToken doInBackground(Void... params) {
			try {
				AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, mVerifier);
				User user = mTwitter.verifyCredentials();
				ApplicationSessionStore.storeTwitterParams(accessToken, user);
				return accessToken;
			} catch (TwitterException e) {
				Logger.logException(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken accessToken) {
			if (accessToken == null) {
				failedAuth();
			} else {
				successfulAuth(new UserUpdateRequest().updateTwitter(accessToken.getToken(), accessToken.getTokenSecret()));
			}
		}
	}

	/**
	 * Catches Twitter's redirect to the callback: "oauth_verifier" means the user allowed the app,
	 * "denied" that the user refused.
	 */
	private class TwitterWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(TWITTER_CALLBACK)) {
				Uri uri = Uri.parse(url);
				String verifier = uri.getQueryParameter("oauth_verifier");
				if (uri.getQueryParameter("denied") != null || verifier == null) {
					Toaster.toast(R.string.user_cancel_authentication);
					failedAuth();
				} else {
					showProgress(true);
					new AccessTokenTask(verifier).execute();
				}
				// The web view cannot load the app's own callback scheme, so it must not try.
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.d(this, "Error Code from twitter authentication" + errorCode);
			failedAuth();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// never load pages whose certificate could not be verified
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgress(false);
		}
	}
}
