/*
 * Reads the integer at badges.activity from the response and stores it as a decimal string under
 * "activity"; a missing "badges" object makes getJSONObject throw JSONException.
 */
package com.garvelin.api.user;

import com.garvelin.net.BaseJSONParserImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgesGetParser extends BaseJSONParserImpl {

    @Override
    protected void processJSONInternal(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject badge = root.getJSONObject("badges");
        int activity = getIntSafe(badge, "activity");
        putParam("activity", String.valueOf(activity));
    }
}
