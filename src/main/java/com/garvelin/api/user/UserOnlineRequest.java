/*
 * Describes the GET request for online users, sending the country code from ContextUtils as
 * country_code, looked up each time the parameters are built.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class UserOnlineRequest extends RequestImpl {

    public UserOnlineRequest() {
        setHttpMethod(RequestMethod.GET);

    }

    @Override
    public String getURL() {
        return BubblyApi.getOnlineUsers();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        params.put("country_code", ContextUtils.getCountryCode());
        return params;
    }
}
