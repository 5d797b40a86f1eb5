/*
 * Checks a one-time code for a mobile number passed in the arguments, optionally followed by a
 * purchase. On the first resume it asks the server to send a code by SMS. The code can be typed
 * and submitted with Done or the Next menu item, or it is filled in automatically when the SMS
 * receiver gets it. A submitted code goes out in a user-update request; on success the number is
 * stored in the session store, and then the activity either finishes or opens the billing web
 * view.
 */
package com.garvelin.main.operator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.user.UserUpdateRequest;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.ProgressDialogBuilder;
import com.garvelin.main.login.SendMSISDNCodeRequest;
import com.garvelin.main.purchase.BillingWebView;
import com.garvelin.model.shared.Product;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.GenericParser;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

/**
 * Verifies a mobile number with a code sent by SMS
 */
public class MobileNumberValidationFragment extends BubblyFragment {

    /**
     * Argument key for the number; the optional product uses the key "product".
     */
    private static final String MOBILE_NUMBER = "mobile_number";
    @InjectView(R.id.code_input)
    EditText mCodeInput;
    @InjectView(R.id.resend)
    Button mResend;
    ProgressDialogBuilder progressDialogBuilder;
    private Product product;
    private String mobileNumber;
    /**
     * Created in onAttach, started in onCreateView and stopped in onDestroy; onAttach runs first
     * in the fragment lifecycle, so the receiver exists when listening starts.
     */
    private ValidationCodeSMSReceiver receiver;        // SMS verification code receiver
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkCode();
                result = true;
            }
            return result;
        }
    };
    /**
     * Set before the request is sent rather than on success, so a failed request is not sent again
     * on resume; Resend sends it again.
     */
    @PersistentField
    private boolean sentMSISDNCode = false;

    /**
     * Packs the product and number into arguments and shows a new instance through the start
     * helper with PHONE_FRAGMENT_ID. A null product means no purchase follows verification.
     */
    public static void start(FragmentActivity act, Product product, String mobileNumber) {
        final Bundle args = new Bundle();
        args.putSerializable("product", product);
        args.putString(MOBILE_NUMBER, mobileNumber);

        start(act, new MobileNumberValidationFragment(), args, PHONE_FRAGMENT_ID, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        product = (Product) args.getSerializable("product");
        mobileNumber = args.getString(MOBILE_NUMBER);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.validation_code, container, false);
        // Injection has to come before the listener setup below, which uses the injected fields.
        ButterKnife.inject(this, layout);
        progressDialogBuilder = new ProgressDialogBuilder(getActivity());
        progressDialogBuilder.setMessage(R.string.loading, false);

        mCodeInput.setOnEditorActionListener(editorActionListener);
        mResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMSISDNCode();
            }
        });

        // Start listening for SMS code
        receiver.startListening();

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fill in and check the code as soon as it arrives by SMS
        receiver = new ValidationCodeSMSReceiver(getActivity(), new ValidationCodeSMSReceiver.MessageListener() {
            @Override
            public void onReceived(String code) {
                mCodeInput.setText(code);
                checkCode();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_next) {
            checkCode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mBubblyActivity.setTitleText(R.string.verify_number);
        // The flag stops later resumes from sending another code.
        if (!sentMSISDNCode) {
            requestMSISDNCode();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        receiver.stopListening();
    }

    /**
     * An empty code shows an error and sends nothing; any non-empty code goes to the server
     * without local checks.
     */
    private void checkCode() {
        final String code = mCodeInput.getText().toString();
        if (!Utils.isNullOrEmpty(code)) {
            addPhoneNumber(code);
        } else {
            Toaster.crouton(getActivity(), R.string.invalid_code);
        }
    }

    // Utils

    /**
     * Asks the server to send a verification code by SMS to the mobile number
     */
    private void requestMSISDNCode() {
        sentMSISDNCode = true;

        logAnalyticEvent("PHONE_NUMBER_SUBMITTED");
        // The loading dialog is dismissed by ResponseListener.onFinally, whether the request
        // succeeds or not.
        getProcessDialog().setMessage(R.string.loading, true).show();
        RequestBuilder.request(new SendMSISDNCodeRequest(mobileNumber, ContextUtils.getSimOperator()))
                .parsedBy(new GenericParser())
                .notifying(new ResponseListener())
                .within(this)
                .go();
    }

    private void addPhoneNumber(String code) {
        // The number, SIM operator and code go in one update request, and LoginResponseParser
        // reads the reply.
        RequestBuilder.request(new UserUpdateRequest().updatePhone(mobileNumber, ContextUtils.getSimOperator(), code))
                .parsedBy(new LoginResponseParser())
                .notifying(new UpdatePhoneListener(code))
                .within(this)
                .go();
    }

    private class ResponseListener extends SimpleParseCompletedListener {
        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
        }

        @Override
        public void onSuccess(Context context) {
            Toaster.toast(R.string.operator_paywall_sms_sent);
        }
    }

    private class UpdatePhoneListener extends SimpleParseCompletedListener {

        private String code;

        private UpdatePhoneListener(String code) {
            this.code = code;
        }

        @Override
        public void onSuccess(Context context) {
            Logger.d(this, "Storing confirmed phone number login details");
            // Saves the now-confirmed number to the session store before leaving this screen.
            ApplicationSessionStore.storeTelcoValues(mobileNumber);
            if (product == null) {
                // user added phone, but didn't want to purchase.
                Logger.d(this, "No product purchase: finishing");
                getActivity().finish();
            } else {
                // The billing page gets the number with any plus sign removed, so "+6591234567"
                // becomes "6591234567".
                BillingWebView.start(getActivity(),
                        mobileNumber.replace("+", "")
                );
            }
        }

        @Override
        public void onError(Context context, int errorCode) {

            switch (errorCode) {
                // Error 578 shows the invalid-code message; every other code gets the parent
                // listener's default handling.
                case 578:
                    Toaster.crouton(getActivity(), R.string.invalid_code);
                    break;
                default:
                    super.onError(context, errorCode);
                    break;
            }
        }

    }
}
