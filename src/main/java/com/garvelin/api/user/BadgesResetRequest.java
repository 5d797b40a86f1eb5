/*
 * Describes the badge reset call, sent as a GET to the reset URL with only the base request
 * parameters.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class BadgesResetRequest extends RequestImpl {

    public BadgesResetRequest() {
        setHttpMethod(RequestMethod.GET);
    }
    @Override
    public String getURL() {
        return BubblyApi.resetBadge();
    }

}
