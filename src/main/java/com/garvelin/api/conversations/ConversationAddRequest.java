/*
 * Sends a PUT to the conversation endpoint to create a conversation. It sends the participants as
 * JSON, the group name, and optionally the group icon uploaded as a JPEG part named "image".
 */
package com.garvelin.api.conversations;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import twitter4j.internal.http.RequestMethod;

public class ConversationAddRequest extends RequestImpl {
	private Conversation conversation;

	public ConversationAddRequest(Conversation conversation) {
		setHttpMethod(RequestMethod.PUT);

		this.conversation = conversation;
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("users", conversation.getParticipantsJson());
		params.put("group_name", conversation.getGroup_name());
		// The icon value is used as a local file path. If the file cannot be opened, the exception
		// is printed and the request still goes out, just without an image.
		if (conversation.getGroup_icon() != null) {
			try {
				File file = new File(conversation.getGroup_icon());
				params.put("image", file, "image/jpeg");

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return params;
	}

	@Override
	public String getURL() {
		return BubblyApi.getOrCreateConversation();
	}

}
