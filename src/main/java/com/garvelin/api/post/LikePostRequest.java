/*
 * Toggles a like on a post. The caller passes the current liked state, which selects DELETE to
 * unlike or POST to like. Matching analytics events are logged at construction, before anything is
 * sent, and a like logs both LIKE_POST and the generic LIKE.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class LikePostRequest extends RequestImpl {

    private String postId;

    public LikePostRequest(String pPostId, boolean pIsLiked) {
        postId = pPostId;
        if (pIsLiked) {
            BubblyApplication.getInstance().logAnalyticEvent("UNLIKE_POST");
            setHttpMethod(RequestMethod.DELETE);
        }
        else {
            BubblyApplication.getInstance().logAnalyticEvent("LIKE_POST");
            BubblyApplication.getInstance().logAnalyticEvent("LIKE");
            setHttpMethod(RequestMethod.POST);
        }
    }

    @Override
    public String getURL() {
        return BubblyApi.getLikeOrUnlikePost(postId);
    }

}
