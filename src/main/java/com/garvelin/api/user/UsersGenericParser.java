/*
 * Parses a response with the inherited user-array reader and stores the result under "items".
 */
package com.garvelin.api.user;

import com.garvelin.api.UserAbstractParser;

/**
 * デフォルトパーサ
 *
 */
public class UsersGenericParser  extends UserAbstractParser {
    @Override
    protected void processJSONInternal(String jsonString){
        putParam("items", getUserArrayData(jsonString));
    }
}
