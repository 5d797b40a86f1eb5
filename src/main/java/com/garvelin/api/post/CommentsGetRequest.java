/*
 * Builds a GET to the shared comments URL that selects one post's comments through a post_id
 * parameter rather than the path.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class CommentsGetRequest extends RequestImpl {

    private String blogId = null;

    public CommentsGetRequest(String blogId) {
        setHttpMethod(RequestMethod.GET);
        this.blogId = blogId;
    }

    public CommentsGetRequest(String blogId, boolean pPrivate) {
        setHttpMethod(RequestMethod.GET);
        this.blogId = blogId;
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams httpParams = super.getRequestParams();
        httpParams.put("post_id", blogId);
        return httpParams;
    }

    @Override
    public String getURL() {
        // Same URL that CommentAddRequest sends to with PUT; here the GET method and the post_id
        // parameter make it a read.
        return BubblyApi.getComments();
    }

}
