/*
 * Request that POSTs a mobile number to the update URL from BubblyApi, prefixed with the dialling
 * code of the device's country.
 */
package com.garvelin.main.preferences;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import twitter4j.internal.http.RequestMethod;

public class MobileNumberUpdateRequest extends RequestImpl {

    private String mobileNumber = null;
    private String countryCode = null;
    int countyCodeInt;

    public MobileNumberUpdateRequest(String mobileNumber) {
        super();
        setHttpMethod(RequestMethod.POST);
        this.mobileNumber = mobileNumber;
        countryCode = ContextUtils.getCountryCode();
        // The region is upper-cased with Locale.US before the lookup. PhoneNumberUtil returns 0
        // for an unknown region.
        countyCodeInt = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode.toUpperCase(Locale.US));
    }

    @Override
    public String getURL() {
        return BubblyApi.getMobileNumberUpdate();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        // Code and number are joined with no separator or plus sign. Region "us" gives 1, so
        // "5550100" is sent as "15550100". When the code is 0, the number is sent unchanged.
        params.put("mobile_number", (countyCodeInt != 0 ? String.valueOf(countyCodeInt) : "") + mobileNumber);
        return params;
    }
}
