/*
 * Listens for incoming SMS while registered and passes a four-digit validation code to a
 * MessageListener. startListening registers on the given activity at the highest priority.
 * stopListening unregisters only when the listening flag says registration happened, which keeps
 * the two calls balanced. Each PDU of a received SMS is matched on its own against a fixed
 * pattern; a match sends the digits on and aborts the broadcast.
 */
package com.garvelin.main.operator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.garvelin.utils.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationCodeSMSReceiver extends BroadcastReceiver {

    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    private Activity activity;
    private MessageListener mMessageListener;
    private boolean listening = false;

    public ValidationCodeSMSReceiver(Activity activity, MessageListener listener) {
        this.activity = activity;
        mMessageListener = listener;
    }

    public void startListening() {
        Logger.i(this, "Registered receiver. Listening for SMS containing validation code");

        IntentFilter intentFilter = new IntentFilter(SMS_RECEIVED_ACTION);
        // The highest priority makes this receiver run before lower-priority receivers of an
        // ordered SMS broadcast, which matters because a match aborts it.
        intentFilter.setPriority(Integer.MAX_VALUE);
        activity.registerReceiver(this, intentFilter);
        listening = true;
    }

    public void stopListening() {
        // Prevents a second unregister call, which would throw IllegalArgumentException.
        if (listening) {
            Logger.i(this, "Unregistered receiver");
            listening = false;
            activity.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Incoming messages are ignored once the owning activity is finishing.
        if (activity.isFinishing()) return;

        if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {

            Logger.d(this, "SMS have been received");

            Bundle bundle = intent.getExtras();
            Object[] pdus = (Object[]) bundle.get("pdus");
            // Each PDU is turned into a message and matched separately, so a code spread over two
            // parts will not match.
            for (Object pdu : pdus) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);

                // The text must start with "Bubbly", then at least one character, a colon, an
                // optional space, exactly four digits (captured), one whitespace character, and
                // then anything, including newlines. Example: "Bubbly code: 4821 is yours" yields
                // "4821".
                Pattern continuousNumberPattern = Pattern.compile("\\ABubbly.+: ?([\\d]{4})[\\s](?s:.*)");
                Matcher m = continuousNumberPattern.matcher(smsMessage.getDisplayMessageBody());
                if(m.matches()) {
                    String code = m.group(1);
                    Logger.i(this, "Received validation code");
                    mMessageListener.onReceived(code);
                    // Stops lower-priority receivers from getting this SMS. This only takes effect
                    // for ordered broadcasts.
                    abortBroadcast();
                } else Logger.i(this, "SMS message does not match");
            }
        }
    }

    public interface MessageListener {

        void onReceived(String message);
    }
}
