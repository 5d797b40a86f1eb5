package com.garvelin.main.home.conversations;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

/**
 * Pages the users online in the device's country. The answer is an OnlineUserDetail.OnlineGroupList.
 */
public class OnlineUsersList extends RequestImpl {

    private String afterId = null;

    /**
     * A null afterId asks for the first page; otherwise it is the after id of the previous page.
     */
    public OnlineUsersList(String afterId) {
        setHttpMethod(RequestMethod.GET);
        this.afterId = afterId;
    }

    @Override
    public String getURL() {
        return BubblyApi.getOnlineUsers();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        params.put("country_code", ContextUtils.getCountryCode());
        if (afterId != null) {
            params.put("after_id", afterId);
        }
        return params;
    }
}
