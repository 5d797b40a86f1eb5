package com.garvelin;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;

import com.garvelin.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers with GCM on each start. The work happens in onStart on an AsyncTask rather than in
 * onHandleIntent.
 */
public class GEMRegistration extends IntentService {

    public GEMRegistration() {
        super("GEMRegistration");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        registerInBackground();
    }


    private void registerInBackground() {
        Logger.d(this, "onRegistered: onAlarm");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GEMRegistration.this);
                    // register blocks on the network, which is why it runs in doInBackground. The
                    // returned id is only logged here.
                    String registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                    Logger.d(this, "onRegistered: registrationId= " + registrationId);


                } catch (IOException ex) {
                    // Fall back to the legacy C2DM registration intent
                    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                    // The "app" PendingIntent tells the C2DM registration service which
                    // application is asking.
                    registrationIntent.putExtra("app", PendingIntent.getBroadcast(GEMRegistration.this, 0, new Intent(), 0));
                    registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
                    startService(registrationIntent);
                }

                return null;
            }
        }.execute();
    }


}
