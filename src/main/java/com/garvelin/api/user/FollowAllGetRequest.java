/*
 * Describes the follow-all call, sent as a POST to the follow-all URL with only the base request
 * parameters.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class FollowAllGetRequest extends RequestImpl {

    public FollowAllGetRequest() {
        setHttpMethod(RequestMethod.POST);
    }

    @Override
    public String getURL() {
        return BubblyApi.getFollowAll();
    }

}
