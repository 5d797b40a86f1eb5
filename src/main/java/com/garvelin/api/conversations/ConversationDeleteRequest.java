/*
 * Sends a DELETE for one conversation. The id is passed to the URL builder and, when it is not
 * null, is also sent as a "conversation_id" parameter.
 */
package com.garvelin.api.conversations;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class ConversationDeleteRequest extends RequestImpl{
	private String mConversationId=null;

	public ConversationDeleteRequest(String conversation_id) {
		setHttpMethod(RequestMethod.DELETE);

		mConversationId = conversation_id;		
	}
	
	@Override
	public RequestParams getRequestParams() {
		RequestParams params=super.getRequestParams();
		// A null id adds no parameter, but the null is still handed to the URL builder in getURL.
		if(mConversationId!=null)
			params.put("conversation_id", mConversationId);		
		return params;
	}
	
	 @Override
	public String getURL() {		
		return BubblyApi.getOrDeleteConversation(mConversationId);
	}

}
