/*
 * Reads the "hashtags" array into strings, prefixing each with "#", and stores the list under
 * "hashtags".
 */
package com.garvelin.api.shared;

import com.garvelin.net.BaseJSONParserImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTopHashTagsParser extends BaseJSONParserImpl {

	@Override
	protected void processJSONInternal(String response) throws JSONException {
		ArrayList<String> items = new ArrayList<String>();
		JSONObject jObject = new JSONObject(response);
		// Without that key nothing is stored. For example, ["news","sport"] becomes "#news" and
		// "#sport".
		if (jObject.has("hashtags")) {
			JSONArray jArray = jObject.getJSONArray("hashtags");
			for (int i = 0; i < jArray.length(); i++)
				items.add("#"+jArray.getString(i));
			putParam("hashtags", items);
		}
	}

}
