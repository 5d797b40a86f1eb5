/*
 * Describes the GET request for one user profile, which is targeted through one of the chained
 * setters before its URL is built: by name, by id, or as "me".
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class UserGetRequest extends RequestImpl {

    protected String user = null;
    /**
     * Set to "user_name" only for name lookups and to null for id and "me" lookups, then sent as
     * lookup_scope.
     */
    private String lookUpScope = null;

    public UserGetRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    public UserGetRequest setUserName(final String userName) {
        user = userName;
        lookUpScope = "user_name";
        return this;
    }

    public UserGetRequest setMe() {
        user = "me";
        lookUpScope = null;
        return this;
    }

    public UserGetRequest setUserId(final String userId) {
        user = userId;
        lookUpScope = null;
        return this;
    }

    @Override
    public String getURL() {
        return BubblyApi.getUser(user);
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        params.put("lookup_scope", lookUpScope);
        return params;
    }

}
