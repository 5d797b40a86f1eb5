/*
 * Parses a JSON response body and exposes the response code and extracted parameters.
 */
package com.garvelin.interfaces;

import java.util.Map;

public interface JSONParser {
	boolean processJSON(String jsonString);

	void setResponseCode(int code);
	Map<String, Object> getParams();
	int getResponseCode();
}
