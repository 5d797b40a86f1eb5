/*
 * Settings screen that inflates the preference XML into its own shared-preferences file and wires
 * each entry to a click listener that opens another screen, a dialog or a mail chooser. onCreate
 * branches on the launching intent's action. With no action it builds the screen and sends a user
 * settings request; a successful parse calls updateText. With any action it returns RESULT_OK and
 * finishes at once. updateText reads account names from ApplicationSessionStore, so it runs after
 * that request and again on each onResume unless theme.getCloseGroup() is set. A password reset
 * goes from resetPassword to a dialog, then resetPasswordAsync, then ResetPasswordListener.
 */
package com.garvelin.main.preferences;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.garvelin.R;
import com.garvelin.api.BubblyApi;
import com.garvelin.api.user.UserSettingsRequest;
import com.garvelin.framework.BubblyPreferenceActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.shared.EditTextActivity;
import com.garvelin.main.shared.GenericWebViewActivity;
import com.garvelin.main.social.SocialPreferenceActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.GenericParser;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.SessionStore;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

/**
 * Listeners that return true mark the click as handled. Those that return false leave the
 * framework free to run the preference's default handling afterwards.
 */
public class BubblyPreference extends BubblyPreferenceActivity {

    public static final String PREFERENCE_TWITTER = "twitter_preference";
    public static final String PREFERENCE_FACEBOOK = "facebook_preference";
    public static final String PREFERENCE_RESET_PASSWORD = "password_preference";
    public static final String PREFERENCE_PREMIUM_CATEGORY = "premium_subscription_category";

    public static final String PREFERENCE_PREMIUM = "premium_subscription";
    public static final String PREFERENCE_PROFILE = "profile_preference";

    /**
     * Intent action set by startForLogout. onCreate treats any non-null action, not only this one,
     * as a request to finish immediately with RESULT_OK.
     */
    public static String Logout = "logout";

    RequestBuilder builder = null;

    String InviteSms;

    private Preference mFacebookSetting;
    private Preference mTwitterSetting;
    private Preference mProfile;

    public static void start(Context c) {
        c.startActivity(new Intent(c, BubblyPreference.class));
    }

    /**
     * The fragment receives onActivityResult with requestCode once this screen finishes.
     */
    public static void start(Fragment frag, int requestCode) {
        frag.startActivityForResult(new Intent(frag.getActivity(), BubblyPreference.class), requestCode);
    }

    /**
     * No settings are shown on this path. The Logout action makes onCreate finish right away with
     * RESULT_OK, so the fragment's onActivityResult fires almost at once for requestCode.
     */
    public static void startForLogout(Fragment frag, int requestCode) {
        Intent intent = new Intent(frag.getActivity(), BubblyPreference.class);
        intent.setAction(Logout);
        frag.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // Only a launch without an action builds the screen. Every listener and field below is set
        // up on this path alone.
        if (action == null) {

            PreferenceManager prefMgr = getPreferenceManager();
            // The file name and mode have to be set before addPreferencesFromResource, so the
            // inflated preferences read and write this file. Mode 0 is private mode.
            prefMgr.setSharedPreferencesName("bubblyPreference");
            prefMgr.setSharedPreferencesMode(0);
            addPreferencesFromResource(R.xml.preferences);
            theme.setTheme(this);

            setTitleText(getResources().getString(R.string.settings));

            // Display the app version
            Preference mAppVersion = findPreference("version");
            // The summary shows the version string supplied by the application object.
            mAppVersion.setSummary(BubblyApplication.getInstance().getApplicationVersion());

            // Setup the disabled state of push notifications
            final Preference pushNotiPref = findPreference("push_notification");
            String regId = SessionStore.getPushRegistrationId();
            // Without a push registration id the entry is clickable only in debug builds, and its
            // summary shows the short Play services message. With an id it is always enabled.
            if (Utils.isNullOrEmpty(regId)) {
                pushNotiPref.setEnabled(mBubblyApplication.isDebug());
                pushNotiPref.setSummary(R.string.common_google_play_services_short);
            } else {
                pushNotiPref.setEnabled(true);
            }

            pushNotiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PushNotificationPreferenceActivity.start(BubblyPreference.this);
                    return true;
                }
            });

            mFacebookSetting = findPreference(PREFERENCE_FACEBOOK);
            mTwitterSetting = findPreference(PREFERENCE_TWITTER);
            // When the close-group flag is set, both social entries only show a toast and never
            // open SocialPreferenceActivity. In that case onResume also skips updateText.
            if (theme.getCloseGroup()) {

                mFacebookSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Toaster.toast("Functionality not available for your network");
                        return false;
                    }
                });

                mTwitterSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toaster.toast("Functionality not available for your network");
                        return false;
                    }
                });

            } else {
                // true selects the Facebook variant of SocialPreferenceActivity and false the
                // Twitter one.
                mFacebookSetting.setOnPreferenceClickListener(new StartPreference(true));
                mTwitterSetting.setOnPreferenceClickListener(new StartPreference(false));
            }

            // preparing profile page
            mProfile = findPreference(PREFERENCE_PROFILE);
            mProfile.setOnPreferenceClickListener(mProfileListener);
            // These listener fields are assigned by field initialisers, which run during
            // construction, so they already exist when onCreate reads them.
            findPreference(PREFERENCE_RESET_PASSWORD).setOnPreferenceClickListener(mPasswordResetListener);
            findPreference("help_faq").setOnPreferenceClickListener(mHelpFaqPreferenceListener);
            findPreference("send_feedback").setOnPreferenceClickListener(mSendFeedbackPreferenceListener);

            // When subscriptions are required, the premium entry opens the purchase screen.
            // Otherwise the whole premium category is removed, so its entry never appears.
            if (ApplicationSessionStore.isSubscriptionRequired()) {
                Preference mPremiumPurchase = findPreference(PREFERENCE_PREMIUM);
                mPremiumPurchase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        PremiumPurchaseActivity.start(BubblyPreference.this);
                        return true;
                    }
                });
            } else {
                Preference mPremiumCategory = findPreference(PREFERENCE_PREMIUM_CATEGORY);
                getPreferenceScreen().removePreference(mPremiumCategory);

            }

            // Fetches user settings. Only a successful parse reaches
            // ProfileParseCompletedListener.onSuccess, which refreshes the social summaries. On
            // failure they keep whatever onResume last set.
            RequestBuilder.request(new UserSettingsRequest())
                    .parsedBy(new LoginResponseParser())
                    .notifying(new ProfileParseCompletedListener())
                    .within(this).go();

        } else {
            // Any non-null action lands here. The result is set before finish so the caller
            // receives RESULT_OK.
            this.setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Overrides only onSuccess. Every other outcome is left to SimpleParseCompletedListener's own
     * handling.
     */
    private class ProfileParseCompletedListener extends SimpleParseCompletedListener {
        @Override
        public void onSuccess(Context context) {
            updateText();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the summaries each time the screen returns to the foreground, for example
        // after the social settings screen closes, so changes made there show up.
        if (!theme.getCloseGroup()) {
            updateText();
        }
    }

    private void updateText() {
        String fbname = ApplicationSessionStore.getFacebookName();
        if (fbname != null && !fbname.equals("")) {
            mFacebookSetting.setSummary(fbname);
        } else {
            mFacebookSetting.setSummary("");
        }

        String twitname = ApplicationSessionStore.getTwitterUserName();
        if (twitname != null && !twitname.equals("")) {
            if (twitname.equalsIgnoreCase("expired")) {
                mTwitterSetting.setSummary(twitname);
            } else {
                mTwitterSetting.setSummary("@" + twitname);
            }

        } else {
            mTwitterSetting.setSummary("");
        }
    }

    // Invoked when the user clicks on Reset Password. We prompt them for the
    // confirmation and initiate the password reset.
    private Preference.OnPreferenceClickListener mPasswordResetListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            resetPassword();
            return false;
        }
    };

    /**
     * With a stored email, the user can confirm or cancel. Without one, a notice dialog appears
     * whose only button, OK, still starts the reset request. Both confirmed paths end in
     * resetPasswordAsync.
     */
    private void resetPassword() {
        final String email = ApplicationSessionStore.getEmailAddress();
        if (email != null && !email.equals("")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.reset_password)
                    .setMessage(R.string.password_change_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetPasswordAsync();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create().show();
        } else {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.email)
                    .setMessage(R.string.email_not_configured_password_reset)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetPasswordAsync();
                        }
                    }).create().show();

        }
    }

    /**
     * Shows the loading dialog before sending the request. ResetPasswordListener.onFinally is what
     * dismisses it.
     */
    private void resetPasswordAsync() {
        getProcessDialog()
                .setMessage(R.string.loading, false)
                .show();

        RequestBuilder.request(new PasswordResetRequest(mBubblyApplication.getUserName()))
                .parsedBy(new GenericParser())
                .notifying(new ResetPasswordListener())
                .within(this).go();
    }

    /**
     * onFinally dismisses the dialog opened in resetPasswordAsync. onError adds a failure dialog
     * on top. Success shows nothing beyond that dismissal.
     */
    private class ResetPasswordListener extends SimpleParseCompletedListener {
        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
        }

        @Override
        public void onError(Context context, int errorCode) {
            // errorCode is not used, so every error shows the same message.
            new AlertDialog.Builder(BubblyPreference.this)
                    .setTitle(R.string.failed)
                    .setMessage(R.string.empty_string_error2)
                    .setPositiveButton(R.string.ok, null).create().show();
        }
    }

    // Opens the profile settings screen.
    private Preference.OnPreferenceClickListener mProfileListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ProfileSettingActivity.start(BubblyPreference.this, false);

            return false;
        }
    };

    /**
     * One listener class serves both social entries. isFacebook is passed straight to
     * SocialPreferenceActivity.start to pick the network.
     */
    class StartPreference implements Preference.OnPreferenceClickListener {

        boolean isFacebook;

        StartPreference(boolean isFb) {
            this.isFacebook = isFb;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            SocialPreferenceActivity.start(BubblyPreference.this, isFacebook);
            return false;
        }
    }

    Preference.OnPreferenceClickListener mFacebookPreferenceListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            return false;
        }
    };

    //HelpFAQ

    private Preference.OnPreferenceClickListener mHelpFaqPreferenceListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            GenericWebViewActivity.start(BubblyPreference.this,
                    BubblyApi.getHelpFAQUrl(),
                    getResources().getString(R.string.help_faq));
            return true;
        }
    };

    private Preference.OnPreferenceClickListener mSendFeedbackPreferenceListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links.
            Intent i = new Intent(Intent.ACTION_SENDTO);
            // Spaces in the subject are replaced with %20 because Uri.parse takes the string
            // exactly as given.
            Uri uri = Uri.parse(("mailto:support@sample-app.example?subject=" + getResources().getString(R.string.support_subject)).replace(" ", "%20"));
            i.setData(uri);
            try {
                // The chooser title is the second entry of the feedback_choices array. If no app
                // can take the intent, the exception below is caught and a toast is shown instead.
                startActivity(Intent.createChooser(i, getResources().getStringArray(R.array.feedback_choices)[1]));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(BubblyPreference.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }

            return true;
        }
    };

    // Invokes the editting activity on the specified preference.
    class EditTextClass implements Preference.OnPreferenceClickListener {
        /**
         * Both values are fixed at construction and passed unchanged to EditTextActivity.start on
         * every click.
         */
        private final String defaultText;
        private final int editTextType;

        EditTextClass(String text, int editType) {
            defaultText = text;
            editTextType = editType;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            EditTextActivity.start(BubblyPreference.this, editTextType, defaultText);
            return false;
        }
    }

}
