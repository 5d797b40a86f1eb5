/*
 * Builds a GET to the also-liked URL for one post id, which goes into the path. It adds a fixed
 * limit of 20 to the base parameters.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class AlsoLikedGetRequest extends RequestImpl {

    private String postId = null;

    public AlsoLikedGetRequest(String postId) {
        setHttpMethod(RequestMethod.GET);
        this.postId = postId;
    }

    @Override
    public String getURL() {
        return BubblyApi.getAlsoLiked(postId);
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams httpParams = super.getRequestParams();
        // Sent as the string "20"; callers have no way to change it.
        httpParams.put("limit","20");
        return httpParams;
    }
}
