/*
 * Stores the whole response string, unparsed, under the "items" key for callers to read later.
 */
package com.garvelin.api.University;

import com.garvelin.net.BaseJSONParserImpl;

import org.json.JSONException;

public class UniversityObjectParser extends BaseJSONParserImpl {

	@Override
	protected void processJSONInternal(String jsonString) throws JSONException {
		putParam("items",jsonString);	
}
}
