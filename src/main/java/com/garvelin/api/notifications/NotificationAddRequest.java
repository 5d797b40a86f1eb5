/*
 * Builds the POST that registers a device's notification token with the server. It sends the
 * token, the installation id, the app version, a preference string the caller has already
 * serialized and a fixed channel, all to the add-notification URL from BubblyApi.
 */
package com.garvelin.api.notifications;

import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.Installation;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class NotificationAddRequest extends RequestImpl
{
    private String regId;
    private String mPrefs;

    public NotificationAddRequest(String regId, String pPrefs)
    {
        setHttpMethod(RequestMethod.POST);
        this.regId = regId;
        mPrefs = pPrefs;
    }

    @Override
    public RequestParams getRequestParams()
    {
        // Starts from the base parameters instead of a fresh object, so whatever RequestImpl adds
        // is kept alongside these fields.
        RequestParams httpParams = super.getRequestParams();
        httpParams.put("notification_token", regId);
        httpParams.put("device_id", Installation.id());
        httpParams.put("app_id", "bubbly001");
        httpParams.put("app_version", BubblyApplication.getInstance().getApplicationVersion());
        httpParams.put("prefs", mPrefs);
        httpParams.put("channel", "26");
        return httpParams;
    }

    @Override
    public String getURL() {
        return BubblyApi.getAddNotification();
    }
}
