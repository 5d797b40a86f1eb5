/*
 * Maps the response with the parser's Gson into one Message, runs postJSON on it, and stores the
 * object under "item".
 */
package com.garvelin.api.conversations;

import com.garvelin.model.conversations.Message;
import com.garvelin.net.BaseJSONParserImpl;

import org.json.JSONException;

public class MessageParser extends BaseJSONParserImpl {
	@Override
	protected void processJSONInternal(String jsonString)
			throws JSONException {
		Message object=getGsonbuilder().fromJson(jsonString, Message.class);		
		object.postJSON();
		putParam("item", object);		
	}
}
