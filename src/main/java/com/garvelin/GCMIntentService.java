package com.garvelin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.garvelin.api.BubblyApi;
import com.garvelin.api.notifications.NotificationAddRequest;
import com.garvelin.api.notifications.NotificationRemoveRequest;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Request;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Installation;
import com.garvelin.utils.Logger;
import com.garvelin.utils.SessionStore;
import com.garvelin.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * Receives GCM callbacks. On registration it stores the id and then either asks the server to
 * remove push for it or sends it for adding, depending on whether push settings are stored.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Logger.e(this, "onError: error = " + errorId);
        // AUTHENTICATION_FAILED and ACCOUNT_MISSING are only logged. Every other error id is also
        // reported as an exception.
        if (!Utils.isStringOneOf(errorId, "AUTHENTICATION_FAILED", "ACCOUNT_MISSING")) {
            Logger.logException(new RuntimeException("GCMIntentService received error: " + errorId));
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getDataString();
        Logger.d(this, "onMessage: Message = " + message);
    }

    @Override
    protected void onRegistered(final Context context, String registrationId) {

        Logger.i(this, "onRegistered: registrationId = " + registrationId);

        String versionCode = BubblyApplication.getInstance().getApplicationVersion();
        // Read before anything is written, so a null result means no earlier registration has
        // stored a notifications check.
        String oldVersionCode = DeviceStore.getNotificationsCheck();

        SessionStore.setUpgradeVersionCheck(versionCode);
        SessionStore.setPushRegistrationId(registrationId);
        // The notifications check is written only on the first registration and keeps that first
        // version. The upgrade check is overwritten on every registration.
        if (oldVersionCode == null) {
            DeviceStore.setNotificationsCheck(versionCode);
        }

        String notifySettings = ApplicationSessionStore.getPushNotificationSettings();
        // Null or empty settings lead to a remove request. The GCM status becomes true only after
        // the reply has been parsed.
        if (Utils.isNullOrEmpty(notifySettings)) {
            Logger.i(this, "onRegistered: registrationId = Remove");
            Request addNotifications = new NotificationRemoveRequest(registrationId);
            RequestBuilder.request(addNotifications).parsedBy(new BaseJSONParserImpl() {
                @Override
                protected void processJSONInternal(String json) throws JSONException {
                    Logger.i(this, "onRegistered: Complete = " + json.toString());
                    SessionStore.setGcmNotificationStatus(true);
                }
            }).go();
        } else {
            Logger.i(this, "onRegistered: registrationId = add");
            new NotificationAddRequest(registrationId, notifySettings);
            // Runs on the callback's thread and can block it for up to 9 seconds while waiting for
            // a session token.
            NotificationHttpLoop(registrationId);
        }


        Logger.i(this, "onRegistered: registrationId = hit");
    }

    // Waits for a session token (up to three attempts) before sending the registration to the server
    void NotificationHttpLoop(String reg) {


        // With count starting at 1 and the loop running while ++count < 4, the body runs at most
        // three times. At 3000 ms per failed attempt, that is up to 9 s. If no token ever appears,
        // nothing is sent.
        int count = 1;

        do {

            try {

                if (ApplicationSessionStore.getSessionToken() == null) {

                    // An interrupted sleep is caught below and still uses up one attempt.
                    Thread.sleep(3000);

                } else {
                    serverHit async = new serverHit(reg);
                    async.execute();
                    break;
                }

            } catch (Exception e) {
                Logger.i(this, "onRegistered: error");
            }
        } while (++count < 4);


    }


    /**
     * Wraps GetText in an AsyncTask because GetText does blocking network I/O.
     */
    public class serverHit extends AsyncTask<Void, Void, Void> {
        String reg;

        public serverHit(String reg) {
            this.reg = reg;

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                GetText(reg);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    @Override
    protected void onUnregistered(Context context, String registrationId) {

        Logger.d(this, "onUnregistered: registrationId = " + registrationId);

    }


    /**
     * Sends the registration as a form-encoded body. Each name and value is URL-encoded
     * separately, then joined with "=" and "&".
     */
    public void GetText(String registrationId) throws UnsupportedEncodingException {

        // Send data
        String data = URLEncoder.encode("notification_token", "UTF-8") + "=" + URLEncoder.encode(registrationId, "UTF-8");

        data += "&" + URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(Installation.id(), "UTF-8");
        data += "&" + URLEncoder.encode("app_id", "UTF-8") + "=" + URLEncoder.encode("bubbly001", "UTF-8");
        data += "&" + URLEncoder.encode("app_version", "UTF-8") + "=" + URLEncoder.encode((BubblyApplication.getInstance()).getApplicationVersion(), "UTF-8");
        data += "&" + URLEncoder.encode("channel", "UTF-8") + "=" + URLEncoder.encode("26", "UTF-8");
        // The session token is read again here. NotificationHttpLoop starts this only after seeing
        // it non-null, and URLEncoder.encode cannot take a null value.
        data += "&" + URLEncoder.encode("session_token", "UTF-8") + "=" + URLEncoder.encode(
                ApplicationSessionStore.getSessionToken(),
                "UTF-8");


        BufferedReader rd = null;
        OutputStreamWriter wr = null;
        try {
            // For an HTTP URL, setDoOutput(true) makes the connection send the written data as a
            // POST body.
            URL url = new URL(BubblyApi.getAddNotification());
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the response

            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }


            line = sb.toString();


            // Reached only when writing the request and reading the whole response both finished
            // without an exception. Any exception skips this line.
            SessionStore.setGcmNotificationStatus(true);

        } catch (Exception ex) {
            Logger.e(this, "GetText: error = " + ex);

        } finally {
            try {
                if (wr != null) {
                    wr.close();
                }
            } catch (Exception ex) {
                Log.d("", "Error");
            }
            try {
                rd.close();
            } catch (Exception ex) {
                Log.d("", "Error");
            }
        }

    }


}
