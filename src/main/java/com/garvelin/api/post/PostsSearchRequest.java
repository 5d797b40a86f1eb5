/*
 * Builds a GET search over posts. The setters store optional criteria, and passing null clears
 * one. getRequestParams turns the stored criteria into query parameters alongside a fixed limit.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class PostsSearchRequest extends RequestImpl {

    private String keyword = null;
    private String hashtag = null;
    private String afterId = null;
    private String postId = null;

    public PostsSearchRequest() {
        super();
        super.setHttpMethod(RequestMethod.GET);
    }

    public void setKeyword(String searchText) {
        this.keyword = searchText;
    }

    public void setHashtag(String searchText) {
        this.hashtag = searchText;
    }

    public void setHashtagPostId(String pPostId) {
        this.postId = pPostId;
    }

    public void setAfterId(String id) {
        this.afterId = id;
    }

    @Override
    public String getURL() {
        return BubblyApi.getSearchPosts();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();

        // Up to 100 results per page, sent as the text "100".
        params.put("limit", String.valueOf(100));

        // The keyword takes priority: when both are set, only the keyword is sent. With neither,
        // the search carries only limit plus any after_id or post_id.
        if (keyword != null) {
            params.put("keyword", keyword);
        }
        else if (hashtag != null) {
            params.put("hashtag", hashtag);
        }

        if (afterId != null) {
            params.put("after_id", afterId);
        }

        // post_id is sent whichever of keyword or hashtag was chosen, so it can also accompany a
        // keyword search.
        if (postId != null) {
            params.put("post_id", postId);
        }
        return params;
    }

}
