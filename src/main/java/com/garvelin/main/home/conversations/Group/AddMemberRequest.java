/*
 * Builds a POST request that adds users to an existing conversation. The URL is the add-user
 * endpoint for the conversation's id, and the body carries the conversation's participants as JSON
 * under "users".
 */
package com.garvelin.main.home.conversations.Group;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class AddMemberRequest extends RequestImpl {
    Conversation conversation;

    public AddMemberRequest(Conversation conversation) {
        setHttpMethod(RequestMethod.POST);
        this.conversation = conversation;
    }

    @Override
    public RequestParams getRequestParams() {
        // Extends the base parameters rather than replacing them.
        RequestParams params = super.getRequestParams();

        params.put("users", conversation.getParticipantsJson());
        return params;
    }


    @Override
    public String getURL() {
        return BubblyApi.addUser(conversation.getId());
    }

}
