/*
 * Shows the push-notification preference screen and, on leaving, syncs any change to the server.
 * onCreate loads the preference items into the shared-preferences file "bubblyPreference" and
 * snapshots the setting string returned by ApplicationSessionStore. onBackPressed compares that
 * snapshot with the current value. If they are equal, the screen closes normally. If they differ,
 * updateAsync sends a remove or add request with the device's push registration id, and
 * UpdateListener closes the screen once the request completes.
 */
package com.garvelin.main.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvelin.R;
import com.garvelin.api.notifications.NotificationAddParser;
import com.garvelin.api.notifications.NotificationAddRequest;
import com.garvelin.api.notifications.NotificationRemoveRequest;
import com.garvelin.framework.BubblyPreferenceActivity;
import com.garvelin.interfaces.Request;
import com.garvelin.main.theme.theme;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.Logger;
import com.garvelin.utils.SessionStore;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

public class PushNotificationPreferenceActivity extends BubblyPreferenceActivity {

    public static void start(Context c) {
        c.startActivity(new Intent(c, PushNotificationPreferenceActivity.class));
    }

    /**
     * Snapshot taken in onCreate; the comparison ignores case, so a change in letter case alone
     * triggers no request.
     */
    private String currentValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource so the inflated preference items read and
        // write this named file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("bubblyPreference");
        addPreferencesFromResource(R.xml.push_notification_preference);
        theme.setTheme(this);
        setTitleText(R.string.push_notifications);
        currentValues = ApplicationSessionStore.getPushNotificationSettings();
    }

    @Override
    public void onBackPressed() {
        String newValue = ApplicationSessionStore.getPushNotificationSettings();
        // On a change the activity is not closed here; UpdateListener.onFinally calls finish after
        // the request.
        if (!currentValues.equalsIgnoreCase(newValue)) {
            Logger.d(this, "Update Push Notification with Google: " + newValue);
            updateAsync(newValue);
        } else {
            super.onBackPressed();
        }
    }

    private void updateAsync(String prefs) {
        String regId = SessionStore.getPushRegistrationId();
        // Without a registration id no request can be addressed, so the user sees the failure
        // toast and the screen closes at once.
        if (Utils.isNullOrEmpty(regId)) {
            Toaster.toast(R.string.push_notification_updation_failed);
            finish();
        } else {
            getProcessDialog().setMessage(R.string.loading, true).show();
            Request request;
            // An empty setting string means nothing is selected, so the registration is removed
            // rather than updated; both request kinds are parsed by NotificationAddParser.
            if (Utils.isNullOrEmpty(prefs)) {
                request = new NotificationRemoveRequest(regId);
            } else {
                request = new NotificationAddRequest(regId, prefs);
            }
            RequestBuilder.request(request)
            .parsedBy(new NotificationAddParser())
            .notifying(new UpdateListener())
            .within(this)
            .go();
        }
    }

    /**
     * onError and onSuccess only pick the toast; onFinally hides the dialog shown in updateAsync
     * and closes the screen.
     */
    private class UpdateListener extends SimpleParseCompletedListener {
        @Override
        public void onError(Context context, int errorCode) {
            Toaster.toast(R.string.push_notification_updation_failed);
        }

        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
            finish();
        }

        @Override
        public void onSuccess(Context context) {
            Toaster.toast(R.string.push_notifications_updated);
        }
    }
}
