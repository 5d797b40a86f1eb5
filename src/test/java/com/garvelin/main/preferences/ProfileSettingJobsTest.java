/*
 * Drives ProfileSettingActivity as a user does and checks each change twice: on the screen through
 * a summary, toast, alert or crouton, and on the backend through the as helpers, which call the
 * API with the user's session token. openEditProfile reaches the screen from Home's profile tab;
 * edit and type work the shared text editor; mobileDialog fills the two-field number dialog;
 * shownSoon polls for croutons that appear late. Each test creates its own users on the harness
 * backend.
 */
package com.garvelin.main.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.shared.EditTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Editing my profile: from the app's start, the profile tab's "Edit profile" opens the profile settings; name, bio
 * and email go through the text editor; user name, password, mobile number and the password reset through their
 * dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class ProfileSettingJobsTest {

    /**
     * The harness backend's API base, read once when the class loads; both as helpers append paths
     * to it.
     */
    private static final String API = AppHarness.backend().apiBase();

    @Test
    public void nameBioAndEmailThroughTheEditor() {
        String me = AppHarness.createUser("me");
        AppHarness.signIn(me);
        ProfileSettingActivity settings = openEditProfile();

        // Each edit returns only after the editor has finished, so the summaries below already
        // show the saved values.
        edit(settings, ProfileSettingActivity.PREFERENCE_FULLNAME, "Maria Lopez");
        edit(settings, ProfileSettingActivity.PREFERENCE_BIODATA, "I sing #music");
        assertEquals("Maria Lopez", settings.findPreference(ProfileSettingActivity.PREFERENCE_FULLNAME).getSummary());
        assertEquals("I sing #music", settings.findPreference(ProfileSettingActivity.PREFERENCE_BIODATA).getSummary());
        // The backend keeps the full name as display_name and the bio as description; the check
        // matches those JSON fields as raw text and prints the profile on failure.
        String profile = as(me, "GET", "/users/me");
        assertTrue(profile, profile.contains("\"display_name\":\"Maria Lopez\"") && profile.contains("\"description\":\"I sing #music\""));

        // a mistyped address is refused on the screen and nothing is sent
        AppHarness.tapPreference(settings, ProfileSettingActivity.PREFERENCE_RESET_EMAIL);
        EditTextActivity editor = (EditTextActivity) AppHarness.openNext();
        // An address without '@' is refused with an alert and the editor stays open, so the valid
        // address can be typed into the same editor next.
        type(editor, "maria.mail.example");
        assertEquals(settings.getString(R.string.email_address_notaccept),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertFalse(editor.isFinishing());
        type(editor, "maria@mail.example");
        // isFinishing is the sign the editor accepted the value; comeBackTo then resumes the
        // settings so the summary refreshes.
        assertTrue(editor.isFinishing());
        AppHarness.comeBackTo(settings);
        assertEquals("maria@mail.example", settings.findPreference(ProfileSettingActivity.PREFERENCE_RESET_EMAIL).getSummary());
        assertTrue(as(me, "GET", "/users/me").contains("\"email\":\"maria@mail.example\""));
    }

    @Test
    public void userNameChangeChecksAvailability() {
        // Created only to own a user name that is already taken.
        String bob = AppHarness.createUser("bob");
        // quick login on the welcome screen of a phone (its IMEI): the app makes an account named after it
        com.garvelin.net.ApplicationSessionStore.clearAll();
        // a new process: no Welcome screen (WelcomeFragment keeps its one instance in a static) nor croutons queued
        // by an earlier test
        org.robolectric.util.ReflectionHelpers.setStaticField(com.garvelin.main.login.WelcomeFragment.class, "welcomeFragment", null);
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The quick login reads the device id, which needs READ_PHONE_STATE granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setDeviceId("3569" + String.format("%011d", System.nanoTime() % 100000000000L));
        Activity welcome = AppHarness.launch();
        welcome.findViewById(R.id.immg).performClick();
        AppHarness.settle();
        // The generated name and id are read back from the session, since the test never chose
        // them.
        String me = com.garvelin.net.ApplicationSessionStore.getCurrentUser().getUserName();
        String myId = com.garvelin.net.ApplicationSessionStore.getCurrentUser().getId();
        ProfileSettingActivity settings = openEditProfile();
        assertEquals(me, settings.findPreference(ProfileSettingActivity.PREFERENCE_USERNAME).getSummary());

        AppHarness.tapPreference(settings, ProfileSettingActivity.PREFERENCE_USERNAME);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        name.setText(bob);
        // shownSoon polls through up to six settles because the crouton appears only after the
        // check answers.
        assertTrue(shownSoon(settings, R.string.user_name_taken)); // checked once typing pauses

        name.setText("new name");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This value is refused with incorrect_username when OK is pressed.
        assertTrue(shownSoon(settings, R.string.incorrect_username));

        String wanted = "m" + me;
        AppHarness.tapPreference(settings, ProfileSettingActivity.PREFERENCE_USERNAME);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(wanted);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        assertEquals("Successfully updated username", ShadowToast.getTextOfLatestToast());
        // After a successful change the user name row is removed from the screen.
        assertNull(settings.findPreference(ProfileSettingActivity.PREFERENCE_USERNAME));
        // Looked up with the other user's token: the new name must resolve to this account's id on
        // the server.
        assertTrue(as(bob, "GET", "/users/" + wanted).contains("\"id\":\"" + myId + "\""));
    }

    @Test
    public void passwordChangeAndReset() {
        String me = AppHarness.createUser("me");
        AppHarness.signIn(me);
        ProfileSettingActivity settings = openEditProfile();

        AppHarness.tapPreference(settings, ProfileSettingActivity.PREFERENCE_PASWORD);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText password = (EditText) dialog.findViewById(R.id.text_password);
        EditText again = (EditText) dialog.findViewById(R.id.text_confirm_password);
        password.setText("abc");
        again.setText("abc");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three characters are refused as too short before anything is sent.
        assertEquals(settings.getString(R.string.password_short), ShadowToast.getTextOfLatestToast());
        password.setText("voice2024");
        again.setText("voice2025");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A mismatch toasts confirm_password and clears the first field, so the next attempt types
        // both again.
        assertEquals(settings.getString(R.string.confirm_password), ShadowToast.getTextOfLatestToast());
        assertEquals("", password.getText().toString());
        password.setText("voice2024");
        again.setText("voice2024");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        assertEquals("Successfully updated password", ShadowToast.getTextOfLatestToast());
        // Signing in through the API with the new password proves the server holds it, not only
        // the screen.
        assertTrue(AppHarness.http("POST", API + "/login", "user_name=" + me + "&password=voice2024").contains("session_token"));

        // the reset from the settings screen: the server mails a link
        Activity home = AppHarness.launch();
        // Settings is reached by its title in Home's overflow menu.
        AppHarness.tapOverflowItem(home, home.getString(R.string.settings));
        android.preference.PreferenceActivity prefs = (android.preference.PreferenceActivity) AppHarness.openNext();
        AppHarness.tapPreference(prefs, BubblyPreference.PREFERENCE_RESET_PASSWORD);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        // The backend counts exactly one reset request for this user, the one that mails the link.
        assertEquals(1, AppHarness.backend().passwordResets(me));
    }

    @Test
    public void mobileNumberOfTheClosedGroupRefusesANumberInUse() throws Exception {
        String bob = AppHarness.createUser("bob");
        // The other user claims a number first; the digits typed later without the leading 1 are
        // then found to be in use.
        as(bob, "POST", "/users/me/mobile_number", "mobile_number=15551234567");
        String me = AppHarness.createUser("me");
        AppHarness.backend().closedGroup(me);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setSimOperator("310260");
        AppHarness.signIn(me);
        ProfileSettingActivity settings = openEditProfile();

        // Six digits are refused locally with invalid_number; the dialog is dismissed by hand
        // before the next try.
        AlertDialog dialog = mobileDialog(settings, "555123", "555123");
        assertEquals(settings.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        dialog.dismiss();
        mobileDialog(settings, "5551234567", "5551234567");
        // A number held by another user is refused with an alert, not a toast.
        assertEquals("Enter mobile number already in database",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        mobileDialog(settings, "5559876543", "5559876543");
        assertEquals("Successfully updated mobile number", ShadowToast.getTextOfLatestToast());
        // The summary shows the digits as typed, while the server stores them with a leading 1.
        assertEquals("5559876543", settings.findPreference(ProfileSettingActivity.PREFERENCE_TELCO_LOGIN).getSummary());
        assertTrue(as(me, "GET", "/users/me").contains("\"msisdn\":\"15559876543\""));
    }

    /** Taps the phone number row, types the number twice and taps OK; returns the dialog. */
    private static AlertDialog mobileDialog(ProfileSettingActivity settings, String number, String again) {
        AppHarness.tapPreference(settings, ProfileSettingActivity.PREFERENCE_TELCO_LOGIN);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_password)).setText(number);
        ((EditText) dialog.findViewById(R.id.text_confirm_password)).setText(again);
        // settle lets the server round trip finish before callers read toasts or alerts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        return dialog;
    }

    /** Starts the app, opens the profile tab and taps "Edit profile" in the action bar's overflow. */
    private static ProfileSettingActivity openEditProfile() {
        Activity home = AppHarness.launch();
        // The tab is found by its Profile label, and its parent is the view that takes the click.
        View tab = (View) AppHarness.withText(home.getWindow().getDecorView(), "Profile").getParent();
        tab.performClick();
        AppHarness.settle();
        AppHarness.tapOverflowItem(home, home.getString(R.string.edit_profile));
        return (ProfileSettingActivity) AppHarness.openNext();
    }

    /** Taps the row, types the text into the editor, saves and comes back to the settings. */
    private static void edit(ProfileSettingActivity settings, String key, String text) {
        AppHarness.tapPreference(settings, key);
        EditTextActivity editor = (EditTextActivity) AppHarness.openNext();
        type(editor, text);
        // Asserting isFinishing makes a refused value fail here rather than at a later check.
        assertTrue(editor.isFinishing());
        AppHarness.comeBackTo(settings);
    }

    private static void type(EditTextActivity editor, String text) {
        ((EditText) editor.findViewById(R.id.textTypeField)).setText(text);
        editor.findViewById(R.id.profile_save_button).performClick();
        AppHarness.settle();
    }

    /** Whether the message comes up on the screen within a few seconds (croutons queue behind the one shown). */
    private static boolean shownSoon(Activity activity, int message) {
        // At most six rounds; returns true on the first round the message's text is found in the
        // view tree.
        for (int i = 0; i < 6; i++) {
            AppHarness.settle();
            if (AppHarness.withText(activity.getWindow().getDecorView(), activity.getString(message)) != null) {
                return true;
            }
        }
        return false;
    }

    private static String as(String user, String method, String path) {
        // The token rides in the query and no body is sent.
        return AppHarness.http(method, API + path + "?session_token=" + AppHarness.token(user), null);
    }

    private static String as(String user, String method, String path, String form) {
        // The token is appended to the form body after the caller's fields.
        return AppHarness.http(method, API + path, form + "&session_token=" + AppHarness.token(user));
    }
}
