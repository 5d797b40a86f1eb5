/*
 * Builds a GET request for popular posts, scoped to the country code from ContextUtils.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class PostsPopularGetRequest extends RequestImpl {

    private String afterId = null;

    public PostsPopularGetRequest(String afterId) {
        super();
        super.setHttpMethod(RequestMethod.GET);
        this.afterId = afterId;
    }

    @Override
    public String getURL() {
        return BubblyApi.getPopularPosts();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();

        params.put("country_code", ContextUtils.getCountryCode());
        // A null cursor omits after_id, which requests the first page.
        if (afterId != null) {
            params.put("after_id", afterId);
        }

        return params;
    }

}
