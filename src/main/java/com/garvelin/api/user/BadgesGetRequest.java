/*
 * Describes a GET request to the badge URL with only the base request parameters.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class BadgesGetRequest extends RequestImpl {

    public BadgesGetRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    @Override
    public String getURL() {
        return BubblyApi.getBadge();
    }

}
