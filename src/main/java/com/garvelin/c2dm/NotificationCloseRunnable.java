/*
 * Blocks the thread that runs it for 700 ms and then cancels the player notification. If
 * interrupted during the wait, it prints the trace and cancels nothing.
 */
package com.garvelin.c2dm;

import android.content.Context;

public class NotificationCloseRunnable implements Runnable {

    Context mContext;

    public NotificationCloseRunnable(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(700);
            BubblyNotifications.clearPlayerNotifications(mContext);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
