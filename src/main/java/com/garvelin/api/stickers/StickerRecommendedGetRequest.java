/*
 * Builds the GET request for a recommended sticker pack, sending the country code, a fixed channel
 * value and the comma-joined names of packs the current user already has, read from per-user
 * device preferences.
 */
package com.garvelin.api.stickers;

import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.DeviceStore;
import com.loopj.android.http.RequestParams;

import java.util.List;

import twitter4j.internal.http.RequestMethod;

public class StickerRecommendedGetRequest extends RequestImpl {

    public StickerRecommendedGetRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();

        params.put("country", ContextUtils.getCountryCode());
        params.put("channel", "26");

        String packNamesString = "";
        // The preference key ends with the current user id, so each account on the device keeps
        // its own pack list.
        List<String> packNames = DeviceStore
                .getStringListPreference("user.sticker.packs."
                        + BubblyApplication.getInstance().getCurrentUserId());
        if (packNames != null) {
            for (String packName : packNames) {
                // Each name gets a leading comma: ["a","b"] gives ",a,b", trimmed below to "a,b";
                // a null or empty list sends an empty string.
                packNamesString += ("," + packName);
            }
            // strip the leading comma, if any pack was added
            if (packNamesString.length() > 0) {
                packNamesString = packNamesString.substring(1);
            }
        }
        params.put("dontinclude", packNamesString);

        return params;
    }

    @Override
    public String getURL() {
        return BubblyApi.getRecommendedStickerPack();
    }
}
