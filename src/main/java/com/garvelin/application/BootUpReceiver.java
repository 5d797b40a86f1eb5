/*
 * Runs when the boot broadcast arrives and ensures a repeating alarm starts the GEMRegistration
 * service. When no matching pending intent exists yet, it schedules one that fires immediately and
 * then every HOUR hours.
 */
package com.garvelin.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvelin.GEMRegistration;
import com.garvelin.utils.Logger;

import java.util.Calendar;

/** Schedules the repeating GEMRegistration alarm after the device boots. */
public class BootUpReceiver extends BroadcastReceiver {

    private AlarmManager mgr;
    private PendingIntent pi;
    private static final int HOUR = 10;

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.i(this, "Mobile Boot");

        // Uses the same request code and intent as the scheduling below, so FLAG_NO_CREATE returns
        // non-null only if that alarm's pending intent already exists.
        boolean alarmUp = (PendingIntent.getService(context, 0,
                new Intent(context, GEMRegistration.class),
                PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp) {
            Logger.i(this, "Alarm is already active");
        } else {
            Logger.i(this, "Alarm is not active");
            // Set the alarm here.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, 0);

            mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            pi = PendingIntent.getService(context, 0,
                    new Intent(context, GEMRegistration.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // The interval is 10 × 60 × 60 × 1000 = 36,000,000 ms, and RTC_WAKEUP wakes the device
            // for each run.
            mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), HOUR * 60 * 60 * 1000L,
                    pi);

        }
    }
}
