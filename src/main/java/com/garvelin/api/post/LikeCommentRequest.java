/*
 * Builds a like or unlike for a comment, choosing the method from the comment's current state. An
 * already liked comment is unliked with DELETE; otherwise it is liked with POST and also logs the
 * generic LIKE event. The analytics events fire in the constructor, so they are logged when the
 * object is created, whether or not the request is ever sent. The comment id goes into the URL and
 * the post id into the parameters.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.post.Comment;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class LikeCommentRequest extends RequestImpl {

    private Comment comment = null;
    private String postId = null;

    public LikeCommentRequest(Comment pComment, String pPostId) {
        comment = pComment;
        postId = pPostId;
        if (comment.isLiked()) {
            BubblyApplication.getInstance().logAnalyticEvent("UNLIKE_COMMENT");
            setHttpMethod(RequestMethod.DELETE);
        }
        else {
            BubblyApplication.getInstance().logAnalyticEvent("LIKE_COMMENT");
            BubblyApplication.getInstance().logAnalyticEvent("LIKE");
            setHttpMethod(RequestMethod.POST);
        }
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams httpParams = super.getRequestParams();
        httpParams.put("post_id", postId);

        return httpParams;
    }

    @Override
    public String getURL() {
        return BubblyApi.getLikeOrUnlikeComment(comment.getId());
    }

}
