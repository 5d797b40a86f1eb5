/*
 * Builds a POST request whose URL BubblyApi.getPostListen derives from the given post id. It sends
 * only the base request's parameters.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class PostListenRequest extends RequestImpl {

    private String id = null;

    public PostListenRequest(String id) {
        super();
        super.setHttpMethod(RequestMethod.POST);

        this.id = id;
    }

    @Override
    public String getURL() {
        return BubblyApi.getPostListen(id);
    }

}
