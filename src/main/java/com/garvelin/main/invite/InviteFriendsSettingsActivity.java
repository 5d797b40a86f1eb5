/*
 * Offers two invite choices, email or contacts, each starting InviteContactsActivity with a
 * boolean "invite.by.preference" extra (false for email, true for phone). When no activity can
 * handle the SMS intent, the menu is skipped: email mode starts directly and this screen finishes.
 */
package com.garvelin.main.invite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.garvelin.R;
import com.garvelin.framework.BubblyPreferenceActivity;
import com.garvelin.main.theme.theme;

public class InviteFriendsSettingsActivity extends BubblyPreferenceActivity {

    private Preference mInviteByEmail;
    private Preference mInviteByPhone;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.invite_preferences);
        theme.setTheme(this);
        if (isSMSUriAvailable()) {
            setTitleText(getResources().getString(R.string.invite_friends));

            mInviteByEmail = findPreference("by_email_preference");
            mInviteByEmail
                    .setOnPreferenceClickListener(new StartPreference(false));

            mInviteByPhone = findPreference("by_contacts_preference");
            mInviteByPhone
                    .setOnPreferenceClickListener(new StartPreference(true));
        } else {// no SMS app, go straight to inviting by email
            startInviteActivity(false);
            finish();
        }
    }

    private boolean isSMSUriAvailable() {
        Intent msgIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms://"));
        msgIntent.setType("vnd.android-dir/mms-sms");
        return getPackageManager().resolveActivity(msgIntent, 0) != null;
    }

    class StartPreference implements Preference.OnPreferenceClickListener {

        boolean isPhone;

        StartPreference(boolean isPhone) {
            this.isPhone = isPhone;
        }

        public boolean onPreferenceClick(
                Preference preference) {
            startInviteActivity(isPhone);
            // Returning false leaves the click unconsumed, so default preference handling still
            // runs after the activity starts.
            return false;
        }
    }

    private void startInviteActivity(boolean value) {

        Intent intent = new Intent(InviteFriendsSettingsActivity.this, InviteContactsActivity.class);
        intent.putExtra("invite.by.preference", value);
        // setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
