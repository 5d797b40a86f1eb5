/*
 * Builds a GET request for one user's posts in pages of 10. getRequestParams adds limit and
 * user_id to the base parameters. The after_id cursor is added only if setAfterId stored a
 * non-null value before the parameters are built.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class PostsGetRequest extends RequestImpl {

    private String afterId = null;
    private String userId = null;

    public PostsGetRequest(String id) {
        super();
        super.setHttpMethod(RequestMethod.GET);
        this.userId = id;
    }

    public void setAfterId(String id) {
        this.afterId = id;
    }

    @Override
    public String getURL() {
        return BubblyApi.getOrCreatePost();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();

        // The limit is sent as the text "10".
        params.put("limit", String.valueOf(10));
        params.put("user_id", userId);

        if (afterId != null) {
            params.put("after_id", afterId);
        }

        return params;
    }

}
