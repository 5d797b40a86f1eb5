package com.garvelin.api;

import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

/**
 * Fetches the text that the user shares to invite friends.
 */
public class InviteSmsGetRequest extends RequestImpl {

    public InviteSmsGetRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    @Override
    public String getURL() {
        return BubblyApi.getInviteSms();
    }
}
