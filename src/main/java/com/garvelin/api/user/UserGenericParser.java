/*
 * Parses a user from the response through the inherited user parsing and stores the result under
 * "user".
 */
package com.garvelin.api.user;

import com.garvelin.api.UserAbstractParser;

import org.json.JSONException;

public class UserGenericParser extends UserAbstractParser {

    @Override
    protected void processJSONInternal(final String jsonString) throws JSONException {
        putParam("user", getUserData(jsonString));
    }
}
