/*
 * Builds a GET request for the recommended-users URL and adds the device's country code as its
 * only extra parameter.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class UsersRecommendedGetRequest extends RequestImpl {

    public UsersRecommendedGetRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    @Override
    public String getURL() {
        return BubblyApi.getRecommendedUsers();
    }

    @Override
    public RequestParams getRequestParams() {
        final RequestParams params = super.getRequestParams();
        // Sent as country_code on top of whatever the base request supplies.
        params.put("country_code", ContextUtils.getCountryCode());
        return params;
    }
}
