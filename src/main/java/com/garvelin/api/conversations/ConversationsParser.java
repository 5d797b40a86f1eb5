/*
 * Maps the response into a conversation list and calls postJSON on each conversation. It then
 * stores the list under "items" and the list's start and end timestamps under "start_ts" and
 * "end_ts".
 */
package com.garvelin.api.conversations;

import com.garvelin.model.conversations.Conversation;
import com.garvelin.net.BaseJSONParserImpl;

import org.json.JSONException;

public class ConversationsParser extends BaseJSONParserImpl{
	@Override
	protected void processJSONInternal(String jsonString)
			throws JSONException {
		Conversation.ConversationList obj = gsonBuilder.fromJson(jsonString,Conversation.ConversationList.class);
		for(Conversation cl:obj.getConversations()) {
			cl.postJSON();
		}
		putParam("items", obj.getConversations());
		putParam("start_ts", obj.getStartTimestamp());
		putParam("end_ts", obj.getEndTimestamp());
	}
}
