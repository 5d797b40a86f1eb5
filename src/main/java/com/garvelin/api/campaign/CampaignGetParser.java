/*
 * Parses the response as a JSON object and stores its "status" string under the same key. If
 * "status" is missing, getString throws JSONException.
 */
package com.garvelin.api.campaign;

import com.garvelin.api.UserAbstractParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignGetParser extends UserAbstractParser{

	
	@Override
	protected void processJSONInternal(String jString) throws JSONException{		
		JSONObject jsonObj = new JSONObject(jString);

		String campaignType = 	jsonObj.getString("status");
		putParam("status", campaignType);

	}
}
