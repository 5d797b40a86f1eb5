/*
 * Describes the GET request for the full sticker listing: the stickers URL plus the base
 * parameters and a fixed channel of "26", the same channel the recommended-pack request sends.
 */
package com.garvelin.api.stickers;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class StickersGetRequest extends RequestImpl {

    public StickersGetRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        params.put("channel", "26");
        return params;
    }

    @Override
    public String getURL() {
        return BubblyApi.getStickers();
    }
}
