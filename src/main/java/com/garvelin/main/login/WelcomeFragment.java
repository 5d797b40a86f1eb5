/*
 * Runs the login screen: it builds a grid of round sign-in buttons, takes a phone number and
 * requests a verification code for it, and validates email or username with password. The buttons
 * are first built in onWindowFocusChanged from a tag list, and a server response can later replace
 * that list. A number submitted from the keyboard, the menu, an EventBus event or a pending
 * campaign number goes through requestMSISDNCode, whose listener opens MobileLoginFragment. A
 * successful password login runs AsyncDownload, which fetches theme images off the main thread and
 * then starts HomeActivity. onResume and onPause pair the EventBus registration and the delayed
 * campaign submit.
 */
package com.garvelin.main.login;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.ProgressDialogBuilder;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.IOnFocusListenable;
import com.garvelin.main.OnDigitsListener;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.operator.LoginMobileNumberEntry;
import com.garvelin.main.operator.MobileLoginFragment;
import com.garvelin.main.theme.theme;
import com.garvelin.model.cug.University;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.GenericParser;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.ParseCompletedListener;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.utils.BitmapUtils;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Installation;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onWindowFocusChanged, required by IOnFocusListenable, is where the sign-in buttons are first
 * built, because by then mRootView has a measured width.
 */
public class WelcomeFragment extends BubblyFragment implements IOnFocusListenable {

    private LinearLayout FocusLinearLayout;
    private FrameLayout ContentFrameLayout;
    private RelativeLayout NewUserRelativeLayout;
    private LinearLayout LoginFrameLayout;
    private TextView NotAMemberTextView;

    private LinearLayout usernameLL;
    private TextView mNewAccount;
    private AutoCompleteTextView mEmailOrName;
    private EditText mPassword;
    private LinearLayout mRootView;
    OnDigitsListener onDigitsListener;
    /**
     * Tags naming the login methods to show. They are filled once in onWindowFocusChanged or
     * replaced by the server list in GetLoginMethodListener, and a non-empty list makes onResume
     * rebuild the buttons.
     */
    private ArrayList<String> items = new ArrayList<String>();
    ProgressDialogBuilder progressDialogBuilder;
    /**
     * Height of the quick-login button, subtracted from the root width when buttonSize is derived;
     * it stays 0 when that button is hidden for country code IN.
     */
    int QuickButtonSize=0;
    private final Handler mCampaignHandler = new Handler(Looper.getMainLooper());
    private boolean mCampaignSubmitPending;
    /**
     * Clears the pending flag before submitting, so a later onResume does not post the same submit
     * again.
     */
    private final Runnable mCampaignSubmit = new Runnable() {
        @Override
        public void run() {
            mCampaignSubmitPending = false;
            requestMSISDNCode();
        }
    };

    /**
     * -1 means not yet computed; setupLoginViews derives the size only while it is 0 or less, so
     * later rebuilds reuse the first value.
     */
    @PersistentField
    private int buttonSize = -1;

    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    String phoneNumber;

    /**
     * Replaced by every start() call, so it refers to the instance most recently shown.
     */
    static WelcomeFragment welcomeFragment;

    /**
     * start() shows a new instance each time, so its fields do not carry over between visits;
     * getInstance() returns the one last started.
     */
    public static WelcomeFragment getInstance() {

        if (welcomeFragment == null) {        	
        	welcomeFragment = new WelcomeFragment();        	
        }
        return welcomeFragment;
    }

    public static void start(FragmentActivity act) {
        welcomeFragment = new WelcomeFragment();
        // Hands the fresh instance to BubblyFragment.start under PHONE_FRAGMENT_ID.
        start(act, welcomeFragment, null, PHONE_FRAGMENT_ID, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the menu item that submits the
        // number never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bubbly_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item submits the phone number the same way the keyboard NEXT and DONE actions
        // do.
        if (item.getItemId() == R.id.menu_t) {
            requestMSISDNCode();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        ImageView startBg = (ImageView) view.findViewById(R.id.start_bg);
        // Fabric is initialised with Crashlytics each time this view is created.
        Fabric.with(getActivity(), new Crashlytics());
        Button enterb = (Button) view.findViewById(R.id.enterb);
        enterb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        // The background is decoded with sampling through BitmapUtils, using the current activity
        // from BubblyApplication, and FIT_XY stretches it to fill the view.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResource(
                BubblyApplication.getInstance().getCurrentActivity(), R.drawable.onboarding_background);
        startBg.setScaleType(ImageView.ScaleType.FIT_XY);
        startBg.setImageBitmap(bitmap);

        usernameLL = (LinearLayout) view.findViewById(R.id.username_ll);
        // mMobileNumber is used without a check below and in requestMSISDNCode, so the layout must
        // provide a LoginMobileNumberEntry under this id.
        try {
        	mMobileNumber = (LoginMobileNumberEntry) view.findViewById(R.id.mobile_number);
        } catch (Exception e) {
        }
        mRootView = (LinearLayout) view.findViewById(R.id.root_view);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	  @Override
        	  public void onGlobalLayout() {
        	  }
        	});
        ContentFrameLayout = (FrameLayout) view.findViewById(R.id.content_FrameLayout);
        LoginFrameLayout = (LinearLayout) view.findViewById(R.id.login_FrameLayout);

        NotAMemberTextView = (TextView) view.findViewById(R.id.TextView_NotAMember);

        NewUserRelativeLayout = (RelativeLayout) view.findViewById(R.id.new_user_relativeLayout);

        // This is the same view as LoginFrameLayout. It is hidden here, and onResume gives it
        // focus so that no input field grabs focus on entry.
        FocusLinearLayout = (LinearLayout) view.findViewById(R.id.login_FrameLayout);
        FocusLinearLayout.setVisibility(View.GONE);


        mEmailOrName = (AutoCompleteTextView) view.findViewById(R.id.email);


        String primary = ContextUtils.getPrimaryEmail();
        // Device email accounts are offered for completion only when a primary email is known, and
        // the editor listener on this field is attached only in that case. Choosing a suggestion
        // runs checkEmailUserName.
        if (primary != null)
        {
            mEmailOrName.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, ContextUtils.getDeviceEmailAccounts()));
            mEmailOrName.setOnItemClickListener(itemClickListener);

            mEmailOrName.setOnEditorActionListener(editorActionListener);
        }

        mMobileNumber.getMobileNumberView().setOnEditorActionListener(editorActionListener);

        mPassword = (EditText) view.findViewById(R.id.password);
        mPassword.setOnEditorActionListener(editorActionListener);
        // The hint is the password label followed by the username hint in parentheses.
        mPassword.setHint(getString(R.string.password) + '(' + getString(R.string.username_hint) + ')');
        mNewAccount = (TextView) view.findViewById(R.id.new_account);
        mNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes type 6, the same code the "email" tag button passes.
                startAuthentication(6);
            }
        });
        // The email and password fields and the forgot-password link start hidden.
        mEmailOrName.setVisibility(View.GONE);
        mPassword.setVisibility(View.GONE);
        TextView tv = (TextView) view.findViewById(R.id.forgot_password);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordDialog(container);
            }
        });
        tv.setVisibility(View.GONE);
        final Button qlButton = (Button) view.findViewById(R.id.immg);

        qlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAuthentication(7);
            }
        });

        ContextUtils.getCountryCode();
        // For country code IN the quick-login button is hidden, QuickButtonSize is 0 and the
        // username row is shown. For any other country the button is measured so its height can
        // shrink the button grid.
        if (ContextUtils.getCountryCode().equalsIgnoreCase("IN"))
        {
            qlButton.setVisibility(View.GONE);
            QuickButtonSize=0;
            usernameLL.setVisibility(View.VISIBLE);
        }
        else
        {
            // The button has not been laid out yet, so it is measured here at its own size first.
            qlButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            QuickButtonSize=qlButton.getMeasuredHeight();
            usernameLL.setVisibility(View.GONE);
        }

        TextView login = (TextView) view.findViewById(R.id.login);
        // The login text is hidden but stays wired to submit the phone number.
        login.setVisibility(View.GONE);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestMSISDNCode();
            }
        });

        // With a campaign number stored, a loading dialog is shown, the number is filled in and a
        // submit is marked pending. The submit itself runs 2000 ms after onResume. Without one,
        // any loading dialog is dismissed after 5000 ms.
        if (!Utils.isNullOrEmpty(ApplicationSessionStore.getCampaignTelcoNumber())) {
            getProcessDialog().setMessage(R.string.loading, false).show();
            mMobileNumber.setMobileNumber(ApplicationSessionStore.getCampaignTelcoNumber());
            mCampaignSubmitPending = true;

        } else
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProcessDialog();
                }
            }, 5000);



        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mBubblyActivity.setTitleText(R.string.login);

        FocusLinearLayout.requestFocus();
        // When the tag list is already known, for example on returning to this screen, the buttons
        // are rebuilt at once instead of waiting for a window focus change.
        if (items.size() > 0)
            setupLoginViews(items);

        // Registering here and unregistering in onPause keeps the EventBus registration balanced
        // across resume and pause cycles.
        EventBus.getDefault().register(this);
        if (mCampaignSubmitPending) {
            // onPause removes this callback, so leaving within 2 seconds cancels the submit. The
            // flag stays true in that case, so the submit is posted again on the next resume.
            mCampaignHandler.postDelayed(mCampaignSubmit, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mCampaignHandler.removeCallbacks(mCampaignSubmit);
        dismissProcessDialog();
        EventBus.getDefault().unregister(this);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            checkEmailUserName();
        }
    };

    /**
     * NEXT and DONE from any field wired to this listener submit the phone number and return true
     * to consume the action. Other actions return false and get default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                requestMSISDNCode();
                handled = true;
            }
            else if (i == EditorInfo.IME_ACTION_DONE) {
                requestMSISDNCode();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * A non-empty value must pass either the email or the username check, and a valid value moves
     * focus to the password. The error message depends on an "@" in the text: "bob@" gets
     * incorrect_email, while "b!" gets incorrect_username.
     */
    private void checkEmailUserName() {
        String emailOrName = mEmailOrName.getText().toString();

        if (!Utils.isNullOrEmpty(emailOrName)) {
            if (Utils.isValidEmailAddress(emailOrName) || Utils.isUserNameValid(emailOrName)) {
                mPassword.requestFocus();
            } else {
                if (emailOrName.contains("@")) {
                    Toaster.crouton(getActivity(), R.string.incorrect_email);
                } else {
                    Toaster.crouton(getActivity(), R.string.incorrect_username);
                }
            }
        } else {
            Toaster.crouton(getActivity(), R.string.email_username_missing);
        }
    }

    /**
     * Uses the same email-or-username check as checkEmailUserName, and the password must be longer
     * than 3 characters: "abcd" is sent, "abc" gets password_short. LoginListener receives the
     * password so it can be stored on success.
     */
    private void checkPassword() {
        String emailOrName = mEmailOrName.getText().toString();
        String password;

        if (!Utils.isNullOrEmpty(emailOrName)) {
            if (Utils.isValidEmailAddress(emailOrName) || Utils.isUserNameValid(emailOrName)) {
                password = mPassword.getText().toString();
                if (!Utils.isNullOrEmpty(password) && password.length() > 3) {
                    getProcessDialog().setMessage(R.string.loading, false).show();
                    LoginRequest login = new LoginRequest();
                    login.setEmailParams(emailOrName, password);
                    RequestBuilder.request(login).parsedBy(new LoginResponseParser())
                            .notifying(new LoginListener(password)).within(this).go();
                } else {
                    mPassword.requestFocus();
                    Toaster.crouton(getActivity(), R.string.password_short);
                }
            } else {
                mEmailOrName.requestFocus();
                if (emailOrName.contains("@")) {
                    Toaster.crouton(getActivity(), R.string.incorrect_email);
                } else {
                    Toaster.crouton(getActivity(), R.string.incorrect_username);
                }
            }
        } else {
            Toaster.crouton(getActivity(), R.string.email_username_missing);
        }
    }

    /**
     * Divisor used in setupLoginViews to derive the row count for button sizing: 3 when the extra
     * sign-in tags are added, 2 when only "msisdn" is shown.
     */
    int TotalRow=3;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // The list is filled only while it is empty, so repeated focus changes do not duplicate
        // tags. Outside IN it holds four tags ending in "msisdn"; in IN it holds only "msisdn".
        if (items.size() == 0) {
            if (!ContextUtils.getCountryCode().equalsIgnoreCase("IN"))
            {
                items.add("facebook");
                items.add("twitter");
                items.add("google");
                TotalRow=3;
            }
            else
            {
                TotalRow=2;
            }
            items.add("msisdn");
            setupLoginViews(items);
        }
    }

    private void showPasswordDialog(ViewGroup container) {
        SherlockDialogFragment dialog = new RequestPasswordDialogFragment();

        // The child fragment manager ties the dialog to this fragment instead of the activity.
        dialog.show(getChildFragmentManager(), "RequestPasswordDialogFragment");
    }

    /**
     * Called from AsyncDownload.onPostExecute, just before the activity is finished.
     */
    void startApp() {

        if (theme.getCloseGroup()==true)
        {
            HomeActivity.hardStart(getActivity(), 0);
        }
        else
        {
            HomeActivity.hardStart(getActivity(), 0);
        }
    }

    private void getLoginMethods() {
        // The loading dialog is dismissed in GetLoginMethodListener.onFinally after the request
        // completes.
        getProcessDialog().setMessage(R.string.loading, false).show();
        RequestBuilder.request(new GetLoginMethodsRequest()).parsedBy(new GetLoginMethodParser())
                .notifying(new GetLoginMethodListener()).within(this).go();
    }

    /**
     * Rebuilds mRootView as horizontal rows of up to three round buttons. Each button carries its
     * tag, which loginButton reads to choose the action.
     */
    private void setupLoginViews(ArrayList<String> items) {
        LayoutInflater inflater = LayoutInflater.from(mBubblyActivity);
        LinearLayout lv = null;

        Resources res = getResources();
        // Twice the dimension is applied as both the left and right margin of every row.
        int margin = (int) res.getDimension(R.dimen.multipane_sixteenth_padding) * 2;

        // Derive the round button size from the root view width
        if (buttonSize <= 0) {
        	// Needs mRootView to have been measured. Example with 4 items and TotalRow 3: Row = 5
        	// / 3 = 1; with rootWidth 1080 and QuickButtonSize 120, the size is (960 / 1) / 4 - 1
        	// = 239. With only "msisdn" in IN: Row = 2 / 2 = 1, and the size is 1080 / 4 - 1 =
        	// 269.
        	int Row = (items.size()+1) / TotalRow;
        	int rootWidth = mRootView.getMeasuredWidth();
            buttonSize = (((rootWidth-QuickButtonSize) / Row) / 4 )-Row;
        }


        // The old rows are cleared first, so each call from onResume or a server response replaces
        // the grid rather than appending to it.
        mRootView.removeAllViews();
        for (String item : items) {
            // A row is added to the root once it holds three buttons. Four tags give one row of
            // three and one row of one.
            if (lv != null && lv.getChildCount() == 3) {
                mRootView.addView(lv);
                lv = null;
            }

            if (lv == null) {
                lv = new LinearLayout(mBubblyActivity);

                // Height 0 with weight 1 makes every row take an equal share of the root's height.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1);

                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;

                lv.setLayoutParams(layoutParams);
                lv.setOrientation(LinearLayout.HORIZONTAL);
            }

            View child = inflater.inflate(R.layout.grid_item_signup, lv, false);
            ImageButton button = (ImageButton) child.findViewById(R.id.image_button);
            // The cast requires the image button in grid_item_signup to sit directly inside a
            // FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
            params.height = buttonSize;
            params.width = buttonSize;
            button.setLayoutParams(params);


            // The oval background gets a colour and icon chosen by tag. An unknown tag keeps the
            // default paint and no icon, but still gets the tag and the click listener.
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            button.setBackgroundDrawable(drawable);

            if (item.equals("facebook")) {
                drawable.getPaint().setColor(res.getColor(R.color.facebook_blue));
                button.setImageDrawable(res.getDrawable(R.drawable.facebook_button));
            } else if (item.equals("msisdn")) {
                drawable.getPaint().setColor(res.getColor(R.color.phone_color));
                button.setImageDrawable(res.getDrawable(R.drawable.user_button));
            } else if (item.equals("google")) {
                drawable.getPaint().setColor(res.getColor(R.color.google_plus_red));
                button.setImageDrawable(res.getDrawable(R.drawable.google_button));
            } else if (item.equals("twitter")) {
                drawable.getPaint().setColor(res.getColor(R.color.twitter_blue));
                button.setImageDrawable(res.getDrawable(R.drawable.twitter_button));
            } else if (item.equals("email")) {
                drawable.getPaint().setColor(res.getColor(R.color.email_gray));
                button.setImageDrawable(res.getDrawable(R.drawable.email_button));
            } else if (item.equals("yj")) {
                drawable.getPaint().setColor(res.getColor(R.color.yahoo_red));
                button.setImageDrawable(res.getDrawable(R.drawable.yahoo_button));
            } else if (item.equals("ql")) {
                drawable.getPaint().setColor(res.getColor(R.color.yahoo_red));
                button.setImageDrawable(res.getDrawable(R.drawable.quick_button));
            } else if (item.equals("error")) {
                drawable.getPaint().setColor(res.getColor(R.color.error_blue));
                button.setImageDrawable(res.getDrawable(R.drawable.signup_android_refresh_btn));
            }

            button.setTag(item);
            button.setOnClickListener(loginButton);

            lv.addView(child);
        }

        // Adds the last row, which may hold fewer than three buttons.
        if (lv != null) {
            mRootView.addView(lv);
        }

    }

    private final View.OnClickListener loginButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // "msisdn" opens LoginFragment directly, and "error" requests the login methods again.
            // Every other known tag passes a type code to WelcomeActivity, and an unknown tag does
            // nothing.
            String type = (String) view.getTag();

            if (type.equals("facebook")) {
                startAuthentication(1);
            } else if (type.equals("msisdn")) {
                LoginFragment.start(mBubblyActivity);
            } else if (type.equals("google")) {
                startAuthentication(3);
            } else if (type.equals("twitter")) {
                startAuthentication(2);
            } else if (type.equals("email")) {
                startAuthentication(6);
            } else if (type.equals("yj")) {
                startAuthentication(5);
            }else if (type.equals("ql")) {
                startAuthentication(7);
            } else if (type.equals("error")) {
            	getLoginMethods();
            }

        }

        
    };
    
    LoginMobileNumberEntry mMobileNumber;

    /**
     * The host activity must be a WelcomeActivity, or this cast throws ClassCastException.
     */
    private void startAuthentication(int type) {
        ((WelcomeActivity) mBubblyActivity).startAuthentication(type);
    }

    private void startTelcoAuth(boolean isMultipleLoginMethod) {
        // With a single login method the button grid is cleared before control passes to
        // WelcomeActivity.
        if (!isMultipleLoginMethod)
            mRootView.removeAllViews();
        ((WelcomeActivity) mBubblyActivity).startTelcoAuth(isMultipleLoginMethod);
    }

    private void requestMSISDNCode() {
        // Only the digits-only length decides whether to submit, while the request carries
        // getNumber() together with the SIM operator. An empty entry shows a toast and sends
        // nothing.
        int Size = mMobileNumber.getOnlyNumber().length();
        if (Size > 0) {
            logAnalyticEvent("PHONE_NUMBER_SUBMITTED");
            getProcessDialog().setMessage(R.string.loading, true).show();
            RequestBuilder.request(new SendMSISDNCodeRequest(mMobileNumber.getNumber(), ContextUtils.getSimOperator()))
                    .parsedBy(new GenericParser()).notifying(new ResponseListener()).within(this).go();
        } else {
            Toaster.toast("Verify your mobile number");
        }
    }
	

	/**
	 * EventBus delivers every String event posted on the default bus to this method, on the main
	 * thread, while the fragment is registered between onResume and onPause. Each event replaces
	 * the number and submits it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void eventReceiver(String number) {
		mMobileNumber.setMobileNumber(number);
        requestMSISDNCode();
	}

    /**
     * Holds the typed password so that onSuccess can store it with the installation id. Four
     * server error codes get specific messages, and any other code only closes the dialog.
     */
    private class LoginListener extends SimpleParseCompletedListener {

        String password;

        LoginListener(String password) {
            this.password = password;
        }

        @Override
        public void onError(Context context, int errorCode) {
            dismissProcessDialog();

            switch (errorCode) {
                case ErrorCodes.SERVER_512_INVALID_LOGIN:
                    Toaster.crouton(getActivity(), R.string.password_wrong);
                    break;
                case ErrorCodes.SERVER_501_VALIDATION_ERROR:
                    Toaster.crouton(getActivity(), R.string.validation_notification);
                    break;
                case ErrorCodes.SERVER_525_BLOCK_USER_LEVEL_TWO:
                    Toaster.crouton(getActivity(), R.string.report_user_major_offense);
                    break;
                case ErrorCodes.SERVER_524_BLOCK_USER_LEVEL_ONE:
                    Toaster.crouton(getActivity(), R.string.report_user_second_warning);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFinally(Context context) {

        }

        @Override
        public void onSuccess(Context context) {
            logAnalyticEvent("SIGNIN_EXISTING_USER");
            ApplicationSessionStore.storePassword(password, Installation.id());
            new AsyncDownload().execute();
        }
    }

    /**
     * "login_methods" is the key passed to the superclass for the expected object.
     */
    private class GetLoginMethodListener extends SingleObjectParseCompletedListener
    <GetLoginMethodParser.LoginMethods> {

        protected GetLoginMethodListener() {
            super("login_methods");
        }

        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
        }

        @Override
        public void onError(Context context, int errorCode) {
            // On failure the grid shows a single "error" button; tapping it runs getLoginMethods
            // again.
            items.clear();
            items.add("error");
            setupLoginViews(items);
        }

        @Override
        public void onReceived(Context context, GetLoginMethodParser.LoginMethods obj) {
            // The server list replaces items, so onResume later rebuilds this list. A single
            // method goes straight to startTelcoAuth(false), several become buttons, and an empty
            // list shows a warning.
            items = obj.getItems();
            if (items != null && items.size() > 0) {
                if (items.size() == 1) {
                    startTelcoAuth(false);
                } else {
                    setupLoginViews(items);
                }

            } else if (items.size() == 0) {
                Toaster.toast(R.string.login_stc_warning);
            }
        }
    }

    /**
     * Listener for the verification-code request. Success opens MobileLoginFragment with the
     * submitted number, and errors get the superclass handling before the dialog closes.
     */
    private class ResponseListener extends SimpleParseCompletedListener {
        @Override
        public void onError(Context context, int errorCode) {
            super.onError(context, errorCode);
            dismissProcessDialog();
        }

        @Override
        public void onFinally(Context context) {
        }

        @Override
        public void onSuccess(Context context) {
            dismissProcessDialog();
            MobileLoginFragment.start(mBubblyActivity, true, mMobileNumber.getNumber());
        }

    }

    /**
     * Sends the stored phoneNumber in a sign-up info request; ResponseListenerz calls this when
     * the server reports an invalid login.
     */
    private void getSuggestedAsync() {
        getProcessDialog().show();
        GetSignUpInfoRequest names = new GetSignUpInfoRequest();
        names.setMSISDN("", phoneNumber);
        RequestBuilder.request(names).parsedBy(new GetSignUpInfoParserAsync()).notifying(new GetSuggestedListener()).within(this).go();
    }

    private class GetSuggestedListener implements ParseCompletedListener {

        @Override
        public void onParseComplete(Context context,
                                    Map<String, Object> resultMap, int responseCode) {

        }

        @Override
        public boolean isHTTPResponseSuccessful(int httpResponseCode) {

            return false;
        }
    }


    /**
     * Error 512 leads to fetching sign-up suggestions, and 578 shows invalid_code. Other codes get
     * the superclass handling, and success runs AsyncDownload.
     */
    private class ResponseListenerz extends SimpleParseCompletedListener {


        @Override
        public void onError(Context context, int errorCode) {
            switch (errorCode) {
                case ErrorCodes.SERVER_512_INVALID_LOGIN:
                    getSuggestedAsync();
                    break;

                case ErrorCodes.SERVER_578_INVALID_VERIFICATION_CODE:
                    Toaster.crouton(getActivity(), R.string.invalid_code);
                    break;

                default:
                    super.onError(context, errorCode);
                    break;
            }
        }

        @Override
        public void onFinally(Context context) {
        }

        @Override
        public void onSuccess(Context context) {
            new AsyncDownload().execute();
        }
    }

    /**
     * In the background, when the close-group theme is active, it downloads four image sizes of
     * the current university. Any exception there is swallowed, so onPostExecute still starts
     * HomeActivity, finishes this activity and closes the dialog on the main thread.
     */
    public class AsyncDownload extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            if(theme.getCloseGroup()==true)
            {
                University uni = ApplicationSessionStore.getCurrentUniversity();
                try {
                    String mikeUp = uni.getMike_up_size();
                    String pencil = uni.getPencil_size();
                    String mikeDown = uni.getMike_down_size();
                    Log.d("theme", "Start");
                    theme.DownloadImage(uni.getActionBarLogo_size());
                    Log.d("theme", "Start");
                    theme.DownloadImage(mikeUp);
                    Log.d("theme", "Start");
                    theme.DownloadImage(pencil);
                    Log.d("theme", "Start");
                    theme.DownloadImage(mikeDown);
                } catch (Exception e) {
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("theme","Home");
            startApp();
            getActivity().finish();
            dismissProcessDialog();
        }
    }
}
