/*
 * Builds, in code, a vertical form: an optional instruction text, then a white block with a
 * country spinner above a row that holds a dialing prefix and a digits-only number field, then an
 * optional action button. The number first shown comes from the session store or else the device,
 * and setNumber uses libphonenumber to split it into a region and local digits. Each change of
 * country or text calls setButtonText, which swaps the button label when the prefix-plus-digits
 * string starts or stops matching the stored verified number. Saved state keeps only that combined
 * string and passes it back through setNumber.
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

/**
 * A simple view that joins together a country selector and a mobile number entry plus a button
 */

public class MobileNumberEntry extends LinearLayout {

    /**
     * Region code (for example "SG") of the chosen country; it drives the prefix label and the
     * possible-number check.
     */
    private String mSelectedCountryCode;
    private Spinner mCountrySelector;
    /**
     * Shows the dialing prefix, such as "+65", which getNumber puts in front of the typed digits.
     */
    private TextView mCountryCode;
    private EditText mMobileNumber;
    private Button mButton;
    /**
     * Button labels come from XML attributes or else from string resources; both stay null when
     * showButton is false.
     */
    private String unverifiedLabel;
    private String verifiedLabel;
    private CountryAdapter mAdapter;
    /**
     * Read from the session store only during construction, so isVerifiedNumber compares against
     * the value stored at that moment.
     */
    private String verifiedNumber;
    /**
     * Verified state last applied to the button, so setButtonText can skip calls where that state
     * did not change.
     */
    private boolean showingVerified = false;
    /**
     * Defaults to false when no XML attributes are given, so the code-only constructor builds a
     * view without a button.
     */
    private boolean showButton;

    public MobileNumberEntry(Context context) {
        super(context);

        // With no attributes there is no instruction text and no button.
        init(null);
    }

    public MobileNumberEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Maps a region code to its dialing prefix with a leading plus. Case does not matter because
     * the code is uppercased, so "sg" becomes "+65". A region that libphonenumber does not know
     * gives 0 and so an empty string, and a null argument throws at toUpperCase.
     */
    public static String getDisplayCountryCode(String countryCode) {
        final int countyCode = PhoneNumberUtil.getInstance()
                .getCountryCodeForRegion(countryCode.toUpperCase(Locale.US));

        return (countyCode != 0) ? "+" + countyCode : "";
    }

    private void init(AttributeSet attrs) {

        String instructionLabel = null;
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.MobileNumberEntry);
            // Indices 0 to 3 are read as the instruction text, the show-button flag (default
            // true), the unverified label and the verified label.
            instructionLabel = attributes.getString(0);
            showButton = attributes.getBoolean(1, true);
            if (showButton) {
                verifiedLabel = attributes.getString(3);
                unverifiedLabel = attributes.getString(2);
            }
            attributes.recycle();
        }
        // Labels missing from XML fall back to the purchase strings, but only when a button will
        // be built.
        if (showButton) {
            if (verifiedLabel == null) verifiedLabel = getResources().getString(R.string.purchase);
            if (unverifiedLabel == null)
                unverifiedLabel = getResources().getString(R.string.verify_and_purchase);
        }

        // The layout editor has no session store, so store and device lookups are skipped there.
        if (!isInEditMode()) {
            verifiedNumber = ApplicationSessionStore.getTelcoNumber();
        }

        final Resources resources = getResources();
        final int padding = (int) resources.getDimension(R.dimen.multipane_padding);
        // 12dp converted to pixels, used as the margin on all four sides of the instruction text
        // and the button.
        final int pixels12dp = ContextUtils.convertDpToPixel(getContext(), 12);

        final LinearLayout.LayoutParams fillWidth = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout.LayoutParams fillHeight = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        final LinearLayout.LayoutParams fillWidthPadded = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fillWidthPadded.setMargins(pixels12dp, pixels12dp, pixels12dp, pixels12dp);

        // Set this MobileNumberEntry to use vertical layout
        setOrientation(LinearLayout.VERTICAL);

        if (instructionLabel != null) {
            final TextView instructions = new TextView(getContext());
            instructions.setLayoutParams(fillWidthPadded);
            if (!isInEditMode())
                instructions.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            instructions.setText(instructionLabel);
            addView(instructions);
        }

        // Build a container with the selector and the mobile number entry
        final LinearLayout white = new LinearLayout(getContext());
        white.setLayoutParams(fillWidth);
        white.setOrientation(LinearLayout.VERTICAL);
        white.setBackgroundColor(resources.getColor(R.color.white));

        final LinearLayout phoneNumberLayout;

        // Country Selection Spinner
        {
            // Default country selection
            if (isInEditMode()) mSelectedCountryCode = "SG";
            else mSelectedCountryCode = ContextUtils.getCountryCode();

            // The adapter gets the default region, and its getPosition later maps region codes
            // back to spinner positions.
            mAdapter = new CountryAdapter(getContext(), R.layout.spinner_item_simple, mSelectedCountryCode);

            mCountrySelector = new Spinner(getContext());
            mCountrySelector.setLayoutParams(fillWidth);

            // Set the spinner background, using the deprecated setter before Jelly Bean
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mCountrySelector.setBackgroundDrawable(resources.getDrawable(R.drawable.spinner_background_holo_light));
            } else {
                mCountrySelector.setBackground(resources.getDrawable(R.drawable.spinner_background_holo_light));
            }

            mCountrySelector.setAdapter(mAdapter);
            // Choosing a country updates the region, the prefix label and, if the combined number
            // now matches or stops matching the verified one, the button label.
            mCountrySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mSelectedCountryCode = mAdapter.getItem(position);
                    final String countryCode = getDisplayCountryCode(mSelectedCountryCode);
                    mCountryCode.setText(countryCode);
                    setButtonText(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            white.addView(mCountrySelector);
        }

        {
            phoneNumberLayout = new LinearLayout(getContext());
            phoneNumberLayout.setLayoutParams(fillWidth);
            phoneNumberLayout.setBaselineAligned(false);
            phoneNumberLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Country Dialing Code
        {
            mCountryCode = new TextView(getContext());
            // fillHeight lets the grey prefix box stretch to the height of the row, which the
            // number field sets.
            mCountryCode.setLayoutParams(fillHeight);
            mCountryCode.setBackgroundColor(resources.getColor(R.color.greyEC));
            mCountryCode.setPadding(padding, padding, padding, padding);
            if (!isInEditMode())
                mCountryCode.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);

            final String countryCode = getDisplayCountryCode(mSelectedCountryCode);
            mCountryCode.setText(countryCode);
            phoneNumberLayout.addView(mCountryCode);
        }


        // Telephone number
        {
            mMobileNumber = new EditText(getContext());
            mMobileNumber.setLayoutParams(fillWidth);
            mMobileNumber.setInputType(EditorInfo.TYPE_CLASS_PHONE);
            mMobileNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Only the ten digits can be typed, so a plus sign or spaces never reach the field;
            // the prefix comes only from the country label.
            mMobileNumber.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            mMobileNumber.setPadding(padding, padding, padding, padding);
            // Done on the keyboard acts as a click on the button; without a button the action is
            // left unconsumed.
            mMobileNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consumed = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (mButton != null) {
                            mButton.performClick();
                            consumed = true;
                        }
                    }
                    return consumed;
                }
            });
            // Each edit rechecks the verified state, and setButtonText only changes the button
            // when that state flips.
            mMobileNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    setButtonText(false);
                }
            });
            phoneNumberLayout.addView(mMobileNumber);
        }

        white.addView(phoneNumberLayout);
        addView(white);

        if (showButton) {
            // Purchase button
            mButton = new Button(getContext());
            mButton.setLayoutParams(fillWidthPadded);
            if (!isInEditMode())
                mButton.setTextAppearance(getContext(), R.style.SubscriptionPayButton);
            mButton.setBackgroundColor(resources.getColor(R.color.button_blue));

            // force is true so the first label is set even though showingVerified already matches
            // the current state.
            setButtonText(true);
            addView(mButton);
        }

        if (!isInEditMode()) {
            // Use the stored number, or else the one from the device
            String initial = ApplicationSessionStore.getTelcoNumber();
            if (Utils.isNullOrEmpty(initial)) {
                initial = ContextUtils.getTelephoneNumber();
            }

            // setNumber picks the country and digits from the initial number and forces the label
            // again.
            setNumber(initial);
        }

        // Set a default country selection in the layout editor, where setNumber does not run
        if (isInEditMode()) mCountrySelector.setSelection(0);
    }

    /**
     * Attempt to best-parse the given telephone number and split it into a country code and a number which excludes the country code
     */
    private void setNumber(String msisdn) {

        // Null or empty input clears the field and falls back to the device's country for both the
        // spinner and the prefix.
        if (Utils.isNullOrEmpty(msisdn)) {
            mMobileNumber.setText("");
            mSelectedCountryCode = ContextUtils.getCountryCode();
            String countryCode = getDisplayCountryCode(mSelectedCountryCode);
            mCountryCode.setText(countryCode);
            mCountrySelector.setSelection(mAdapter.getPosition(mSelectedCountryCode));
        } else {
            // Add a leading '+' if not present so the number is parsed as fully qualified, then strip
            // the dialing prefix manually using whatever was the result of the #parse call.
            String msisdnNormalized;

            if (msisdn.startsWith("+")) {
                msisdnNormalized = msisdn;
            } else {
                msisdnNormalized = "+" + msisdn;
            }

            try {
                final Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(msisdnNormalized, ContextUtils.getCountryCode());

                // We received a phone number we can parse, try to select the country code and update the view to show the phone number
                String dialingCountryCode = "+" + phoneNumber.getCountryCode();
                // Example: "6591234567" becomes "+6591234567", parse finds country code 65, the
                // text starts with "+65", the field gets "91234567" and the region becomes SG. If
                // the text does not start with the parsed prefix, only a warning is logged and the
                // fields stay as they were.
                if (msisdnNormalized.startsWith(dialingCountryCode)) {
                    final String number = msisdnNormalized.substring(dialingCountryCode.length());
                    mMobileNumber.setText(number);
                    final String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
                    // getRegionCodeForNumber can return null when the number fits no region, so
                    // the main region for the country code is used instead.
                    mSelectedCountryCode = (regionCode != null) ? regionCode
                            : PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(phoneNumber.getCountryCode());
                    mCountryCode.setText(getDisplayCountryCode(mSelectedCountryCode));
                    mCountrySelector.setSelection(mAdapter.getPosition(mSelectedCountryCode));
                } else {
                    Logger.w(this, "Failed to extract the country dialing prefix from telephone number " + msisdnNormalized + " - found only " + dialingCountryCode);
                }
            } catch (NumberParseException e) {
                // On a parse failure the fields keep their previous contents; only the label is
                // refreshed below.
                Logger.w(this, "Failed to parse verified telephone number (" + msisdnNormalized + "): " + e);
            }
        }

        // Forced so the label matches the new number even when the verified state did not change.
        setButtonText(true);
    }

    /**
     * Clicks go to the inner button rather than to this layout; without a button the listener is
     * not kept.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (mButton != null) mButton.setOnClickListener(l);
    }

    /**
     * Returns true only for a non-empty entry that libphonenumber considers possible for the
     * selected region. Otherwise it shows a crouton on the activity, for a missing or an invalid
     * number, and returns false. Only the local digits are checked, together with the region; the
     * prefix label is not part of the check.
     */
    public boolean validateMobileNumber(Activity activity) {

        final String phoneNumber = mMobileNumber.getText().toString();
        if (!Utils.isNullOrEmpty(phoneNumber)) {
            if (PhoneNumberUtil.getInstance().isPossibleNumber(phoneNumber, mSelectedCountryCode)) {
                return true;
            } else {
                Toaster.crouton(activity, R.string.invalid_number);
            }
        } else {
            Toaster.crouton(activity, R.string.missing_number);
        }

        return false;
    }

    /**
     * Joins the prefix label and the digits, so "+65" and "91234567" give "+6591234567". With an
     * unknown region the label is empty and only the digits are returned.
     */
    public String getNumber() {
        final String countryCode = mCountryCode.getText().toString();
        final String phoneNumber = mMobileNumber.getText().toString();

        return countryCode + phoneNumber;
    }

    /**
     * Compares the user input against the stored 'verified' number
     */
    public boolean isVerifiedNumber() {
        // An exact string match, so a match needs the stored number in the same plus-prefixed
        // form; an empty stored number never counts as verified.
        return !Utils.isNullOrEmpty(verifiedNumber) && Utils.isStringEqual(getNumber(), verifiedNumber);
    }

    private void setButtonText(boolean force) {

        final boolean nowVerified = isVerifiedNumber();

        // The label changes only when the state flips or force is true; showingVerified is updated
        // even when there is no button.
        if (nowVerified != showingVerified || force) {
            if (showButton && mButton != null) {
                if (isVerifiedNumber()) {
                    mButton.setText(verifiedLabel);
                } else {
                    mButton.setText(unverifiedLabel);
                }
            }

            showingVerified = nowVerified;
        }
    }

    // --------------------------------------------- View State (Rotation) ---------------------------------------------

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // Only the combined number string is saved next to the parent state.
        SavedState ss = new SavedState(superState, getNumber());
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state type is not restored, and the parent is given null instead.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(null);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Running setNumber again splits the saved string back into a region and digits, and
        // forces the label.
        setNumber(ss.getNumber());
    }

    /**
     * Parcelable holder for the combined number; the parcel constructor reads in the same order
     * writeToParcel writes, parent state first and then the string.
     */
    static class SavedState extends BaseSavedState {
        private String msisdn;

        SavedState(Parcelable superState, String msisdn) {
            super(superState);

            this.msisdn = msisdn;
        }

        private SavedState(Parcel in) {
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
         * CREATOR is the static field that the Parcelable mechanism looks up to rebuild SavedState
         * objects.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
