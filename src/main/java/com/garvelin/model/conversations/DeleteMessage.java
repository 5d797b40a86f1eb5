/*
 * Carries a list of message ids under the "messageID" JSON key for Gson; the list starts empty and
 * the setter replaces it whole.
 */
package com.garvelin.model.conversations;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeleteMessage
{

    public List<MessageID> getMessageID() {
        return messageID;
    }

    public void setMessageID(List<MessageID> messageID) {
        this.messageID = messageID;
    }

    @Expose
    @SerializedName("messageID")
    private List<MessageID> messageID = new ArrayList<MessageID>();



}
