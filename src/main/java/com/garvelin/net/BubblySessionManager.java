/*
 * Keeps the server session token and attaches it to outgoing requests. The constructor marks the
 * session as APPLICATION when a token is already stored. processRequest wraps each request in a
 * SessionRequest, which adds the token as "session_token" to requests that need a user session.
 * isSessionInvalidation treats a 503 response as a lost session. renewInternal blocks the calling
 * thread while a SessionRenewalRequest posts the stored login credentials, waiting on a private
 * lock that LoginParseCompleteListener releases in onFinally; on HTTP 200 it stores the new token
 * and asks the communication manager to sync.
 */
package com.garvelin.net;

import android.app.Activity;
import android.content.Context;

import com.garvelin.R;
import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.Request;
import com.garvelin.model.shared.ServerImageManager;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Installation;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import twitter4j.internal.http.RequestMethod;

public class BubblySessionManager extends AbstractSessionManager {

    /**
     * Holds the token in memory. It is null until the first read and becomes "" after
     * setSessionToken receives null or an empty string.
     */
    private String sessionToken;

    public BubblySessionManager(CommunicationManager communicationManager) {
        super(communicationManager);
        // A stored session token means the application session already exists
        String token = getSessionToken();
        if (!Utils.isNullOrEmpty(token)) {
            setState(SessionState.APPLICATION);
        }
    }

    /**
     * Returns the session token to be passed to the server.
     */
    @Override
    public synchronized String getSessionToken() {
        // Reloads from ApplicationSessionStore whenever the field is null or empty, so an empty
        // stored token is read again on every call rather than cached.
        if (Utils.isNullOrEmpty(sessionToken)) {
            sessionToken = ApplicationSessionStore.getSessionToken();
        }
        return sessionToken;
    }

    private synchronized void setSessionToken(String token) {
        // Null is turned into "" so the field and the store never hold null; clearing the token
        // stores an empty string.
        sessionToken = Utils.isNullOrEmpty(token) ? "" : token;
        ApplicationSessionStore.storeSessionToken(sessionToken);
    }

    @Override
    public boolean requiresSession(Request request) {
        return request.requiresUserSession();
    }

    /**
     * Wraps a request so that every call goes to the wrapped request. Only getRequestParams, which
     * adds the token, and toString behave differently.
     */
    class SessionRequest implements Request {
        private final Request request;

        SessionRequest(Request request) {
            this.request = request;
        }

        @Override
        public RequestParams getRequestParams() {
            RequestParams params = request.getRequestParams();

            // The token is read when the parameters are requested, not when the wrapper is built.
            // A token renewed after processRequest is therefore still picked up by requests whose
            // parameters are read later.
            if (request.requiresUserSession()) {
                String token = getSessionToken();
                // Include session token
                params.put("session_token", token);
            }
            if (Logger.DETAILED_FRAMEWORK && Logger.NETWORK_DATA) {
                Logger.i(this, "Session request parameters: " + params);
            }

            return params;
        }

        @Override
        public void setHttpMethod(RequestMethod requestMethod) {
            request.setHttpMethod(requestMethod);
        }

        @Override
        public RequestMethod getHttpMethod() {
            return request.getHttpMethod();
        }

        @Override public boolean isIdempotent() {
            return request.isIdempotent();
        }

        @Override
        public void setCacheable(boolean cacheable) {
            request.setCacheable(cacheable);
        }

        @Override
        public boolean isCacheable() {
            return request.isCacheable();
        }

        @Override
        public boolean requiresUserSession() {
            return request.requiresUserSession();
        }

        @Override
        public String getURL() {
            return request.getURL();
        }

        @Override
        public void validate() {
            request.validate();
        }

        @Override
        public String toString() {
            return "Session" + "{" + request + "}";
        }
    }

    @Override
    public synchronized Request processRequest(BasicResponseHandler responseHandler, Request request) {
        return new SessionRequest(request);
    }

    @Override
    public boolean isSessionInvalidation(HttpResponse response) {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // Only an exact 200 returns early. Any other code, including other 2xx codes, goes on to
        // read the body.
        if (statusCode == 200) {
            return false;
        }

        // There is a problem with the response

        ServerError serverError;
        // Attempt to get a response string
        HttpEntity httpEntity = response.getEntity();
        try {
            // Reading the entity consumes its stream, so it is replaced with a StringEntity
            // holding the same text; later readers of the response can then read the body again.
            String responseString = EntityUtils.toString(httpEntity);
            // Replace the entity since the content has been consumed and will be read again
            HttpEntity newHttpEntity = new StringEntity(responseString);
            response.setEntity(newHttpEntity);
            if (Utils.isNullOrEmpty(responseString)) {
                // An empty body is replaced by the status line text so the ServerError still
                // carries a message.
                responseString = String.valueOf(response.getStatusLine());
            }
            serverError = new ServerError(statusCode, responseString);
        }
        catch (IOException ioe) {
            // There is no error String since we couldn't read the response
            serverError = new ServerError(ioe, "Could not read response");
        }
        catch (RuntimeException rte) {
            // There is no error String since we couldn't handle the response
            serverError = new ServerError(rte, "Could not handle response");
            Logger.logException(rte);
        }

        // The result depends only on the ServerError code. For example, a 503 returns true, while
        // a 401 or 500 returns false.
        if (serverError.getCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            return true;
        }

        return false;
    }

    /**
     * Logs in again on the calling thread and blocks for up to 60 seconds. Returns ERROR_LOGOUT
     * when there is no user name, ERROR_NO_USER when no stored credential yields a login URL, and
     * otherwise the response code held by the listener.
     */
    @Override
    public int renewInternal() {
        // The application's user name is sent as "user_name" when password login is chosen below.
        String website = BubblyApplication.getInstance().getUserName();
        Logger.i(this, "Attempting to renew session for user " + website);

        if (website == null) {
            Logger.w(this, "User has logged out - not renewing session");
            return CommunicationManager.ERROR_LOGOUT;
        }

        SessionRenewalRequest sessionRenewalRequest = new SessionRenewalRequest(website);

        if (!sessionRenewalRequest.isValid()) {
            Logger.w(this, "No login methods available");
            return CommunicationManager.ERROR_NO_USER;
        }

        // The lock is local, so each renewal has its own monitor. Submitting the request while
        // holding it means the listener's notifyAll in onFinally cannot run until wait has
        // released the lock, so the wake-up cannot be missed.
        Object lock = new Object();
        LoginResponseParser parser = new LoginResponseParser();
        LoginParseCompleteListener listener = new LoginParseCompleteListener(lock);

        synchronized (lock) {
            RequestBuilder.request(sessionRenewalRequest)
                    .alwaysNotify(true) // We must notify the listener
                    .cachePragma(CachePragma.NO_CACHE)
                    .parsedBy(parser)
                    .notifying(listener)
                    .singleThreaded("SessionRenew") // In case we are already renewing
                    .go();

            // Wait for response from server
            if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                Logger.d(this, "Task will wait for response from server...");
            }
            try {
                // If 60 seconds pass without a notification, execution continues and the switch
                // uses whatever response code the listener holds at that point.
                lock.wait(60000L);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption; the
                // method then reads the listener's current response code as after a timeout.
                Thread.currentThread().interrupt();
            }
        }

        if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
            Logger.d(this, "... Session renewal task restarted");
        }

        // The response code comes from the listener's GenericParseCompletedListener base class,
        // which this class only extends.
        int responseCode = listener.getResponseCode();
        switch (responseCode) {
            case HttpStatus.SC_OK:
                // Successful login
                LoginResponse loginResponse = listener.getLoginResponse();
                // The new token comes from the settings of the parsed login response stored by
                // onSuccess.
                String token = loginResponse.getSettings().getSessionToken();
                setSessionToken(token);
                Logger.i(this, "Renewed Session");
                if (DeviceStore.showDetailedToasts()) {
                    Toaster.toast("Successfully renewed session");
                }
                // In case anything is waiting
                getCommunicationManager().sync();
                break;
            // For these server codes, detailed-toast mode only shows the numeric code. Otherwise a
            // readable message is shown and the user is logged out, but only when there is a
            // current activity.
            case ErrorCodes.SERVER_501_VALIDATION_ERROR:
            case ErrorCodes.SERVER_512_INVALID_LOGIN:
            case ErrorCodes.SERVER_513_INVALID_USER_ID:
            case ErrorCodes.SERVER_524_BLOCK_USER_LEVEL_ONE:
            case ErrorCodes.SERVER_525_BLOCK_USER_LEVEL_TWO:
            case ErrorCodes.SERVER_581_INVALID_TOKEN:
                // Session Renewal Failed
                // use translations to show a user readable message, rather than symbolic error code
                if (DeviceStore.showDetailedToasts()) {
                    Toaster.toast("Failed to renew session: Error code=" + responseCode);
                }
                else {
                    Toaster.toastLong(R.string.session_renewal_problem);
                    // Log the user out
                    BubblyApplication bubblyApplication = BubblyApplication.getInstance();
                    Activity activity = bubblyApplication.getCurrentActivity();
                    if (activity != null) {
                        bubblyApplication.logout(activity);
                    }
                }
                break;
            // Any other code, including one left by a timeout, only produces a toast in detailed
            // mode. The code is returned unchanged in every case.
            default:
                if (DeviceStore.showDetailedToasts()) {
                    Toaster.toast("Failed to renew session");
                }
        }
        return responseCode;
    }

    /**
     * Collects the parsed LoginResponse and wakes the thread blocked in renewInternal once the
     * request finishes.
     */
    private class LoginParseCompleteListener extends GenericParseCompletedListener {
        private Object lock;
        private LoginResponse loginResponse;

        public LoginParseCompleteListener(Object lock) {
            this.lock = lock;
        }

        public LoginResponse getLoginResponse() {
            return loginResponse;
        }


        @Override
        public void onSuccess(Context context, Map<String, Object> params) {
            // The parser publishes its result under the "item" key; the cast assumes the
            // LoginResponseParser set in renewInternal produced it.
            loginResponse = (LoginResponse) params.get("item");
        }

        @Override
        public void onFinally(Context context) {
            if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) {
                Logger.d(BubblySessionManager.this, "... Waking up task");
            }
            // notifyAll requires owning the monitor, so the lock passed in by renewInternal is
            // taken first.
            synchronized(lock) {
                try {
                    lock.notifyAll();
                }
                catch (IllegalMonitorStateException imse) {
                    Logger.e(BubblySessionManager.this, "Illegal state attempting to wake up SessionRenewalRequest: " + imse);
                }
            }
        }
    }

    /**
     * Builds the non-cacheable POST login request. Its URL and parameters depend on which
     * credentials are stored.
     */
    private class SessionRenewalRequest extends RequestImpl {
        private RequestParams params = new RequestParams();
        private String loginUrl;

        private SessionRenewalRequest(String username) {
            setHttpMethod(RequestMethod.POST);
            setCacheable(false);

            // When the device id is null or empty, the installation id is used for both "imei" and
            // "device_id".
            String mImei = ContextUtils.getDeviceId();
            if (Utils.isNullOrEmpty(mImei)) {
                mImei = Installation.id();
            }
            params.put("imei", mImei);
            params.put("device_id", Installation.id());
            params.put("locale", ContextUtils.getLocale());
            params.put("country_code", ContextUtils.getCountryCode());
            params.put("channel", "26");

            String operatorCode = ContextUtils.getSimOperator();
            // operator_code is left out when the SIM operator is null or empty.
            if (!Utils.isNullOrEmpty(operatorCode)) {
                params.put("operator_code", operatorCode);
            }
            params.put("audio_redirect", "false");
            params.put("api_version", "6");
            params.put("post_image_sizes", ServerImageManager.getPostImageSizes());
            params.put("profile_image_sizes", ServerImageManager.getProfileImageSizes());
            params.put("is_smartpass", String.valueOf(true));

            // get password from the install id.
            String password = ApplicationSessionStore.getPassword(Installation.id());
            String emailAddress = ApplicationSessionStore.getEmailAddress();
            String twitterAccessToken = ApplicationSessionStore.getTwitterAccessToken();
            String twitterVerifier = ApplicationSessionStore.getTwitterVerifier();
            String fbToken = ApplicationSessionStore.getFacebookToken();
            String googleToken = ApplicationSessionStore.getGoogleToken();
            String yahooToken = ApplicationSessionStore.getYahooToken();

            // Only the first available credential is used, in this order: Facebook, Google with an
            // email, Yahoo, Twitter with both token and verifier, then password. For example, with
            // both a Facebook token and a password stored, only facebook_token is sent, to the
            // Facebook login URL.
            if (!Utils.isNullOrEmpty(fbToken)) {
                params.put("facebook_token", fbToken);
                loginUrl = BubblyApi.getLoginFacebook();
            }
            else if (!Utils.isNullOrEmpty(googleToken) && !Utils.isNullOrEmpty(emailAddress)) {
                params.put("google_token", googleToken);
                params.put("email", emailAddress);
                loginUrl = BubblyApi.getLoginGoogle();
            }
            else if (!Utils.isNullOrEmpty(yahooToken)) {
                params.put("yj_token", yahooToken);
                loginUrl = BubblyApi.getLoginYahoo();
            }
            else if (!Utils.isNullOrEmpty(twitterAccessToken) && !Utils.isNullOrEmpty(twitterVerifier)) {
                params.put("twitter_token", twitterAccessToken);
                params.put("twitter_secret", twitterVerifier);
                loginUrl = BubblyApi.getLoginTwitter();
            }
            else if (!Utils.isNullOrEmpty(password)) {
                params.put("user_name", username);
                params.put("password", password);
                loginUrl = BubblyApi.getLogin();
            }

            // The resolution is added whichever branch was taken, even when none matched.
            params.put("resolution", Integer.toString(ContextUtils.DisplayType()));
        }

        private boolean isValid() {
            // False when no credential branch matched, because loginUrl then stays null;
            // renewInternal then returns ERROR_NO_USER without sending anything.
            return !Utils.isNullOrEmpty(loginUrl);
        }

        @Override
        public boolean requiresUserSession() {
            // Returning false means a SessionRequest wrapper adds no session token to the login
            // call, and CachedResponseHandler does not require a present user for it.
            return false;
        }

        @Override
        public RequestParams getRequestParams() {
            return params;
        }

        @Override
        public String getURL() {
            return loginUrl;
        }
    }
}
