/*
 * Shows an alert dialog asking for an email or username, checks the entry locally, and sends a
 * password reset request for it. The positive button and, when a primary email is known, the
 * keyboard Done key both run checkEmailUserName. While the request runs the field is disabled, and
 * ResetPasswordListener enables it again. The dialog closes only when the reset succeeds.
 */
package com.garvelin.main.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.preferences.PasswordResetRequest;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.GenericParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

/**
 * Provides a dialog fragment for resetting password.
 */
public class RequestPasswordDialogFragment extends SherlockDialogFragment {

    /**
     * Set in onCreateDialog; the validation reads it, and the reset request locks and unlocks it.
     */
    private AutoCompleteTextView emailUserNameView;

    /**
     * Empty constructor as per the android docs.
     */
    public RequestPasswordDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.recover_password);
        builder.setMessage(R.string.recover_password_description);
        final View emaildialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        emailUserNameView = (AutoCompleteTextView) emaildialog.findViewById(R.id.email);
        String primaryEmail = ContextUtils.getPrimaryEmail();
        if (primaryEmail != null) {
            emailUserNameView.setAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line, ContextUtils.getDeviceEmailAccounts()));
            // The Done-key submit is attached only together with the suggestions, so it exists
            // only when a primary email is known.
            emailUserNameView.setOnEditorActionListener(editorActionListener);
        }

        // With a plain listener here, AlertDialog would close on any click. The positive button is
        // rewired in onShow so the dialog stays open while the input is invalid or the request is
        // pending.
        builder.setView(emaildialog)
                .setPositiveButton(R.string.done, null)
                .setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only once the dialog is shown, hence the
                // OnShowListener.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        checkEmailUserName();
                    }
                });
            }
        });

        return alertDialog;
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkEmailUserName();
                return true;
            }
            return false;
        }
    };

    private void checkEmailUserName() {
        String emailOrName = emailUserNameView.getText().toString();
        if (!Utils.isNullOrEmpty(emailOrName)) {
            // Either form is accepted. A rejected value that contains "@" gets the email message,
            // and any other rejected value gets the username message.
            if (Utils.isValidEmailAddress(emailOrName)
                    || Utils.isUserNameValid(emailOrName)) {
                requestPassword(emailOrName);
            } else {
                if(emailOrName.contains("@"))
                    Toaster.toast(R.string.incorrect_email, Gravity.CENTER);
                else
                    Toaster.toast(R.string.incorrect_username, Gravity.CENTER);
            }
        } else {
            Toaster.toast(R.string.email_username_missing);
        }
    }

    private void requestPassword(String emailOrName) {
        // The field is disabled so the text can't change during the request, and onFinally enables
        // it again. getActivity() must be a BubblyActivity for the cast below.
        emailUserNameView.setEnabled(false);
        RequestBuilder.request(new PasswordResetRequest(emailOrName))
                .parsedBy(new GenericParser())
                .notifying(new ResetPasswordListener())
                .within((BubblyActivity) getActivity())
                .go();
    }

    /**
     * Listener that is fired when the password reset request returns.
     */
    private class ResetPasswordListener extends SimpleParseCompletedListener {

        @Override
        public void onError(Context context, int errorCode) {
            // Only the invalid-user code gets a message; other errors just leave the dialog open
            // with the field re-enabled.
            if (errorCode == ErrorCodes.SERVER_513_INVALID_USER_ID) {
                Toaster.toast(
                        R.string.forgot_password_alert_message,
                        Gravity.CENTER);
            }
        }

        @Override
        public void onFinally(Context context) {
            emailUserNameView.setEnabled(true);
        }

        @Override
        public void onSuccess(Context context) {
            Toaster.crouton(getActivity(), R.string.password_reset_message);
            // Closing only on success keeps the dialog up for another try after any error.
            dismiss();
        }
    }
}
