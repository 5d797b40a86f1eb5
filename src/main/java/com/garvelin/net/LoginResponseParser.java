/*
 * Turns login JSON into a LoginResponse with Gson, hands it to the session store, caches the user
 * in memory, tells the application the session changed, and publishes the response under the
 * "item" key.
 */
package com.garvelin.net;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.ObjectLruCache;

import org.json.JSONException;

/**
 * JSON parsing of login details saved locally and in memory cache
 *
 */
public class LoginResponseParser extends BaseJSONParserImpl
{
	@Override
	protected void processJSONInternal(String JSONText) throws JSONException
	{
	    LoginResponse loginResponse = gsonBuilder.fromJson(JSONText, LoginResponse.class);
		
	    ApplicationSessionStore.storeUserInformation(loginResponse);
	    
		ObjectLruCache.addUserToMemoryCache(loginResponse.getUser());

		BubblyApplication.getInstance().onSessionUpdate();
		
		putParam("item", loginResponse);
	}
}
