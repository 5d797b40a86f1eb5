/*
 * Describes the GET request for one page of the accounts a user follows, with the user id in the
 * URL path, a page size and an optional after_id cursor.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class FollowingGetRequest extends RequestImpl {

    private String userId = null;
    private String afterId = null;
    /**
     * -1 marks "no limit given" and is replaced by 10 when parameters are built.
     */
    private int limit = 0;

    public FollowingGetRequest(String id, int pLimit, String after_id) {
        setHttpMethod(RequestMethod.GET);
        userId = id;
        limit = pLimit;
        afterId = after_id;
    }
    public FollowingGetRequest(String id, String after_id) {
        this(id, -1, after_id);
    }
    @Override
    public String getURL() {
        return BubblyApi.getFollowing(userId);
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        // The two-argument constructor gives -1, so "10" is sent; a limit of 25 sends "25", and 0
        // is sent as "0".
        if(-1 == limit) {
            params.put("limit", String.valueOf(10));
        } else {
            params.put("limit", String.valueOf(limit));
        }
        if(afterId != null) {
            params.put("after_id",afterId);
        }
        return params;
    }

}
