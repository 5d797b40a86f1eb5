/*
 * Describes the GET request for the user settings URL with only the base request parameters.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class UserSettingsRequest extends RequestImpl {

    public UserSettingsRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    @Override
    public String getURL() {
        return BubblyApi.getUserSettings();
    }
}
