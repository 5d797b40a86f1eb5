/*
 * Parses a JSON response body and stores its "status" string as the status parameter through
 * putParam.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.api.UserAbstractParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckEmailParser extends UserAbstractParser {

    @Override
    protected void processJSONInternal(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        putParam("status",json.getString("status"));
    }

}
