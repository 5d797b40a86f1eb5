/*
 * Builds a POST request to the find-friends endpoint and fills one shared RequestParams with
 * contact, Facebook or Twitter options; getRequestParams hands back that same object.
 */
package com.garvelin.main.invite;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class FindFriendsRequest extends RequestImpl{

    /**
     * Taken from the parent once at construction; every setter below writes into it, and the
     * getRequestParams override returns it.
     */
    RequestParams params = super.getRequestParams();

    public FindFriendsRequest() {
        super();
        setHttpMethod(RequestMethod.POST);
    }



    public void setFriendsContacts(String contacts, String msisdn) {
        params.put("friend_emails", contacts);
        params.put("include_email", "true");

        params.put("friend_msisdns", msisdn);
        params.put("include_msisdn", "true");
    }

    /**
     * Each of these two setters writes both include flags, so whichever runs last decides both
     * values.
     */
    public void setFriendsFacebook() {
        params.put("include_facebook", "true");
        params.put("include_twitter", "false");
    }

    public void setFriendsTwitter() {
        params.put("include_twitter", "true");
        params.put("include_facebook", "false");
    }

    @Override
    public RequestParams getRequestParams() {
        return params;
    }

    @Override
    public String getURL() {
        return BubblyApi.getFindFriends();
    }
}
