/*
 * Runs a two-step phone sign-in on one screen. First the user submits a mobile number to request
 * an SMS code; the form then switches to a code field plus an optional email field, and that
 * submission becomes a login request. Both requests report to one ResponseListener, and the
 * visibility of mCodeLayout is the shared state that tells every handler which step is active. A
 * successful login runs AsyncDownload and then opens the home screen. Error
 * SERVER_512_INVALID_LOGIN instead fetches sign-up suggestions and hands off to
 * SocialSignUpFragment. A local broadcast carrying the SMS code fills the code field and submits
 * it automatically.
 */
package com.garvelin.main.operator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.login.CheckUserNameParserAsync;
import com.garvelin.main.login.GetSignUpInfoParserAsync;
import com.garvelin.main.login.GetSignUpInfoRequest;
import com.garvelin.main.login.LoginRequest;
import com.garvelin.main.login.SendMSISDNCodeRequest;
import com.garvelin.main.login.SocialSignUpFragment;
import com.garvelin.main.theme.theme;
import com.garvelin.model.cug.University;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.GenericParser;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

public class TelcoLoginFragment extends BubblyFragment {

    /**
     * Key under which start stores the back-navigation flag in the fragment arguments.
     */
    private static final String ADD_BACK = "add_back";

    @InjectView(R.id.code_layout)
    View mCodeLayout;

    @InjectView(R.id.email_layout)
    View mEmailLayout;

    @InjectView(R.id.code_input)
    EditText mCodeInput;

    @InjectView(R.id.email_input)
    EditText mEmailInput;

    @InjectView(R.id.telco_description)
    TextView mDescription;

    @InjectView(R.id.mobile_number)
    MobileNumberEntry mMobileNumber;

    /**
     * Set from the arguments in onCreate. It decides both the up arrow and the title shown in
     * onResume.
     */
    @PersistentField
    private boolean addBack;

    public static void start(FragmentActivity act, boolean addBack) {
        Bundle args = new Bundle();
        args.putBoolean(ADD_BACK, addBack);
        // The same flag goes into the arguments and to the base start call.
        start(act, new TelcoLoginFragment(), args, PHONE_FRAGMENT_ID, addBack);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle, so the fragment must be created through start. Without
        // arguments, getArguments returns null and this line throws.
        addBack = getArguments().getBoolean(ADD_BACK);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_telco_login, container, false);
        // Binds all six view fields and throws if any required id is missing from
        // fragment_telco_login.
        ButterKnife.inject(this, layout);
        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Listens for local broadcasts with action "bubbly.sms". The receiver is registered on
        // attach and removed only in onDestroy, so it stays active while the view is destroyed and
        // recreated.
        IntentFilter iff = new IntentFilter("bubbly.sms");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiveSms, iff);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With addBack true, the up arrow and the phone-number title are shown. With false, there
        // is no up arrow and the app name is shown.
        mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(addBack);
        if (addBack) {
            mBubblyActivity.setTitleText(R.string.phone_number);
        } else mBubblyActivity.setTitleText(R.string.app_name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mBubblyActivity)
                .unregisterReceiver(receiveSms);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) mBubblyActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the email field's window token to close the keyboard for the whole fragment window,
        // whichever field currently has focus.
        imm.hideSoftInputFromWindow(mEmailInput.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the send item is handled here; every other item goes to the base class.
        if (item.getItemId() == R.id.menu_send) {
            sendMessage();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the entered number together with the SIM operator. The code layout is still hidden at
     * this point, so ResponseListener treats the reply as this first step.
     */
    private void requestMSISDNCode() {
        logAnalyticEvent("PHONE_NUMBER_SUBMITTED");
        getProcessDialog().setMessage(R.string.loading, true).show();
        RequestBuilder.request(new SendMSISDNCodeRequest(mMobileNumber.getNumber(), ContextUtils.getSimOperator()))
                .parsedBy(new GenericParser()).notifying(new ResponseListener()).within(this).go();
    }

    private String getCode() {
        // Returns the raw field text without trimming.
        return mCodeInput.getText().toString();
    }

    private String getEmail() {
        return mEmailInput.getText().toString();
    }

    /**
     * A missing code is rejected. Email is optional: an empty email or a valid address proceeds to
     * login, while a non-empty invalid address focuses the field and shows an error. Example: code
     * "1234" with email "" logs in; code "1234" with email "abc" stays on the form.
     */
    private void checkCode() {
        String code = getCode();
        if (Utils.isNullOrEmpty(code)) {
            Toaster.crouton(getActivity(), R.string.invalid_code);
        } else {
            // let's check email
            String email = getEmail();
            if (Utils.isNullOrEmpty(email)) {
                // no email no problem
                addPhoneNumber();
            } else if (Utils.isValidEmailAddress(email)) {
                addPhoneNumber();
            } else {
                mEmailInput.requestFocus();
                Toaster.crouton(getActivity(), R.string.incorrect_email);
            }
        }
    }

    private void addPhoneNumber() {
        getProcessDialog().setMessage(R.string.loading, true).show();
        // Saves the number and email to the session store before the login request, so they are
        // available whatever the response turns out to be.
        ApplicationSessionStore.storeTelcoValues(mMobileNumber.getNumber(), getEmail());
        LoginRequest login = new LoginRequest();
        // Parameter order is email, number, code.
        login.setTelcoParams(getEmail(), mMobileNumber.getNumber(), getCode());
        RequestBuilder.request(login).parsedBy(new LoginResponseParser()).notifying(new ResponseListener())
                .within(this).go();
    }

    private void sendMessage() {
        // The visibility of the code layout selects the step. In the first step, nothing is sent
        // unless validateMobileNumber accepts the number.
        if (mCodeLayout.getVisibility() == View.VISIBLE) {
            checkCode();
        } else if (mMobileNumber.validateMobileNumber(getActivity())) {
            requestMSISDNCode();
        }
    }

    /**
     * Reached only from ResponseListener.onError on SERVER_512_INVALID_LOGIN during the code step.
     * That path skips dismissing the dialog, and GetSuggestedListener.onFinally closes it
     * afterwards.
     */
    private void getSuggestedAsync() {
        getProcessDialog().show();
        GetSignUpInfoRequest names = new GetSignUpInfoRequest();
        String email = mEmailInput.getText().toString();
        // The email is read directly from the field and sent with the number as the identity for
        // suggestions.
        names.setMSISDN(email, mMobileNumber.getNumber());
        RequestBuilder.request(names)
                .parsedBy(new GetSignUpInfoParserAsync())
                .notifying(new GetSuggestedListener())
                .within(this)
                .go();
    }

    private static final int EMAIL_SIGNUP = 1111;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to a RESULT_OK for EMAIL_SIGNUP; every other result is passed to the base
        // class.
        if (requestCode == EMAIL_SIGNUP && resultCode == Activity.RESULT_OK) {
            // start home screen
            HomeActivity.hardStart(mBubblyActivity, 0);
            // Finishing the activity after opening home means Back does not return to this sign-in
            // screen.
            mBubblyActivity.finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Switches to the code step. Once mCodeLayout is visible, sendMessage and ResponseListener
     * both take their second-step branches. The email field is pre-filled with the device's
     * primary email and can be cleared.
     */
    private void changeToVerification() {
        // this is triggered if the phone number is a valid phone.number
        mBubblyActivity.setTitleText(R.string.verify_number);
        mMobileNumber.setVisibility(View.GONE);
        mCodeLayout.setVisibility(View.VISIBLE);
        mDescription.setVisibility(View.VISIBLE);
        mEmailLayout.setVisibility(View.VISIBLE);
        mEmailInput.setText(ContextUtils.getPrimaryEmail());
        mCodeInput.requestFocus();
    }

    private class GetSuggestedListener extends
            SingleObjectParseCompletedListener<GetSignUpInfoParserAsync.SignUpInfo> {

        GetSuggestedListener() {
            super("sign_up_info");
        }

        @Override
        public void onReceived(Context context, GetSignUpInfoParserAsync.SignUpInfo signUpInfo) {
            logAnalyticEvent("SIGNUP_GET_SUGGESTED_USERNAMES");
            CheckUserNameParserAsync.UserNameCheck check = signUpInfo.getUserNameCheck();

            String userName = check.getUserName();

            // An empty suggested username is marked available with "1". Otherwise the suggested
            // name also becomes the display name.
            if (Utils.isNullOrEmpty(userName)) {
                check.setUserNameAvailable("1");
            } else {
                check.setDisplayName(userName);
            }

            ApplicationSessionStore.storeTelcoValues(mMobileNumber.getNumber(), getEmail());

            // The response can arrive after the user has left, so the next fragment is started
            // only while the activity is still valid.
            if (mBubblyActivity.isValid()) {
                // Passes the already-entered code on, so sign-up can continue without asking for
                // it again.
                SocialSignUpFragment.startTelco(mBubblyActivity, signUpInfo, getCode());
            }
        }

        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
        }
    }

    /**
     * Runs after a successful login. Off the main thread, and only when theme.getCloseGroup() is
     * true, it downloads four images of the current university in order. Any exception is caught
     * and ignored, so onPostExecute runs in every case.
     */
    public class AsyncDownload extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            if (theme.getCloseGroup()) {
                University university = ApplicationSessionStore.getCurrentUniversity();
                try {
                    String imgString_mike_up = university.getMike_up_size();
                    String imgTextPost_mike_up = university.getPencil_size();
                    String imgString_mike_down = university.getMike_down_size();
                    Log.d("theme", "Start");
                    theme.DownloadImage(university.getActionBarLogo_size());
                    Log.d("theme", "Start");
                    theme.DownloadImage(imgString_mike_up);
                    Log.d("theme", "Start");
                    theme.DownloadImage(imgTextPost_mike_up);
                    Log.d("theme", "Start");
                    theme.DownloadImage(imgString_mike_down);
                } catch (Exception ex) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread once the downloads finish. The process dialog from
            // addPhoneNumber stays up until this point.
            logAnalyticEvent("SIGNIN_EXISTING_USER");
            HomeActivity.hardStart(mBubblyActivity, 0);
            mBubblyActivity.finish();
            TelcoLoginFragment.this.dismissProcessDialog();
        }

    }

    /**
     * Shared by the MSISDN code request and the login request. Each callback checks mCodeLayout
     * visibility to know which request replied.
     */
    private class ResponseListener extends SimpleParseCompletedListener {
        @Override
        public void onSuccess(Context context) {

            // A visible code layout means this is the login reply. Otherwise it is the
            // code-request reply, and the form moves to verification.
            if (mCodeLayout.getVisibility() == View.VISIBLE) {
                new AsyncDownload().execute();
            } else {
                changeToVerification();
                dismissProcessDialog();
            }
        }

        @Override
        public void onError(Context context, int errorCode) {
            if (mCodeLayout.getVisibility() == View.VISIBLE) {
                // Only the code step maps specific errors. 578 shows the invalid-code message. 512
                // starts the sign-up suggestion request and returns early, so the dialog stays
                // open for that request. Any other code, and every error in the first step, gets
                // the base handling.
                switch (errorCode) {
                    case ErrorCodes.SERVER_578_INVALID_VERIFICATION_CODE:
                        Toaster.crouton(getActivity(), R.string.invalid_code);
                        break;
                    case ErrorCodes.SERVER_512_INVALID_LOGIN:
                        getSuggestedAsync();
                        return;

                    default:
                        super.onError(context, errorCode);
                        break;
                }
            } else super.onError(context, errorCode);
            dismissProcessDialog();
        }

        @Override
        public void onFinally(Context context) {
        }
    }

    private ValidationCodeSMSReceiver receiver;

    /**
     * Puts the "message" extra into the code field and submits it through sendMessage. Which step
     * that submission takes still depends on whether the code layout is visible at that moment.
     */
    private BroadcastReceiver receiveSms = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String code = intent.getStringExtra("message");
            mCodeInput.setText(code);
            sendMessage();
        }
    };
}
