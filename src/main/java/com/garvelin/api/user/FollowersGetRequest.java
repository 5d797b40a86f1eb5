/*
 * Describes the GET request for one page of a user's followers, with the user id in the URL path,
 * a page size of ten and an optional after_id cursor.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class FollowersGetRequest extends RequestImpl {

    private String userId = null;
    private String afterId = null;

    public FollowersGetRequest(String id, String after_id) {
        setHttpMethod(RequestMethod.GET);
        userId = id;
        afterId = after_id;
    }

    @Override
    public String getURL() {
        return BubblyApi.getFollowers(userId);
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        params.put("limit", String.valueOf(10));
        // A null afterId leaves the cursor out; any other value is passed on as given.
        if(afterId != null) {
            params.put("after_id",afterId);
        }
        return params;
    }
}
