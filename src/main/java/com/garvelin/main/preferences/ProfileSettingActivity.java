/*
 * Shows the user's profile settings as a preference screen and sends profile changes to the
 * server. onCreate loads the preference rows, hides rows that do not apply, and registers a local
 * broadcast receiver. Each onResume refills the summaries and click listeners from the session
 * store and currentUser. Name, bio and email are edited through EditTextActivity, and the new
 * values come back as INTENT_UPDATE_TEXT broadcasts. Password, username and mobile number are
 * entered in dialogs that store their input in fields and then call updateTaskAsync, whose
 * UpdateListener reads those same fields when the result arrives.
 */
package com.garvelin.main.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garvelin.R;
import com.garvelin.framework.BubblyPreferenceActivity;
import com.garvelin.main.login.CheckUserNameParserAsync;
import com.garvelin.main.login.CheckUserNameRequest;
import com.garvelin.main.login.SocialSignUpFragment;
import com.garvelin.main.shared.EditTextActivity;
import com.garvelin.main.social.SocialPreferenceActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.GenericParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

/**
 * Activity shown in Settings, for user Profile Setttings.
 */
public class ProfileSettingActivity extends BubblyPreferenceActivity {
    /**
     * Keys passed to findPreference in onCreate; each must match a key in the preference resource
     * loaded there, or the lookup returns null and the later setSummary or
     * setOnPreferenceClickListener calls on that row fail.
     */
    public static final String PREFERENCE_FULLNAME = "fullname_preference";
    public static final String PREFERENCE_BIODATA = "bio_preference";
    public static final String PREFERENCE_USERNAME = "username_preference";
    public static final String PREFERENCE_PASWORD = "password_preference";
    public static final String PREFERENCE_RESET_EMAIL = "email_preference";
    public static final String PREFERENCE_TELCO_LOGIN ="telco_login";
    public static final String PREFERENCE_FACEBOOK = "facebook_preference";
    public static final String PREFERENCE_TWITTER = "twitter_preference";

    /**
     * Extra names read by mUpdatedTextReceiver: INTENT_TEXT carries the new value and INTENT_TYPE
     * carries the field code (0 name, 1 bio, 2 email) that EditTextClass handed to
     * EditTextActivity.
     */
    public static final String INTENT_TEXT = "text";
    public static final String INTENT_TYPE = "type";
    
    /**
     * Local broadcast action that the receiver registered in onCreate listens for.
     */
    public static final String INTENT_UPDATE_TEXT = "update-text";

    /**
     * Request kinds passed to updateTaskAsync; the same value is kept in UpdateListener so the
     * result handler knows which request finished.
     */
    private static final int UPDATE_PASSWORD = 1;
    private static final int UPDATE_USERNAME = 2;
    private static final int UPDATE_MOBILE = 3;
    /**
     * Delay in milliseconds that userNameWatcher waits after the last edit before checking the
     * username.
     */
    private static final int WAIT_DURATION = 1500;
    
    
    /**
     * Input shared between the dialog handlers and updateTaskAsync; each must be set before
     * updateTaskAsync runs, because the request is built from these fields and not from the
     * dialogs.
     */
    String passwordString;
    String ConfirmPasswordString;
    String MobileNumber;
    EditText mUsername;
    
    AlertDialog dialog;
    /**
     * Static, so start can set it before the new instance exists; initializeTextFields reads it
     * and clears it so the bio editor opens only once.
     */
    private static boolean mEditBio = false;
    
    private Preference mFullName;
    private Preference mBioData;
    private Preference mUserName;
    private Preference mPassword;
    private Preference mEmailAddress; 
    private Preference mTelcoLogin;
    private Preference mFacebook;
    private Preference mTwitterSetting;
    EditText passwordEditText;
    EditText confirmPasswordEditText;
    String phoneNumberz;
   
    /**
     * Read once in onCreate; the receiver and UpdateListener change this object in place, and
     * initializeTextFields reads its values back into the summaries.
     */
    User currentUser;
    

	/**
     * Start this Activity.
     *
     * @param c Context to use for starting this Activity.
     * @param editBio If true, start this Activity with the display bio
     *                edit text dialog showing.
     */
    public static void start(Context c, Boolean editBio) {
        // The flag is assigned after startActivity returns, and the new instance reads it later in
        // onResume; editBio must not be null, because unboxing a null Boolean into the boolean
        // field throws NullPointerException.
        c.startActivity(new Intent(c, ProfileSettingActivity.class));
        mEditBio = editBio;
    }	
	
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, since the rows only exist once the
        // resource is loaded.
        addPreferencesFromResource(R.xml.user_preferences);
        theme.setTheme(this);
        setTitleText(getResources().getString(R.string.edit_profile));
        mFullName = findPreference(PREFERENCE_FULLNAME);
        mBioData = findPreference(PREFERENCE_BIODATA);
        mUserName = findPreference(PREFERENCE_USERNAME);
        mPassword = findPreference(PREFERENCE_PASWORD);
        mEmailAddress = findPreference(PREFERENCE_RESET_EMAIL);
        mTelcoLogin = findPreference(PREFERENCE_TELCO_LOGIN);
        mFacebook = findPreference(PREFERENCE_FACEBOOK);
        mTwitterSetting = findPreference(PREFERENCE_TWITTER);
        currentUser = ApplicationSessionStore.getCurrentUser();
        int loginType = ApplicationSessionStore.getLoginMethod();
        
        // The username row stays only when the login method equals 7 and the "user.name" flag is
        // not set; for example, method 7 with the flag false keeps the row, and any other method
        // removes it.
        if(loginType!=7)
        {
        	getPreferenceScreen().removePreference(mUserName);
        }
        else
        {
        	// UpdateListener stores this flag as true after a successful username change, so later
        	// launches hide the row.
        	boolean registeredUsername =  DeviceStore.getBooleanPreference("user.name");
        	if(registeredUsername!=false)
        	{
        		getPreferenceScreen().removePreference(mUserName);
        	}
        }
        
        // The removed rows keep their field references, so initializeTextFields can still attach
        // listeners to them without a null check.
        if (theme.getCloseGroup()) {
        	getPreferenceScreen().removePreference(mFacebook);
        	getPreferenceScreen().removePreference(mTwitterSetting);        	
        }
        
        // Registered for the whole lifetime and unregistered in onDestroy, so broadcasts still
        // arrive while another activity covers this one.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdatedTextReceiver, new IntentFilter(INTENT_UPDATE_TEXT));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so that values changed by the receiver while another screen was
        // on top show up when the user returns.
        initializeTextFields();
    }

    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdatedTextReceiver);
    }
    
    /**
     * Fills each row's summary and attaches its click listener; the EditTextClass listeners
     * capture the current value as the editor's default text, so they are recreated each time to
     * pick up the latest values.
     */
    private void initializeTextFields() {
    	String emailStr = ApplicationSessionStore.getEmailAddress();
    	// A null email shows an empty summary, but the null itself is still passed to
    	// EditTextClass as the default text.
    	if (emailStr == null) {
    		mEmailAddress.setSummary("");
    	} else {
    		mEmailAddress.setSummary(emailStr);
    	}
    	// Code 2 matches the receiver's branch that stores the email through
    	// ApplicationSessionStore.
    	mEmailAddress.setOnPreferenceClickListener(new EditTextClass(emailStr, 2));
    	
    	String mccmnc = ContextUtils.getSimOperator();
    	
        // With no SIM operator, the row shows no_sim and this call attaches no click listener to
        // it.
        if (Utils.isNullOrEmpty(mccmnc)) {
            mTelcoLogin.setSummary(R.string.no_sim);
        } 
        else {    
            String phNumber = ApplicationSessionStore.getTelcoNumber();        	
        	if (Utils.isNullOrEmpty(phNumber)) {
        		mTelcoLogin.setSummary("");
        	}
        	else {
        		mTelcoLogin.setSummary(phNumber);
        		}       	
        	// The click only opens the mobile dialog under the closed-group theme; otherwise it
        	// does nothing, but returning true still marks the click as handled.
        	mTelcoLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				if (theme.getCloseGroup()) {
         			    MobileNumberUpdateAlert();
    				}	
    				return true;
    		    }
         	});        
        }
    	
    	
    	String displayName = currentUser.getDisplayName();
    	if (displayName!= null) {
    		mFullName.setSummary(displayName);
    	}
    	else {
    		mFullName.setSummary("");
    	}
    	// Code 0 matches the receiver's display-name branch.
    	mFullName.setOnPreferenceClickListener(new EditTextClass(displayName, 0));
    	
    	
    	
    	String bio = currentUser.getDescription();
		if (bio != null) {
			mBioData.setSummary(bio);
		} else {
			mBioData.setSummary("");
		}

		// Code 1 matches the receiver's description branch and the direct bio launch below.
		mBioData.setOnPreferenceClickListener(new EditTextClass(bio, 1));

    	// Opens the bio editor right away when start was called with editBio true; clearing the
    	// flag keeps later resumes from opening it again.
    	if (mEditBio) {
    		EditTextActivity.start(this, 1, bio);
    		mEditBio = false;
    	}
    	
    	
        // A null username leaves the previous summary as it was; UpdateUsername later prefills its
        // dialog from that summary.
        String Username = currentUser.getUserName();
    	if (Username != null) {
    		mUserName.setSummary(Username);
    	}
    	
    	
    	mUserName.setOnPreferenceClickListener(new UpdateUserNameClass());
    	mFacebook.setOnPreferenceClickListener(mFacebookListener);
    	mPassword.setOnPreferenceClickListener(mPasswordSetListener);
    	mTwitterSetting.setOnPreferenceClickListener(mTwitterListener);
    }
    
    /**
     * Opens the username dialog; returning false leaves the click unhandled, so the preference's
     * default click handling still runs.
     */
    class UpdateUserNameClass implements Preference.OnPreferenceClickListener{
    	 @Override
         public boolean onPreferenceClick(Preference preference) {
       		    UpdateUsername();
                 return false;
     	 }
    }	    	    
	
    /**
     * Opens the password dialog; it also returns false, like the other dialog listeners.
     */
    private Preference.OnPreferenceClickListener mPasswordSetListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	SetPassword();
            return false;
        }
    };
    
    /**
     * Asks for the mobile number twice in dialog_mobile, reusing passwordEditText and
     * confirmPasswordEditText for the two entries; the dialog stays open until both entries pass
     * the checks or the user cancels.
     */
    private void MobileNumberUpdateAlert()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mobile Number");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dialog_mobile, null);
        passwordEditText = (EditText) v.findViewById(R.id.text_password);
        confirmPasswordEditText = (EditText) v.findViewById(R.id.text_confirm_password);
        passwordEditText.setInputType(3);
        confirmPasswordEditText.setInputType(3);
        builder.setView(v);
        
    	// An empty listener is enough here, because the real handler is installed on the button
    	// after show; the button only exists once the dialog is shown, and the builder's listener
    	// would close the dialog on every click.
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    }
    	});

    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        dialog.cancel();
    	    }
    	});

    	dialog = builder.create();
    	dialog.show();

    	// we override the onclick to prevent the dialog from dismissing, we will dismiss it at our own discretion
    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	        	
    	        	passwordString = passwordEditText.getText().toString();
    	        	// Values are trimmed before the length checks, so surrounding spaces do not
    	        	// count toward the length.
    	        	passwordString = passwordEditText.getText().toString().trim();
    	        	ConfirmPasswordString = confirmPasswordEditText.getText().toString().trim();
    	        	
    	        	// Each entry needs more than 9 characters, so at least 10; for example,
    	        	// "12345" fails here, focus moves to the first field and invalid_number is
    	        	// shown.
    	        	if (!Utils.isNullOrEmpty(passwordString) && (passwordString.length()>9))
    	        	{
    	        		if(!Utils.isNullOrEmpty(ConfirmPasswordString) && (ConfirmPasswordString.length()>9))
    	        		{
    	        			// Only matching entries are sent, with MobileNumber set first because
    	        			// updateTaskAsync reads it; a mismatch clears both fields and keeps
    	        			// the dialog open.
    	        			if(passwordString.equals(ConfirmPasswordString))
    	        			{
    	        				MobileNumber= passwordString;
    	        				updateTaskAsync(UPDATE_MOBILE); 	
    	        				dialog.cancel();
    	        			}
    	        			else
    	        			{
    	        				passwordEditText.setText("");
        	        			confirmPasswordEditText.setText("");
        	        			Toaster.toast(R.string.invalid_number);
    	        			}
    	        		}
    	        		else
    	        		{
    	        			confirmPasswordEditText.requestFocus();
    	        			Toaster.toast(R.string.invalid_number);
    	        		}
    	        	}
    	        	else
    	        	{
    	        		
    	        		passwordEditText.requestFocus();
    	        		Toaster.toast(R.string.invalid_number);
    	        	} 
    	        }
    	});
    }


    /**
     * Results from started activities are only logged; edited text comes back through the
     * broadcast receiver instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
        Logger.d(this, "onActivityResult " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            Logger.d(this, "ProfileSettingsActivity: " + resultCode);
        }
    }

    /**
     * Carries the default text and field code into EditTextActivity.start; the same code comes
     * back in INTENT_TYPE, so the two ends must use the same codes.
     */
    class EditTextClass implements Preference.OnPreferenceClickListener {
        private final String defaultText;
        private final int editTextType;
        EditTextClass(String text, int editType) {
            defaultText = text;
            editTextType= editType;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	EditTextActivity.start(ProfileSettingActivity.this, editTextType, defaultText);
            return false;
        }
    }
	
    /**
     * Changes only the in-memory user or the session store; the row summaries are not touched here
     * and show the new value when initializeTextFields runs on the next resume. A missing type
     * defaults to -1 and matches no branch.
     */
    private BroadcastReceiver mUpdatedTextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra(INTENT_TEXT);
            int type = intent.getIntExtra(INTENT_TYPE, -1);
            if (type == 0) {
            	currentUser.setDisplayName(text);
            }
            if (type == 1) {
            	currentUser.setDescription(text);
            }
            if (type == 2) {
            	ApplicationSessionStore.storeEmail(text);
            }            
        }
    };

	
    /**
     * Handles the result of one updateTaskAsync request; mType selects the messages and the state
     * to update.
     */
    private class UpdateListener extends SimpleParseCompletedListener {
        private int mType;

        UpdateListener(int pType) {
            mType = pType;
        }

        @Override
        public void onError(Context context, int errorCode) {
        	// Most failures show the same generic message; a mobile update failing with error code
        	// 537 gets its own message instead.
        	switch(mType)
        	{        
        	case UPDATE_PASSWORD :
        		alertDialog(R.string.failed,getResources().getText(R.string.empty_string_error2).toString(),true);
            break;
        	case UPDATE_USERNAME:
        		alertDialog(R.string.failed,getResources().getText(R.string.empty_string_error2).toString(),true);
        		break;
        		
        	case UPDATE_MOBILE:
        		if(errorCode==537)
        		{
        			alertDialog(R.string.failed,"Enter mobile number already in database",true);
        		}
        		else
        		{
        			alertDialog(R.string.failed,getResources().getText(R.string.empty_string_error2).toString(),true);
        		}
        		break;
        	}
        }

        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
        }

        @Override
        public void onSuccess(Context context) {
        	
        	switch(mType)
        	{
        	case UPDATE_PASSWORD:
        		Toaster.toast("Successfully updated password");
        		DeviceStore.storeBooleanPreference("password", true);
        		break;
        	case UPDATE_USERNAME:
        		
        		// m_Text still holds the name sent in the request, because UpdateUsername assigns
        		// it before calling updateTaskAsync.
        		currentUser.setUserName(m_Text);
        		mUserName.setSummary(m_Text);
        		Toaster.toast("Successfully updated username");
        		// Removing the row and storing "user.name" as true hides the row now, and onCreate
        		// hides it on later launches too.
        		getPreferenceScreen().removePreference(mUserName);
        		DeviceStore.storeBooleanPreference("user.name", true);
        		break;
        		
        	case UPDATE_MOBILE:
        		Toaster.toast("Successfully updated mobile number");
        		// MobileNumber was set by the mobile dialog before the request was sent.
        		ApplicationSessionStore.storeTelcoValues(MobileNumber);
        		mTelcoLogin.setSummary(MobileNumber);
        		break;
        	}
        	
        	
        }
    }

    /**
     * Phone update listener: on success it stores phoneNumberz as the telco values and finishes
     * the activity; errors are ignored, and the code passed in is only stored.
     */
    private class UpdatePhoneListener extends SimpleParseCompletedListener{
    	private String code;

    	private UpdatePhoneListener(String code) {
    		this.code = code;
    	}

    	@Override
    	public void onError(Context context, int errorCode) {
    	}

    	@Override
    	public void onSuccess(Context context) {
    		Toaster.toast("Successfully updated mobile number.");
    		Logger.d(this, "Storing confirmed phone number login details");
    		ApplicationSessionStore.storeTelcoValues(phoneNumberz);
    		finish();
    	}
    }
    /**
     * The name typed in the username dialog; updateTaskAsync sends it and UpdateListener applies
     * it on success.
     */
    private String m_Text = "";
    /**
     * The field is prefilled from the row summary before the watcher is attached, so the prefill
     * does not trigger a username check; only the user's edits do.
     */
    void UpdateUsername() 
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change Username");
        mUsername = new EditText(this); 
        mUsername.setText(mUserName.getSummary());
        mUsername.addTextChangedListener(userNameWatcher);
        builder.setView(mUsername);
        
        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A builder button listener closes the dialog on any click, so an invalid name
                // only shows a crouton and no request is sent.
                m_Text = mUsername.getText().toString();
                currentUser.getUserName();
                if(validateUserName(m_Text))
                    updateTaskAsync(UPDATE_USERNAME);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Same two-field dialog as the mobile one, but with the password layout, a shorter minimum
     * length, and password-specific messages.
     */
    void SetPassword()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Password");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dialog_password, null);
        passwordEditText = (EditText) v.findViewById(R.id.text_password);
        confirmPasswordEditText = (EditText) v.findViewById(R.id.text_confirm_password);
        passwordEditText.setInputType(129);
        confirmPasswordEditText.setInputType(129);
        builder.setView(v);
        
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    }
    	});

    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        dialog.cancel();
    	    }
    	});

    	dialog = builder.create();
    	dialog.show();

    	// we override the onclick to prevent the dialog from dismissing, we will dismiss it at our own discretion
    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	        	
    	        	passwordString = passwordEditText.getText().toString();
    	        	passwordString = passwordEditText.getText().toString().trim();
    	        	ConfirmPasswordString = confirmPasswordEditText.getText().toString().trim();
    	        	
    	        	// Each entry needs more than 3 characters after trimming; for example, "abc"
    	        	// gives password_short, while "abcd" typed twice passes.
    	        	if (!Utils.isNullOrEmpty(passwordString) && (passwordString.length()>3))
    	        	{
    	        		if(!Utils.isNullOrEmpty(ConfirmPasswordString) && (ConfirmPasswordString.length()>3))
    	        		{
    	        			// Matching entries start the request using passwordString and close
    	        			// the dialog; a mismatch clears both fields and shows
    	        			// confirm_password.
    	        			if(passwordString.equals(ConfirmPasswordString))
    	        			{
    	        				updateTaskAsync(UPDATE_PASSWORD); 	
    	        			  dialog.cancel();
    	        			}
    	        			else
    	        			{
    	        				passwordEditText.setText("");
        	        			confirmPasswordEditText.setText("");
        	        			Toaster.toast(R.string.confirm_password);
    	        			}
    	        		}
    	        		else
    	        		{
    	        			confirmPasswordEditText.requestFocus();
    	        			Toaster.toast(R.string.password_short);
    	        		}
    	        	}
    	        	else
    	        	{
    	        		
    	        		passwordEditText.requestFocus();
    	        		Toaster.toast(R.string.password_short);
    	        	} 
    	        }
    	});
    }
	  
	/**
	 * Shows the loading dialog, then builds the request for pType from the shared fields;
	 * UpdateListener.onFinally dismisses the dialog when the request ends.
	 */
	private void updateTaskAsync(int pType) {		
		getProcessDialog().setMessage(R.string.loading, true).show();

		switch (pType) {
		
		case UPDATE_PASSWORD: {
			RequestBuilder.request(new PasswordChangeRequest(currentUser.getUserId(), passwordString))
					.notifying(new UpdateListener(pType)).within(this).go();
		}
			break;
            
		case UPDATE_USERNAME :
			
		{
			// Sends the current username as the old name and m_Text as the new name.
			RequestBuilder.request(new UsernameChangeRequest(currentUser.getUserName(), m_Text))
            .notifying(new UpdateListener(pType)).within(this).go();
			}    
			break;
		case UPDATE_MOBILE: 
			
		{
			RequestBuilder.request(new MobileNumberUpdateRequest(MobileNumber))
		.notifying(new UpdateListener(pType)).within(this).go();
		}
		break;
		}
	}
	
	/**
	 * With notification true the alert has a single OK button; with false it gets a reset button
	 * that sends the password update again, plus a cancel button.
	 */
	private void alertDialog(int title,String message,boolean notification)
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(ProfileSettingActivity.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if(!notification)
		{
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(R.string.reset), 
					new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, 
							int which) {
									updateTaskAsync(UPDATE_PASSWORD);
					}});
		
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, 
				int which) {
			} });
		}
		else
		{
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, 
					int which) {
				} });
		}
		
		 alertDialog.setCancelable(true);
    	 alertDialog.show();
    }
	
	// Reset password.
    private void resetPassword() {
    	String emailStr = ApplicationSessionStore.getEmailAddress();
    	if (emailStr == null || emailStr.equals("")) {
    		new AlertDialog.Builder(this)
    			.setTitle(R.string.email)
    			.setMessage(R.string.email_not_configured_password_reset)
    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					resetPasswordAsync();
    				}
    			})
    			.create().show();
    	} else {
	        new AlertDialog.Builder(this)
	        	.setTitle(R.string.reset_password)
	        	.setMessage(R.string.password_change_message)
	        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			resetPasswordAsync();
	        		}
	        	})
	        	.setNegativeButton(R.string.cancel, null)
	        	.create().show();
    	}
    }

    /**
     * Sends a reset request for the application's username, parsed by GenericParser;
     * ResetPasswordListener dismisses the loading dialog.
     */
    private void resetPasswordAsync() {
    	getProcessDialog().setMessage(R.string.loading, false).show();
	    RequestBuilder.request(new PasswordResetRequest(mBubblyApplication.getUserName()))
	    .parsedBy(new GenericParser()).notifying(new ResetPasswordListener()).within(this).go();
    }
    
    
    /**
     * Only onFinally and onError are overridden, so a successful reset just dismisses the loading
     * dialog without any message.
     */
    private class ResetPasswordListener extends SimpleParseCompletedListener {
        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
        }

        @Override
        public void onError(Context context, int errorCode) {
           new AlertDialog.Builder(ProfileSettingActivity.this)
        	.setTitle(R.string.failed)
        	.setMessage(R.string.empty_string_error2)
        	.setPositiveButton(R.string.ok, null)
        	.create().show();
        }
    }
	
    
    /**
     * Empty input shows user_name_missing, and non-empty input rejected by Utils.isUserNameValid
     * shows incorrect_username; both refocus mUsername, so this must only run after UpdateUsername
     * has created that field.
     */
    boolean validateUserName(String username){
        if(!Utils.isNullOrEmpty(username)){
            if(Utils.isUserNameValid(username)){
                return true;
            }else{
                mUsername.requestFocus();
                Toaster.crouton(this, R.string.incorrect_username);
            }
        }else{
            mUsername.requestFocus();
            Toaster.crouton(this, R.string.user_name_missing);
        }
        return false;
    }    
    /**
     * Reads the live text of mUsername and asks the server about availability only if the name
     * passes the local checks.
     */
    private void checkUsername(SocialSignUpFragment.CheckState state){
        String username = mUsername.getText().toString();
        if(validateUserName(username)){
            RequestBuilder.request(new CheckUserNameRequest(username))
                    .parsedBy(new CheckUserNameParserAsync()).notifying(new CheckUserNameListener(state))
                    .within(this).go();
        }
    }
    private class CheckUserNameListener extends SingleObjectParseCompletedListener<CheckUserNameParserAsync.UserNameCheck> {
        private SocialSignUpFragment.CheckState state;
        public CheckUserNameListener(SocialSignUpFragment.CheckState state) {
            super("user_name_check");
            this.state = state;
        }

        @Override
        public void onError(Context context, int errorCode) {
            dismissProcessDialog();
        }

        /**
         * Any value other than "1" counts as taken and shows user_name_taken; "1" gives no
         * feedback.
         */
        @Override
        public void onReceived(Context context, CheckUserNameParserAsync.UserNameCheck userNameCheck) {
            if (!userNameCheck.getUserNameAvailable().equals("1"))
            {
                mUsername.requestFocus();
                Toaster.crouton(ProfileSettingActivity.this, R.string.user_name_taken);
                dismissProcessDialog();
            }
        }
    }
    /**
     * The Facebook and Twitter rows open the same activity, with true for Facebook and false for
     * Twitter.
     */
    private Preference.OnPreferenceClickListener mFacebookListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SocialPreferenceActivity.start(ProfileSettingActivity.this, true);
            return false;
        }
    };

    private Preference.OnPreferenceClickListener mTwitterListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SocialPreferenceActivity.start(ProfileSettingActivity.this, false);
            return false;
        }
    };
    
    
    /**
     * Debounces checks as the user types: each edit cancels the pending check and posts a new one
     * WAIT_DURATION later, so typing "a", "ab", "abc" within 1.5 seconds leads to one check. The
     * check reads the field when it runs, so it uses "abc". Empty text returns before anything is
     * posted.
     */
    private TextWatcher userNameWatcher = new TextWatcher() {
    	// Created with the activity on the main thread, so the posted check runs on the main
    	// thread and may touch views.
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
            String username = s.toString();
            if(Utils.isNullOrEmpty(username)) return;
            if(mRunnable!=null)
                mHandler.removeCallbacks(mRunnable);
            mRunnable = new Runnable(){
                @Override
                public void run() {
                    if(ProfileSettingActivity.this!=null){
                        checkUsername(SocialSignUpFragment.CheckState.SILENT);
                    }
                }
            };
            mHandler.postDelayed(mRunnable, WAIT_DURATION);
       }
    };
    
	
}
