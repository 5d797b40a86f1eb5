/*
 * A phone-number input built in code from a country spinner, a fixed dialing-prefix label, a
 * digits-only field and an optional action button, stacked vertically. init builds the views,
 * picks a region and fills in a stored or device number through setNumber, which splits an
 * international number into region and national digits. The region in mSelectedCountryCode drives
 * the prefix label and validation, and getNumber joins prefix and digits back together. Each
 * change to the region or the text rechecks the joined number against the verified number loaded
 * at startup and swaps the button label. The joined number is also what is saved and restored when
 * the view is recreated.
 */
package com.garvelin.main.operator;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.main.home.discover.CountryAdapter;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class LoginMobileNumberEntry extends LinearLayout {

    /** Button displayed */
    private Button mButton;

    /** Telephone prefix of the selected country */
    private TextView mCountryCode;

    /** Current selected country as a region code */
    private String mSelectedCountryCode;

    /** Countries offered by the country selector */
    private CountryAdapter mAdapter;

    /** Country selector */
    private Spinner mCountrySelector;

    /** Mobile number displayed */
    private EditText mMobileNumber;

    /** Whether we're showing our verified button */
    private boolean showingVerified = false;

    /** Already verified number */
    private String verifiedNumber;

    /** Whether we should show buttons or not */
    private boolean showButton;

    /** Labels for buttons */
    private String verifiedLabel, unverifiedLabel;

    /**
     * Returns the country code to display, e.g. "IN" becomes "+91".
     * 
     * @param countryCode
     *            ISO Country Code (e.g. GB) to format for display
     * @return Formatted country code for user feedback
     */
    public static String getDisplayCountryCode(String countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Upper-casing with Locale.US lets lower-case input such as "in" match, whatever the
        // device language.
        String regionCode = countryCode.toUpperCase(Locale.US);
        int countyCode = phoneUtil.getCountryCodeForRegion(regionCode);

        // Unknown regions (e.g. "") have no dialing code
        return countyCode != 0 ? ("+" + countyCode) : "";
    }

    /**
     * Constructor from code
     */
    public LoginMobileNumberEntry(Context context) {
        super(context);
        // Built in code, the view has no attributes, so showButton stays false and no action
        // button is created.
        init(null);
    }

    /**
     * Constructor from XML
     */
    public LoginMobileNumberEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Load attributes and setup fields
     */
    private void init(AttributeSet attrs) {

        // Load optional attributes
        String instructionLabel = null;
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                    R.styleable.MobileNumberEntry);
            // Indexes 0 to 3 of the styleable hold the instruction text, the show-button flag
            // (default true), the unverified label and the verified label.
            instructionLabel = attributes.getString(0);
            showButton = attributes.getBoolean(1, true);

            // Labels to show on button
            if (showButton) {
                verifiedLabel = attributes.getString(3);
                unverifiedLabel = attributes.getString(2);
            }

            attributes.recycle();
        }

        // Fall back to default labels from strings.xml
        if (showButton) {
            if (verifiedLabel == null) {
                verifiedLabel = getResources().getString(R.string.purchase);
            }
            if (unverifiedLabel == null) {
                unverifiedLabel = getResources().getString(R.string.verify_and_purchase);
            }
        }

        // Load the already verified number outside the designer
        if (!isInEditMode()) {
            // Read once here; isVerifiedNumber compares against this copy for the life of the
            // view.
            verifiedNumber = ApplicationSessionStore.getTelcoNumber();
        }

        Resources resources = getResources();
        int padding = (int) resources.getDimension(R.dimen.multipane_padding);
        // A 5 dp margin, converted to pixels and applied on every side of the padded children.
        int pixels12dp = ContextUtils.convertDpToPixel(getContext(), 5);
        LayoutParams fillWidth = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        LayoutParams fillHeight = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        LayoutParams fillWidthPadded = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        fillWidthPadded.setMargins(pixels12dp, pixels12dp, pixels12dp, pixels12dp);

        // General layout
        setOrientation(LinearLayout.VERTICAL);

        // Optional instructions
        if (instructionLabel != null) {
            TextView instructions = new TextView(getContext());
            instructions.setLayoutParams(fillWidthPadded);
            if (!isInEditMode()) {
                instructions.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            }
            instructions.setText(instructionLabel);
            addView(instructions);
        }

        // Box around mobile number
        LinearLayout white = new LinearLayout(getContext());
        white.setLayoutParams(fillWidth);
        white.setOrientation(LinearLayout.VERTICAL);
        white.setBackgroundColor(resources.getColor(R.color.white));

        // Determine country code (locale or otherwise)
        if (isInEditMode()) {
            // The layout designer gets a fixed region. At runtime the device country is used,
            // falling back to IN.
            mSelectedCountryCode="SG";
        } else {
            mSelectedCountryCode = ContextUtils.getCountryCode();
            if (mSelectedCountryCode == null) {
                mSelectedCountryCode = "IN";
            }
        }

        // Country selector
        mAdapter = new CountryAdapter(getContext(), R.layout.spinner_item_simple,
                mSelectedCountryCode);
        mCountrySelector = new Spinner(getContext());
        mCountrySelector.setLayoutParams(fillWidth);
        // setBackground exists only from Jelly Bean on, so older releases use the deprecated
        // setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            mCountrySelector
                    .setBackgroundDrawable(resources
                            .getDrawable(R.drawable.spinner_background_holo_light));
        } else {
            mCountrySelector.setBackground(resources
                    .getDrawable(R.drawable.spinner_background_holo_light));
        }
        mCountrySelector.setAdapter(mAdapter);
        
        // Choosing a country updates the region and its prefix label, and the button label if the
        // verified status changed. The typed digits stay as they are.
        mCountrySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedCountryCode = mAdapter.getItem(position);

                // Update the telephone prefix
                String countryCode = getDisplayCountryCode(mSelectedCountryCode);
                mCountryCode.setText(countryCode);

                setButtonText(false);
            }

            public void onNothingSelected(AdapterView<?> parent) { /* Ignore */ }
        });
        white.addView(mCountrySelector);

        // Horizontal layout
        LinearLayout phoneNumberLayout = new LinearLayout(getContext());
        phoneNumberLayout.setLayoutParams(fillWidth);
        phoneNumberLayout.setBaselineAligned(false);
        phoneNumberLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Country code - unchangeable
        mCountryCode = new TextView(getContext());
        mCountryCode.setLayoutParams(fillHeight);
        mCountryCode.setBackgroundColor(resources.getColor(R.color.greyEC));
        mCountryCode.setPadding(padding, padding, padding, padding);
        if (!isInEditMode()) {
            mCountryCode.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        }
        mCountryCode.setText(getDisplayCountryCode(mSelectedCountryCode));
        phoneNumberLayout.addView(mCountryCode);

        // Mobile number - not locked
        mMobileNumber = new EditText(getContext());
        mMobileNumber.setLayoutParams(fillWidth);
        mMobileNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mMobileNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        // Only digits are accepted, so the user types the national part and the prefix comes from
        // the selected country.
        mMobileNumber.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        mMobileNumber.setPadding(padding, padding, padding, padding);

        // Listen for keyboard events (press Done == verify)
        mMobileNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done clicks the action button, which reaches whatever listener
                // setOnClickListener installed. Without a button the event is left to default
                // handling.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && (mButton != null)) {
                    mButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Update button when typing
        mMobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rechecks the joined number, and the label changes only when the
                // verified status flips.
                setButtonText(false);
            }
        });

        phoneNumberLayout.addView(mMobileNumber);

        white.addView(phoneNumberLayout);

        // Add to parent
        addView(white);

        // Button for verification
        if (showButton) {
            mButton = new Button(getContext());
            mButton.setLayoutParams(fillWidthPadded);
            if (!isInEditMode()) {
                mButton.setTextAppearance(getContext(), R.style.SubscriptionPayButton);
            }
            mButton.setBackgroundColor(resources.getColor(R.color.button_blue));

            // Forced, so the button starts with a label before any status change.
            setButtonText(true);

            // Add to parent
            addView(mButton);
        }

        // If previously verified it, grab this for display
        if (!isInEditMode()) {
            // Prefers the stored telco number, else the device's own number; setNumber may replace
            // the region chosen above. It must run after the prefix label, spinner and button
            // exist, since it writes to all three.
            String initial = ApplicationSessionStore.getTelcoNumber();
            if (Utils.isNullOrEmpty(initial)) {
                initial = ContextUtils.getTelephoneNumber();
            }
            setNumber(initial);
        }
        
        // Selects the entry for the region chosen above or by setNumber. The item-selected
        // listener takes the region and prefix from whichever entry ends up selected.
        mCountrySelector.setSelection(mAdapter.getPosition(mSelectedCountryCode));
    }
    public TextView getMobileNumberView()
    {
        return mMobileNumber;
    }
    /**
     * Sets only the digits. Region and prefix are not updated, though the text watcher still
     * refreshes the button label.
     */
    public void setMobileNumber(String number) {
        mMobileNumber.setText(number);
    }
    /* Update the number displayed. Expected parameter is an E.164 formatted number. */
    public void setNumber(String msisdn) {
        // Null or empty input clears the digits and resets region and prefix to the device country
        // or IN.
        if (Utils.isNullOrEmpty(msisdn)) {
            mMobileNumber.setText("");
            mSelectedCountryCode=ContextUtils.getCountryCode();
            if (mSelectedCountryCode == null) {
                mSelectedCountryCode = "IN";
            }
             String countryCode = getDisplayCountryCode(mSelectedCountryCode);
            mCountryCode.setText(countryCode);
            mCountrySelector.setSelection(mAdapter.getPosition(mSelectedCountryCode));
            
        } else {
            // Add a prefix to make libphonenumber treat the number as a full number (will be removed)
            String msisdnNormalized = msisdn.startsWith("+") ? msisdn : "+" + msisdn;

            try {
                // Get info about the number
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(msisdnNormalized,
                        ContextUtils.getCountryCode());

                // e.g. "+441234567" to "1234567"
                String dialingCountryCode = "+" + phoneNumber.getCountryCode();
                // Example: "+441234567" parses with country code 44, so "+44" is stripped and
                // "1234567" is shown.
                if (msisdnNormalized.startsWith(dialingCountryCode)) {
                    String number = msisdnNormalized.substring(dialingCountryCode.length());
                    mMobileNumber.setText(number);

                    // Country code - e.g. "NZ", "AU", "GB", "US"
                    mSelectedCountryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(
                            phoneNumber);
                    // Numbers that match no single region fall back to the main region for their
                    // calling code, e.g. GB for 44.
                    if (mSelectedCountryCode == null) {
                        mSelectedCountryCode = PhoneNumberUtil.getInstance()
                                .getRegionCodeForCountryCode(phoneNumber.getCountryCode());
                    }
                    mCountryCode.setText(getDisplayCountryCode(mSelectedCountryCode));
                    mCountrySelector.setSelection(mAdapter.getPosition(mSelectedCountryCode));
                } else {
                    // Here, and when parsing fails, the fields keep their previous values and only
                    // a warning is logged.
                    Logger.w(this, "Failed to extract the country dialing prefix from telephone number "
                            + msisdnNormalized + " - found only " + dialingCountryCode);
                }
            } catch (NumberParseException e) {
                Logger.w(this, "Failed to parse verified telephone number (" + msisdnNormalized
                        + "): " + e);
            }
        }

        // Forced, so the label is rewritten whichever branch ran above.
        setButtonText(true);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Clicks go to the action button, not this layout. The button exists only when showButton
        // is true; without it the listener is not kept.
        if (mButton != null) mButton.setOnClickListener(listener);
    }

    /**
     * Determine whether the entered number is possible for the selected country
     */
    public boolean validateMobileNumber(Activity activity) {
        String phoneNumber = mMobileNumber.getText().toString();
        if (!Utils.isNullOrEmpty(phoneNumber)) {
            // libphonenumber checks only whether the length is plausible for the region, so "1234"
            // for GB fails. It does not check that the number is in service.
            if (PhoneNumberUtil.getInstance().isPossibleNumber(phoneNumber, mSelectedCountryCode)) {
                return true;
            } else {
                // Each failure shows a crouton message and falls through to return false.
                Toaster.crouton(activity, R.string.invalid_number);
            }
        } else {
            Toaster.crouton(activity, R.string.missing_number);
        }

        return false;
    }

    /** Get the currently displayed number, e.g. "+441234567" */
    public String getNumber() {
        // With an unknown region the prefix label is empty, so only the digits are returned.
        return mCountryCode.getText().toString() + mMobileNumber.getText().toString();
    }
    /*
     *  Returns only phone number
     *  without country code
     */
    public String getOnlyNumber(){
    	return mMobileNumber.getText().toString();
    }

    /** Whether the number displayed is verified */
    public boolean isVerifiedNumber() {
        // The stored number must use the same "+" plus digits form to match, and an empty stored
        // number never counts as verified.
        return !Utils.isNullOrEmpty(verifiedNumber)
                && Utils.isStringEqual(getNumber(), verifiedNumber);
    }

    /** Update the button for verification purposes */
    private void setButtonText(boolean force) {
        boolean nowVerified = isVerifiedNumber();
        // Without force, the label is rewritten only when the verified status differs from the one
        // last shown.
        if ((nowVerified != showingVerified) || force) {

            if (showButton && mButton != null) {
                if (isVerifiedNumber()) {
                    mButton.setText(verifiedLabel);
                } else {
                    mButton.setText(unverifiedLabel);
                }
            }
            // Tracked even without a button, so later calls compare against the latest status.
            showingVerified = nowVerified;
        }
    }

    /** Save the displayed number. */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Stores the joined number, e.g. "+441234567". Restoring passes it back through setNumber,
        // which splits it into region and digits again.
        return new SavedState(superState, getNumber());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State of any other type is not applied, and the view keeps what init put in it.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(null);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setNumber(ss.getNumber());
    }

    static class SavedState extends BaseSavedState {

        private String msisdn;

        SavedState(Parcelable superState, String msisdn) {
            super(superState);
            this.msisdn = msisdn;
        }

        private SavedState(Parcel in) {
            // Reads fields in the order writeToParcel wrote them: parent state first, then the
            // number.
            super(in);
            this.msisdn = in.readString();
        }

        private String getNumber() {
            return msisdn;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(msisdn);
        }

        /**
         * Android uses this creator to rebuild the state from a parcel; newArray only allocates
         * the array.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

}
