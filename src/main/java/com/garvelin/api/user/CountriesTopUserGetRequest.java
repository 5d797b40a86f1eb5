/*
 * Describes the GET request for the top-user country list, and reports through requiresUserSession
 * that no user session is needed for it.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class CountriesTopUserGetRequest extends RequestImpl {

    public CountriesTopUserGetRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    @Override
    public String getURL() {
        return BubblyApi.getTopUserCountry();
    }

    @Override
    public boolean requiresUserSession() {
        return false;
    }
}
