/*
 * Maps the response into a message list and runs postJSON on every message. It then stores the
 * messages under "items" along with the list's "start_ts" and "end_ts" timestamps.
 */
package com.garvelin.api.conversations;

import com.garvelin.model.conversations.Message;
import com.garvelin.net.BaseJSONParserImpl;

import org.json.JSONException;

public class MessagesParser extends BaseJSONParserImpl{
	@Override
	protected void processJSONInternal(String jsonString)
			throws JSONException {
		Message.MessageList obj = gsonBuilder.fromJson(jsonString,Message.MessageList.class);
		for(Message msg:obj.getMessages()) {
			msg.postJSON();
		}
		putParam("items", obj.getMessages());
		putParam("start_ts", obj.getStartTimestamp());
		putParam("end_ts", obj.getEndTimestamp());
	}
}
