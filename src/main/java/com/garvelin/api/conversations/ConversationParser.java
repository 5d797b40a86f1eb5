/*
 * Maps the response with Gson into one Conversation, runs its postJSON step, and stores the object
 * under "item". Because of this order, callers only ever see the object after postJSON has run.
 */
package com.garvelin.api.conversations;

import com.garvelin.model.conversations.Conversation;
import com.garvelin.net.BaseJSONParserImpl;

import org.json.JSONException;

public class ConversationParser extends BaseJSONParserImpl {
	@Override
	protected void processJSONInternal(String jsonString)
			throws JSONException {
		Conversation object=gsonBuilder.fromJson(jsonString, Conversation.class);		
		object.postJSON();
		putParam("item", object);		
	}
}
