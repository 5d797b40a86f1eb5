/*
 * Reads the response's "countries" array into a list of strings stored under the key "countries".
 */
package com.garvelin.api.shared;

import com.garvelin.net.BaseJSONParserImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericCountryParser extends BaseJSONParserImpl {
	@Override
	protected void processJSONInternal(String response) throws JSONException {
		ArrayList<String> items = new ArrayList<String>();
		JSONObject jObject = new JSONObject(response);
		// With no "countries" key nothing is stored, so callers must handle a missing result; an
		// empty array still stores an empty list.
		if (jObject.has("countries")) {
			JSONArray jArray = jObject.getJSONArray("countries");
			for (int i = 0; i < jArray.length(); i++)
				items.add(jArray.getString(i));
			putParam("countries", items);
		}
	}
}
