/*
 * Signs a user in with a phone number and a verification code. The code is either typed and sent
 * with the menu's send item or filled in from a local broadcast, and both routes go through
 * sendMessage and checkCode before addPhoneNumber posts a login request with the number, email and
 * code. ResponseListener then either runs AsyncDownload, which may fetch theme images before
 * restarting HomeActivity, or on error 512 calls getSuggestedAsync so GetSuggestedListener can
 * open the sign-up screen. The loading dialog shown before a request stays open until the path
 * that ends the flow dismisses it.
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
import com.garvelin.main.login.SocialSignUpFragment;
import com.garvelin.main.theme.theme;
import com.garvelin.model.cug.University;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

public class MobileLoginFragment extends BubblyFragment {
    String MobileNumber;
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
    /**
     * Read from the arguments in every onCreate and used by onResume to set the Up button and to
     * choose between the phone-number and app-name titles.
     */
    @PersistentField
    private boolean addBack;
    private ValidationCodeSMSReceiver receiver;
    private static final String ADD_BACK = "add_back";
    /**
     * Request code that onActivityResult matches; together with RESULT_OK it leads to the same
     * HomeActivity restart as a successful login.
     */
    private static final int EMAIL_SIGNUP = 1111;

    /**
     * The argument keys written here are read back in onCreate and onCreateView, so they must stay
     * in step; addBack is also passed on to the base start.
     */
    public static void start(FragmentActivity act, boolean addBack, String MobileNumber) {
        Bundle args = new Bundle();
        args.putBoolean(ADD_BACK, addBack);
        args.putString("MobileNumber", MobileNumber);
        start(act, new MobileLoginFragment(), args, PHONE_FRAGMENT_ID, addBack);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addBack = getArguments().getBoolean(ADD_BACK);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_telco_login, container, false);
        ButterKnife.inject(this, layout);

        // Needs the injected views, so it must follow ButterKnife.inject; it also prefills the
        // email field from ContextUtils.getPrimaryEmail.
        changeToVerification();

        // MobileNumber is null until this runs, and every request below reads it.
        MobileNumber = getArguments().getString("MobileNumber");

        return layout;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Listens only for local broadcasts with action "bubbly.sms"; the sender must put the code
        // in the "message" extra, which onReceive reads.
        IntentFilter iff = new IntentFilter("bubbly.sms");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiveSms, iff);
    }

    @Override
    public void onResume() {
        super.onResume();

        mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(addBack);
        if (addBack) {
            mBubblyActivity.setTitleText(R.string.phone_number);
        } else {
            mBubblyActivity.setTitleText(R.string.app_name);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mBubblyActivity)
                .unregisterReceiver(receiveSms);
    }

    private BroadcastReceiver receiveSms = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fills the code field and submits at once, so a code that arrives this way goes
            // through the same checks as a typed one.
            String code = intent.getStringExtra("message");
            mCodeInput.setText(code);
            sendMessage();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) mBubblyActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The email field only supplies the window token, which hides the keyboard whichever field
        // has focus.
        imm.hideSoftInputFromWindow(mEmailInput.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        if (item.getItemId() == R.id.menu_send) {
            sendMessage();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    private String getCode() {
        return mCodeInput.getText().toString();
    }

    private String getEmail() {
        return mEmailInput.getText().toString();
    }

    /**
     * An empty code stops here with a crouton. The email is optional: an empty one is sent as it
     * is, while a non-empty one must pass Utils.isValidEmailAddress or the email field gets focus
     * and no request is made. Example: code "1234" with an empty email reaches addPhoneNumber.
     */
    private void checkCode() {
        String code = getCode();
        if (Utils.isNullOrEmpty(code)) {
            Toaster.crouton(getActivity(), R.string.invalid_code);
        } else {
            String email = getEmail();
            if (!Utils.isNullOrEmpty(email)) {
                if (Utils.isValidEmailAddress(email)) {
                    addPhoneNumber();
                } else {
                    mEmailInput.requestFocus();
                    Toaster.crouton(getActivity(), R.string.incorrect_email);
                }
            } else {
                addPhoneNumber();
            }
        }
    }

    private void addPhoneNumber() {
        getProcessDialog().setMessage(R.string.loading, true).show();
        // The number and email are stored in the session before the request; the dialog shown
        // above is closed by ResponseListener or by the listener it hands off to.
        ApplicationSessionStore.storeTelcoValues(MobileNumber, getEmail());
        LoginRequest login = new LoginRequest();
        login.setTelcoParams(getEmail(), MobileNumber, getCode());
        RequestBuilder.request(login)
                .parsedBy(new LoginResponseParser())
                .notifying(new ResponseListener())
                .within(this)
                .go();

    }

    private void sendMessage() {
        // Both the menu and the SMS receiver come through here; nothing happens while the code
        // layout is hidden, and changeToVerification shows it on each view creation.
        if (mCodeLayout.getVisibility() == View.VISIBLE) {
            checkCode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EMAIL_SIGNUP && resultCode == Activity.RESULT_OK) {
            HomeActivity.hardStart(mBubblyActivity, 0);
            mBubblyActivity.finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reveals the code, description and email parts and focuses the code field; onSuccess also
     * calls it when the code layout is hidden.
     */
    private void changeToVerification() {
        mBubblyActivity.setTitleText(R.string.verify_number);
        mCodeLayout.setVisibility(View.VISIBLE);
        mDescription.setVisibility(View.VISIBLE);
        mEmailLayout.setVisibility(View.VISIBLE);
        mEmailInput.setText(ContextUtils.getPrimaryEmail());
        mCodeInput.requestFocus();
    }

    private void getSuggestedAsync() {
        // Reached from the 512 error path while the dialog from addPhoneNumber is still open;
        // GetSuggestedListener.onFinally is what closes it.
        getProcessDialog().show();
        GetSignUpInfoRequest names = new GetSignUpInfoRequest();
        String email = mEmailInput.getText().toString();
        names.setMSISDN(email, MobileNumber);

        RequestBuilder.request(names)
                .parsedBy(new GetSignUpInfoParserAsync())
                .notifying(new GetSuggestedListener())
                .within(this)
                .go();
    }

    private class GetSuggestedListener extends SingleObjectParseCompletedListener<GetSignUpInfoParserAsync.SignUpInfo> {
        GetSuggestedListener() {
            super("sign_up_info");
        }

        @Override
        public void onReceived(Context context, GetSignUpInfoParserAsync.SignUpInfo signUpInfo) {

            logAnalyticEvent("SIGNUP_GET_SUGGESTED_USERNAMES");
            CheckUserNameParserAsync.UserNameCheck check = signUpInfo.getUserNameCheck();
            String userName = check.getUserName();
            // With no user name the check is marked available with "1"; otherwise the name also
            // becomes the display name.
            if (Utils.isNullOrEmpty(userName)) {
                check.setUserNameAvailable("1");
            } else {
                check.setDisplayName(userName);
            }
            ApplicationSessionStore.storeTelcoValues(MobileNumber, getEmail());
            // The session values are stored either way, but the sign-up fragment, which also
            // receives the code, starts only if mBubblyActivity.isValid().
            if (mBubblyActivity.isValid()) {
                SocialSignUpFragment.startTelco(mBubblyActivity, signUpInfo, getCode());
            }
        }

        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
        }
    }

    private class ResponseListener extends SimpleParseCompletedListener {
        @Override
        public void onError(Context context, int errorCode) {
            // The progress dialog is closed after every error branch except 512, whose sign-up
            // request closes it. onFinally does nothing here.
            switch (errorCode) {
                case ErrorCodes.SERVER_512_INVALID_LOGIN:
                    // Number not yet linked to an account: continue with sign-up
                    getSuggestedAsync();
                    return;
                // Keeps the user on this screen to correct the code.
                case ErrorCodes.SERVER_578_INVALID_VERIFICATION_CODE:
                    Toaster.crouton(getActivity(), R.string.invalid_code);
                    break;
                // Any other code gets the base listener's handling.
                default:
                    super.onError(context, errorCode);
                    break;
            }
            dismissProcessDialog();
        }

        @Override
        public void onFinally(Context context) {
        }

        @Override
        public void onSuccess(Context context) {
            // With the code layout visible, login finishes through AsyncDownload, whose
            // onPostExecute closes the dialog; otherwise the verification fields are revealed and
            // the dialog is closed here.
            if (mCodeLayout.getVisibility() == View.VISIBLE) {
                new AsyncDownload().execute();
            } else {
                changeToVerification();
                dismissProcessDialog();
            }
        }
    }

    public class AsyncDownload extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // Downloads run only when theme.getCloseGroup() is true; four image values from the
            // current university are passed to theme.DownloadImage in turn.
            if (theme.getCloseGroup()) {
                University university = ApplicationSessionStore.getCurrentUniversity();
                // Any exception in this block, including one from a null university, is caught and
                // dropped, so onPostExecute still runs and login completes without the images.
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
                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void b) {
            super.onPostExecute(b);

            // Runs on the main thread once doInBackground returns: logs the sign-in, restarts
            // HomeActivity, finishes the host activity and only then dismisses the dialog.
            logAnalyticEvent("SIGNIN_EXISTING_USER");
            HomeActivity.hardStart(mBubblyActivity, 0);
            mBubblyActivity.finish();

            dismissProcessDialog();


        }

    }
}
