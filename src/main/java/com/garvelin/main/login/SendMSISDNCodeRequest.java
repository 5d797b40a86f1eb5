/*
 * Builds a POST request that sends a phone number, an operator code and the device locale to the
 * code-sending URL from BubblyApi. It needs no logged-in session.
 */
package com.garvelin.main.login;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class SendMSISDNCodeRequest extends RequestImpl {

    private String msisdn;
    private String operatorCode;

    public SendMSISDNCodeRequest(String msisdn, String operatorCode) {
        super();
        setHttpMethod(RequestMethod.POST);
        this.msisdn = msisdn;
        this.operatorCode = operatorCode;
    }

    @Override
    public boolean requiresUserSession() {
        return false;
    }

    @Override
    public RequestParams getRequestParams() {
        // Starts from the base class parameters and adds the three fields under the keys the
        // endpoint reads.
        RequestParams params = super.getRequestParams();
        params.put("msisdn", msisdn);
        params.put("operator_code", operatorCode);
        params.put("locale", ContextUtils.getLocale());
        return params;
    }

    @Override
    public String getURL() {
        return BubblyApi.getMSISDNSendCode();
    }
}
