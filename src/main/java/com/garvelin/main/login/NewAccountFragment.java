/*
 * Runs a three-step email signup form (email, username, password), checking each field locally and
 * then against the server before the account is created. The Next menu item and the password Done
 * key start the full chain. checkEmail(true) leads through CheckEmailListener to
 * checkUsername(true), then through CheckUserNameListener to checkPassword(true), then to
 * createUser, whose CreateListener opens the home screen. The email and username Next keys run the
 * same checks with false, which only moves focus or reports a taken value. A debounced TextWatcher
 * also checks the username in the background while typing, and onPause closes any progress dialog
 * the chain left open.
 */
package com.garvelin.main.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.login.urlparser.CheckEmailParser;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.util.Map;

/**
 * New account form.
 */
public class NewAccountFragment extends BubblyFragment {

    /**
     * Shows a fresh instance of this form through BubblyFragment.start.
     */
    public static void start(FragmentActivity act){
        BubblyFragment.start(act,new NewAccountFragment(),null, PHONE_FRAGMENT_ID,true);
    }

    /** Duration to wait before checking username. */
    private static final int WAIT_DURATION = 1500;

    /** Autocomplete view for email. */
    private AutoCompleteTextView mEmail;

    /** View for username. */
    private EditText mUsername;

    /** View for password. */
    private EditText mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the Next item never appears.
        setHasOptionsMenu(true);
        logAnalyticEvent("SIGNUP_EMAIL_SCREEN_VIEW");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_new_account, container, false);
        mEmail = (AutoCompleteTextView) v.findViewById(R.id.email);

        // Suggestions are attached only when a primary email is known; the email editor-action
        // listener is always attached so the Next key on the email field runs checkEmail.
        mEmail.setOnEditorActionListener(emailEditorActionListener);
        String primaryEmail = ContextUtils.getPrimaryEmail();
        if (primaryEmail != null) {
            // The dropdown lists every device account address from ContextUtils, not only the
            // primary one; picking one runs checkEmail(false) through itemClickListener.
            mEmail.setAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line, ContextUtils.getDeviceEmailAccounts()));
            mEmail.setOnItemClickListener(itemClickListener);
        }

        mUsername = (EditText) v.findViewById(R.id.username);
        // Next on this field runs checkUsername(false), while the watcher separately checks
        // availability as the user types.
        mUsername.setOnEditorActionListener(usernameEditorActionListener);
        mUsername.addTextChangedListener(userNameWatcher);

        mPassword = (EditText) v.findViewById(R.id.password);
        mPassword.setOnEditorActionListener(passwordEditorActionListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Up arrow and title are reapplied on each resume, and focus starts on the email
        // field.
        mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         mBubblyActivity.setTitleText(R.string.new_account);
        mEmail.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the loading dialog shown by checkPassword if the screen is left while account
        // creation is pending.
        dismissProcessDialog();
        // Hide keyboard after exiting.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // All views in a window share its token, so mEmail's token hides the keyboard whichever
        // field had focus.
        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_next) {
            // Passing true asks for the whole chain through to account creation, unlike the
            // keyboard Next keys.
            checkEmail(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handler of autocomplete text item clicks.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Picking a suggestion validates it at once, and on success only moves focus to the
            // username field.
            checkEmail(false);
        }
    };


    /**
     * Handle clicks to email keys.
     */
    private TextView.OnEditorActionListener emailEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // With false, a free address only moves focus to the username field.
                checkEmail(false);
                return true;
            }
            return false;
        }
    };

    /**
     * Handle Clicks to username keys.
     */
    private TextView.OnEditorActionListener usernameEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // With false, focus moves to the password at once, before the server answers, and
                // a taken name only shows a message.
                checkUsername(false);
                return true;
            }
            return false;
        }
    };

    /**
     * Handler for password keyboard clicks.
     */
    private TextView.OnEditorActionListener passwordEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done on the last field submits the whole form, just as the Next menu item does.
                checkEmail(true);
                return true;
            }
            return false;
        }
    };

    /**
     * Method that validates the email before creation.
     */
    private void checkEmail(boolean isActionBar) {
        // isActionBar is carried into CheckEmailListener to choose between continuing the chain
        // and only moving focus. Empty and malformed input show different messages and return
        // focus to the email field without sending any request.
        String email = mEmail.getText().toString();
        if (!Utils.isNullOrEmpty(email)) {
            if (Utils.isValidEmailAddress(email)) {
                RequestBuilder.request(new CheckEmailRequest(email))
                        .parsedBy(new CheckEmailParser())
                        .notifying(new CheckEmailListener(isActionBar))
                        .within(this).go();

            } else {
                mEmail.requestFocus();
                Toaster.crouton(getActivity(), R.string.incorrect_email);
            }
        } else {
            mEmail.requestFocus();
            Toaster.crouton(getActivity(), R.string.email_missing);
        }
    }


    /**
     * Method that validates the username and checks if the user exists or not
     */
    private void checkUsername(boolean PasswordCheck) {
        // PasswordCheck true means account creation should follow a free username; with false,
        // focus moves on immediately and the answer only reports a taken name.
        String username = mUsername.getText().toString();
        if (!Utils.isNullOrEmpty(username)) {
            if (Utils.isUserNameValid(username)) {
                if (!PasswordCheck)
                    mPassword.requestFocus();
                RequestBuilder.request(new CheckUserNameRequest(username))
                        .parsedBy(new CheckUserNameParserAsync())
                        .notifying(new CheckUserNameListener(PasswordCheck))
                        .within(this).go();

            } else {
                mUsername.requestFocus();
                Toaster.crouton(getActivity(), R.string.incorrect_username);
            }
        } else {
            mUsername.requestFocus();
            Toaster.crouton(getActivity(), R.string.user_name_missing);
        }
    }

    /**
     * Method that validates the password and creates the user in the backend.
     */
    private void checkPassword(boolean IsCreateUser) {
        // With IsCreateUser false, a valid password does nothing further; only true shows the
        // loading dialog and calls createUser. Empty and invalid passwords share the
        // password_short message.
        String password = mPassword.getText().toString();
        if (!Utils.isNullOrEmpty(password)) {
            if (Utils.isPasswordValid(password)) {
                if (IsCreateUser) {
                    // The dialog stays up until CreateListener succeeds or fails, or the fragment
                    // pauses.
                    getProcessDialog().setMessage(R.string.loading, false).show();
                    createUser();
                }
            } else {
                mPassword.requestFocus();
                Toaster.crouton(getActivity(), R.string.password_short);
            }
        } else {
            mPassword.requestFocus();
            Toaster.crouton(getActivity(), R.string.password_short);
        }
    }

    /**
     * Request for creating a new account.
     */
    private void createUser() {
        // All three values are read from the fields again at send time, so any edits made while
        // the earlier checks ran are what gets sent.
        String username = mUsername.getText().toString();
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        UserCreateRequest createFromEmail = new UserCreateRequest();
        createFromEmail.setEmailParams(username,email,password);
        RequestBuilder.request(createFromEmail)
                .parsedBy(new LoginResponseParser())
                .notifying(new CreateListener())
                .within(this).go();
    }
    /**
     * Finally sign in the user and move to main activity.
     */
    private class CreateListener
            extends SingleObjectParseCompletedListener<String> {

        CreateListener() {
            super("user_name");
        }

        @Override
        public void onSuccess(Context context, Map<String, Object> map) {
            super.onSuccess(context, map);
        }

        @Override
        public void onError(Context context, int errorCode) {
            dismissProcessDialog();
            // Only the two block codes get a message; any other error just closes the dialog.
            if (errorCode == ErrorCodes.SERVER_524_BLOCK_USER_LEVEL_ONE) {
                Toaster.crouton(getActivity(),  R.string.report_user_second_warning);
            } else if (errorCode == ErrorCodes.SERVER_525_BLOCK_USER_LEVEL_TWO) {
                Toaster.crouton(getActivity(), R.string.report_user_major_offense);
            }
        }

        @Override
        public void onReceived(Context context, String userName) {
            logAnalyticEvent("uploadRegistrationEvent",userName);
            logAnalyticEvent("SIGNUP_EMAIL_SUCCESS");
            // Home is started first, then the loading dialog is closed, and finish removes the
            // signup activity so Back from home does not return to this form.
            HomeActivity.hardStart(getActivity(),0);
            dismissProcessDialog();
            getActivity().finish();;
        }
    }

    /**
     * Same server check as checkUsername(false), but without local validation or focus changes;
     * the debounced watcher calls it, so a taken name only shows a message.
     */
    private void IsUsernameExist(String username)
    {
        RequestBuilder.request(new CheckUserNameRequest(username))
                .parsedBy(new CheckUserNameParserAsync())
                .notifying(new CheckUserNameListener(false))
                .within(this).go();
    }
    /**
     * Watches the username and waits before firing the check request.
     */
    private TextWatcher userNameWatcher = new TextWatcher() {

        // Handler() binds to the looper of the thread that builds the fragment; mRunnable holds
        // the single pending check so that a newer edit can cancel it.
        private final Handler mHandler = new Handler();
        private Runnable mRunnable;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String username = s.toString();

            // Empty text schedules no check and cancels a pending one.
            if (Utils.isNullOrEmpty(username)) {
                if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
                return;
            }
            // Each edit cancels the previous check, so only the last text is sent; for example,
            // typing a, ab and abc within 1.5 s sends one request, for abc, 1.5 s after the last
            // key. The username value is fixed when the check is scheduled.
            if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // The delayed run can land after the fragment is hidden or detached, and then
                    // no request is sent.
                    if (isVisible() && getActivity() != null) {
                        IsUsernameExist(username);
                    }
                }
            };
                mHandler.postDelayed(mRunnable, WAIT_DURATION);
        }
    };
    /**
     * Listener invoked while check user name query returns.
     */
    private class CheckUserNameListener
            extends SingleObjectParseCompletedListener<CheckUserNameParserAsync.UserNameCheck> {
        /**
         * True only when reached from the full chain through checkUsername(true); the watcher and
         * the username Next key pass false.
         */
        private boolean createUser;

        public CheckUserNameListener(boolean createUser) {
            super("user_name_check");
            this.createUser = createUser;
        }

        @Override
        public void onError(Context context, int errorCode) {
            // Closes any open loading dialog; no message is shown for the error.
            dismissProcessDialog();
        }
        @Override
        public void onReceived(Context context, CheckUserNameParserAsync.UserNameCheck check) {
            // Only the exact string "1" means the name is free, and any other value is treated as
            // taken. With createUser false, a free name changes nothing.
            if (check.getUserNameAvailable().equals("1")) {
                if(createUser)
                checkPassword(true);
            } else {
                Toaster.crouton(getActivity(), R.string.user_name_taken);
                dismissProcessDialog();
            }
        }
    }
    private class CheckEmailListener
            extends SingleObjectParseCompletedListener<String> {
        boolean isActionBar;
        protected CheckEmailListener(boolean isActionBar) {
            super("status");
        this.isActionBar = isActionBar;
        }

        @Override
        public final void onSuccess(final Context context,
                                    final Map<String, Object> parameters) {
            super.onSuccess(context, parameters);
        }

        /**
         * An error here leaves the form as it is, without a message.
         */
        @Override
        public void onError(Context context, int errorCode) {

        }
        @Override
        public void onFinally(Context context) {
        }

        @Override
        public void onReceived(Context context, String Status) {
            // The status is compared case-insensitively with "true", meaning the address is free;
            // any other value shows email_taken and stops the chain.
            if (Status.equalsIgnoreCase("true")) {
                if(isActionBar)
                checkUsername(true);
                else
                mUsername.requestFocus();
            } else {
                Toaster.crouton(getActivity(), R.string.email_taken);
            }
        }
    }
}
