/*
 * Describes the report of a user: a POST whose URL carries the reported user's id and whose
 * message parameter carries the report text.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class ReportRequest extends RequestImpl {

    private String mReportUserId;
    /**
     * Report text, sent as given each time the parameters are built.
     */
    private String mMessage;

    public ReportRequest(String pReportUserId, String pReportText) {
        setHttpMethod(RequestMethod.POST);
        mReportUserId = pReportUserId;
        mMessage = pReportText;
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        params.put("message", mMessage);
        return params;
    }

    @Override
    public String getURL() {
        return BubblyApi.getReport(mReportUserId);
    }


}
