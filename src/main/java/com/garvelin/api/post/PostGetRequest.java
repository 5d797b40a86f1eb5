/*
 * Builds a GET request for one post, with its URL taken from BubblyApi.getOrDeletePost and the
 * given id. It sends only the base request's parameters.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class PostGetRequest extends RequestImpl {

    private String postId = null;

    public PostGetRequest(String postId) {
        super();
        super.setHttpMethod(RequestMethod.GET);

        this.postId = postId;
    }

    @Override
    public String getURL() {
        return BubblyApi.getOrDeletePost(postId);
    }

}
