/*
 * Describes the GET request for one page of the activity feed, asking for ten items at a time.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class ActivityGetRequest extends RequestImpl {
    private String afterId = null;

    public ActivityGetRequest(String after_id) {
        setHttpMethod(RequestMethod.GET);
        afterId = after_id;
    }

    @Override
    public String getURL() {
        return BubblyApi.getActivitiesUrl();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        params.put("limit", String.valueOf(10));
        // A null afterId leaves the after_id parameter out entirely; any other value is sent as
        // given.
        if(afterId != null) {
            params.put("after_id", afterId);
        }
        return params;
    }

}
