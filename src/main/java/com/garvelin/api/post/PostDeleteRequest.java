/*
 * Deletes either a post or one of its comments with DELETE. A non-null comment id routes to the
 * comment delete URL and adds the post id as post_id; a null comment id deletes the post by id in
 * its URL with no extra parameters.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class PostDeleteRequest extends RequestImpl {

    private String postId = null;
    private String mCommentId = null;

    public PostDeleteRequest(String pPostId, String pCommentId) {
        setHttpMethod(RequestMethod.DELETE);
        postId=pPostId;
        mCommentId = pCommentId;
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams httpParams = super.getRequestParams();
        if (mCommentId != null) {
            httpParams.put("post_id", postId);
        }
        return httpParams;
    }

    @Override
    public String getURL() {
        return (mCommentId != null) ? BubblyApi.deleteComment(mCommentId) : BubblyApi.getOrDeletePost(postId);
    }

}
