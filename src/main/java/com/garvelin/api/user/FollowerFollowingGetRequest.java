/*
 * Describes the GET request for the current follower and following data, sending the running
 * application's version as app_version beside the base parameters.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class FollowerFollowingGetRequest extends RequestImpl {


    public FollowerFollowingGetRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    @Override
    public String getURL() {

        return BubblyApi.getFollowerFollowing();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        // The version is read each time the parameters are built, not when the request is
        // constructed.
        params.put("app_version", BubblyApplication.getInstance().getApplicationVersion());
        return params;
    }


}
