/*
 * Builds a GET for the likes of one post, whose id is part of the URL. The two-argument
 * constructor delegates to the one-argument one, so both produce the same request.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class LikesGetRequest extends RequestImpl {

    private String blogId = null;

    public LikesGetRequest(String blogId) {
        setHttpMethod(RequestMethod.GET);
        this.blogId = blogId;
    }


    public LikesGetRequest(String blogId, boolean pPrivate) {
        this(blogId);
    }

    @Override
    public String getURL() {
        return BubblyApi.getLikes(blogId);
    }

}
