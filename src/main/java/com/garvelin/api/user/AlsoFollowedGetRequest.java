/*
 * Describes the GET request for the also-followed list of one user: the user id goes into the URL
 * path and a fixed limit of 20 is sent as a parameter.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class AlsoFollowedGetRequest extends RequestImpl {

    private String userId = null;

    public AlsoFollowedGetRequest(String id) {
        setHttpMethod(RequestMethod.GET);
        userId = id;
    }

    @Override
    public String getURL() {
        return BubblyApi.getAlsoFollowed(userId);
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        params.put("limit", "20");
        return params;
    }
}
