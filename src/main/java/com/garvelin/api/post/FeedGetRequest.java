/*
 * Builds a GET for one page of the feed with a limit of 10. The page is optionally bounded by
 * after_id and before_id values and always carries an e_id taken from the theme's close group id.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.main.theme.theme;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class FeedGetRequest extends RequestImpl {
    private String beforeId = null;
    private String afterId = null;

    public FeedGetRequest(String afterId, String beforeId) {
        setHttpMethod(RequestMethod.GET);
        this.afterId = afterId;
        this.beforeId = beforeId;
    }

    @Override
    public String getURL() {
        return BubblyApi.getFeedUrl();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams httpParams = super.getRequestParams();
        httpParams.put("limit", String.valueOf(10));

        // Either bound may be null and is then omitted, so passing both as null requests the page
        // with no bound at all.
        if (afterId != null) {
            httpParams.put("after_id", afterId);
        }

        if (beforeId != null) {
            httpParams.put("before_id", beforeId);
        }
        httpParams.put("e_id", Integer.toString(theme.getCloseGroupId()));
        return httpParams;
    }
}
