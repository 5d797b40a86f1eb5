/*
 * Receives push broadcasts and acts only on the GCM receive action. For that action it stores the
 * badge extra, applies it to the launcher icon and broadcasts "badge_update_broadcast". The
 * payload becomes a notification only when the user is present and the payload is not empty.
 */
package com.garvelin.c2dm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.utils.Logger;
import com.garvelin.utils.SessionStore;
import com.garvelin.utils.Utils;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Google C2DM message broadcast handler
 */
public class GCMMessageReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        String action = intent.getAction();
        Logger.d(this, "Message Receiver called");

        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            Logger.d(this, "Received message");

            String payload = intent.getStringExtra("payload");
            Logger.d(this, "dmControl: payload = " + payload);
            String badge = intent.getStringExtra("badge");
            Logger.d(this, "dmControl: badge = " + badge);

            // save the badge value
            SessionStore.setBadge(badge);
            // A missing or non-numeric badge leaves the launcher count as it was.
            try {
                ShortcutBadger.applyCount(ctx, Integer.parseInt(badge));
            } catch (NumberFormatException ignore) {
            }
            ctx.sendBroadcast(new Intent("badge_update_broadcast"));


            BubblyApplication app = BubblyApplication.getInstance();
            // An empty payload still updates the badge but posts nothing. The analytics event is
            // logged only when createNotification is called.
            if (app.isUserPresent() && !Utils.isNullOrEmpty(payload)) {
                BubblyNotifications.createNotification(ctx, intent);
                BubblyApplication.getInstance().logAnalyticEvent("c2dMessageReceived");
            }
        }
    }

}
