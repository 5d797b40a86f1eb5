/*
 * Builds a POST request to a conversation's group-info endpoint that sends only the fields that
 * are set: the icon as a JPEG file part named "image" and the name as "group_name". A Conversation
 * holding just an id and an icon path therefore updates only the icon.
 */
package com.garvelin.main.home.conversations.Group;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import twitter4j.internal.http.RequestMethod;

public class GroupChangeRequest extends RequestImpl {
    Conversation conversation;

    public GroupChangeRequest(Conversation conversation) {
        setHttpMethod(RequestMethod.POST);
        this.conversation = conversation;
    }

    @Override
    public String getURL() {
        return BubblyApi.setGroupInfo(conversation.getId());
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        File imageFile = null;
        if (conversation.getGroup_icon() != null) {

            // If the icon file can't be opened, the error is printed and the request goes out
            // without an image.
            try {
                imageFile = new File(conversation.getGroup_icon());
                params.put("image", imageFile, "image/jpeg");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (conversation.getGroup_name() != null) {
            params.put("group_name", conversation.getGroup_name());

        }
        return params;
    }
}
