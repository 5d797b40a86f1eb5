/*
 * Maps the JSON reply onto the inner InviteSms class with Gson and hands its one field on as a
 * named parameter.
 */
package com.garvelin.api;

import com.garvelin.net.BaseJSONParserImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Exposes the invite text as "Msg".
 */
public class InviteSmsGetParser extends BaseJSONParserImpl {

    @Override
    protected void processJSONInternal(String jsonString) {
        InviteSms obj = gsonBuilder.fromJson(jsonString, InviteSms.class);
        // A reply lacking "message" leaves the field null, and that null is what is put.
        putParam("Msg", obj.getMessage());
    }

    public class InviteSms {
        @Expose @SerializedName("message")
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
