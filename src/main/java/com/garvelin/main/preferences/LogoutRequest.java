/*
 * Request that POSTs to the logout URL from BubblyApi and adds no parameters of its own.
 */
package com.garvelin.main.preferences;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class LogoutRequest extends RequestImpl {

    public LogoutRequest() {
        super();
        setHttpMethod(RequestMethod.POST);
    }

    @Override
    public String getURL() {
        return BubblyApi.getLogout();
    }
}
