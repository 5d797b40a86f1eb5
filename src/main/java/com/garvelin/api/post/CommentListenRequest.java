/*
 * Builds a POST with no extra parameters to the comment-listen URL for one comment id. The id goes
 * into the URL, not the body.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class CommentListenRequest extends RequestImpl {

    private String id = null;

    public CommentListenRequest(String id) {
        setHttpMethod(RequestMethod.POST);
        this.id = id;
    }

    @Override
    public String getURL() {
        return BubblyApi.getCommentListen(id);
    }

}
