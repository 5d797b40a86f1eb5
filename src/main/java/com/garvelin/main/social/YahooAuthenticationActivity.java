/*
 * Runs a Yahoo! JAPAN YConnect login inside the base activity's WebView and reports the outcome to
 * the activity that started it. onCreate prepares the WebView and the YConnect singleton, then
 * loads the authorization page with a freshly generated state. The WebView client watches each
 * navigation: a redirect to the callback scheme is parsed against the stored state, and the
 * resulting code goes to a background task that trades it for an access token and fetches user
 * info. On success the token, email and name are stored and successfulAuth is called; load errors,
 * the cancel page, a rejected callback or leaving from the first page end in failure. mYConnect
 * and mState are shared by URL building, callback parsing and the task.
 */
package com.garvelin.main.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvelin.R;
import com.garvelin.api.user.UserUpdateRequest;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

import java.math.BigInteger;
import java.security.SecureRandom;

import jp.co.yahoo.yconnect.YConnectExplicit;
import jp.co.yahoo.yconnect.core.oauth2.AuthorizationException;
import jp.co.yahoo.yconnect.core.oidc.UserInfoObject;
import jp.co.yahoo.yconnect.core.util.YConnectLogger;

public class YahooAuthenticationActivity extends AuthorizeSocialNetwork {
    private static final String YAHOO_STATE = "53AF64GD59Bk5oOM"; 
    private static final String YAHOO_URI_SCHEME = "yj-bubbly://cb";
    private static final String YAHOO_CLIENT_ID = Uri.encode("YOUR_YAHOO_CLIENT_ID");
    private static final String YAHOO_NONCE = Uri.encode("U0FNTCBpcyBEZWFkLg==");
    private static final String YAHOO_SCOPE = Uri.encode("openid profile email address");

    /**
     * Singleton that carries the authorization code, access token and user info from the callback
     * through the background task to onPostExecute.
     */
    private YConnectExplicit mYConnect;
    /**
     * Set by each authorizeApplication call and passed to parseAuthorizationResponse when the
     * callback arrives.
     */
    private String mState;
    
    public static void start(Activity parent) {
        final Intent intent = new Intent(parent, YahooAuthenticationActivity.class);
        // The parent receives the outcome in onActivityResult under REQUEST_CODE.
        parent.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(R.string.yahoo);
        WebView webView = getWebView();
        // The Yahoo login pages are loaded with JavaScript on.
        webView.getSettings().setJavaScriptEnabled(true);
        
        mYConnect = YConnectExplicit.getInstance();
        
        // Verbose YConnect logging only in debug builds.
        if(mBubblyApplication.isDebug()) YConnectLogger.setLogLevel(YConnectLogger.DEBUG);

        // Login starts as soon as the activity is created, with no user action needed.
        authorizeApplication();
    }
    
    @Override
    public void onBackPressed() {
        WebView webView = getWebView();
        // Back first walks the login pages' history. Only on the first page does it leave, with
        // RESULT_FAILURE.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_FAILURE);
            finish();
        }
    }

    private void authorizeApplication() {
        Toaster.toast(R.string.authorize_app);
        WebView webView = getWebView();
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new YahooWebViewClient());
        
        // 130 random bits printed in base 32, so at most 26 characters because 32^26 equals 2^130.
        mState = new BigInteger(130, new SecureRandom()).toString(32);
        // The space inside "code id_token" is percent-encoded, and redirect_uri uses the same
        // YAHOO_URI_SCHEME that shouldOverrideUrlLoading matches and requestToken sends, so all
        // three must stay equal.
        String mTargetUrl = "https://auth.login.yahoo.co.jp/yconnect/v1/authorization"
                + "?display=touch"
                + "&prompt=" 
                + "&scope=" + YAHOO_SCOPE
                + "&nonce=" + YAHOO_NONCE
                + "&client_id=" + YAHOO_CLIENT_ID 
                + "&response_type=code" + Uri.encode(" ") + "id_token"
                + "&state=" + mState 
                + "&redirect_uri=" + Uri.encode(YAHOO_URI_SCHEME);
        webView.loadUrl(mTargetUrl);
    }
    
    /**
     * Runs the token and user-info network calls off the main thread; onPostExecute then runs back
     * on the UI thread.
     */
    private class YConnectExplicitAsyncTask extends AsyncTask<Void, Void, String> {
        private String code;
        
        public YConnectExplicitAsyncTask(String code){
          this.code = code;  
        }
        
        @Override
        protected String doInBackground(Void... params) {
            // Stays null when the token request, the token read or the user-info request throws,
            // and onPostExecute treats null as failure.
            String ret = null;
            try {
                // Order matters: getAccessToken only has a token once requestToken succeeds, and
                // requestUserInfo fills the user info that onPostExecute reads.
                mYConnect.requestToken(code, YAHOO_URI_SCHEME, YAHOO_CLIENT_ID);  
                String token = mYConnect.getAccessToken();
                mYConnect.requestUserInfo(token);
                ret = token;
            } catch (Exception e){
                Logger.logException(e);
            }
            return ret;
        }
        
        @Override
        protected void onPostExecute(String ret) {
            if (ret == null) failedAuth();
            else {
                // Reads the user info that requestUserInfo fetched in doInBackground.
                UserInfoObject userInfo = mYConnect.getUserInfoObject();
                ApplicationSessionStore.storeYahooTokens(ret, userInfo.getEmail(), userInfo.getName());

                // Passed to successfulAuth as a new, unfilled request.
                final UserUpdateRequest request = new UserUpdateRequest();
                successfulAuth(request);
            }
        }
    }

    /**
     * A WebViewClient that Looks for the Callback from Yahoo to begin updating a User Profile.
     */
    private class YahooWebViewClient extends WebViewClient {
        /**
         * Report Errors from Yahoo Authentication to {@link Logger} and fail the authentication.
         */
        @Override
        public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            Logger.d(this, "Error Code from twitter authentication" + errorCode);
            failedAuth();
        }
        
        /**
         * Determines if application went to our callback.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // intercept callback from the auth authorization page
            if (url.startsWith(YAHOO_URI_SCHEME)) {
                
                try {
                    // Checks the callback against the redirect URI and mState; if this throws
                    // AuthorizationException, no token request is made and the login fails.
                    mYConnect.parseAuthorizationResponse(Uri.parse(url), YAHOO_URI_SCHEME, mState);
                    String code = mYConnect.getAuthorizationCode();
                    new YConnectExplicitAsyncTask(code).execute();
                } catch (AuthorizationException e) {
                    Logger.logException(e);
                    failedAuth();
                }
                // Returning true keeps the WebView from trying to load the custom-scheme callback
                // URL itself.
                return true;
            } 
            else if (url.equals("http://www.yahoo.co.jp/")) {
                Toaster.toast(R.string.user_cancel_authentication);
                failedAuth();
                return true;
            } 
            // Any other URL loads normally inside the WebView.
            return false;
        }
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // never load pages whose certificate could not be verified
            handler.cancel();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the progress indicator that onPageStarted showed.
            showProgress(false);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgress(true);
        }
    }

}
