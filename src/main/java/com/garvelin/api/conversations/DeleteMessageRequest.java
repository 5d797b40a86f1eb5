/*
 * Sends a POST to the delete-message endpoint for a single message id. The id is wrapped in a
 * one-item list of MessageID and placed into a DeleteMessage. That list is then serialized with
 * Gson into the "messageID" parameter.
 */
package com.garvelin.api.conversations;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.conversations.DeleteMessage;
import com.garvelin.model.conversations.MessageID;
import com.garvelin.net.RequestImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import twitter4j.internal.http.RequestMethod;

public class DeleteMessageRequest extends RequestImpl{
	String messageId;
	public DeleteMessageRequest(String messageId) {
		setHttpMethod(RequestMethod.POST);	
		this.messageId=messageId;
	}

		@Override
	public String getURL() {
		return BubblyApi.deleteMessage();
	}
		@Override
		public RequestParams getRequestParams() {
		RequestParams params=super.getRequestParams();

		// This Gson writes only fields marked with @Expose and skips static fields, so any
		// MessageID field without @Expose is left out of the JSON.
		Gson gsonBuilder = new GsonBuilder()
			.excludeFieldsWithModifiers(Modifier.STATIC)
			.excludeFieldsWithoutExposeAnnotation()
			.create();
		try {
			List<MessageID> messages = new ArrayList<MessageID>();
			MessageID messageID=new MessageID();
			messageID.setMessageId(messageId);
			messages.add(messageID);

			DeleteMessage deleteMsg=new DeleteMessage();
			deleteMsg.setMessageID(messages);
			String jsonString = gsonBuilder.toJson(deleteMsg.getMessageID());
			params.put("messageID",jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return params;

    }
}
