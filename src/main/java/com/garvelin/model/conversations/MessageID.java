package com.garvelin.model.conversations;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of a DeleteMessage list: the id of a message to delete.
 */
public class MessageID
{

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Expose
    @SerializedName("message_id")
    private String messageId;

}
