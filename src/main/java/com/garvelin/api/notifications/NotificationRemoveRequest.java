/*
 * Builds the POST that removes a notification token, sending only that token on top of the base
 * parameters to the remove-notifications URL.
 */
package com.garvelin.api.notifications;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class NotificationRemoveRequest extends RequestImpl
{
    private String mNotificationToken;

    /**
     * The token is held as given and read only when getRequestParams builds the body.
     */
    public NotificationRemoveRequest(String pToken)
    {
        setHttpMethod(RequestMethod.POST);
        mNotificationToken = pToken;
    }


    @Override
    public RequestParams getRequestParams() {
        RequestParams httpParams = super.getRequestParams();
        httpParams.put("notification_token", mNotificationToken);

        return httpParams;
    }

    @Override
    public String getURL() {
        return BubblyApi.getRemoveNotifications();
    }
}
