package com.garvelin.net;

import com.garvelin.interfaces.JSONParser;
import com.garvelin.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJSONParserImpl implements JSONParser {

    protected final static Gson gsonBuilder = 
            new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.STATIC)
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
    
    public static Gson getGsonbuilder() {
        return gsonBuilder;
    }

    
    /**
     * Stays -100 until processJSON runs, which sets 200 on success or -102 on failure.
     */
    private int responseCode = -100;
    private Map<String, Object> paramsMap;

    public BaseJSONParserImpl() {
        this.paramsMap = new HashMap<String, Object>();
    }
    
    
    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    protected void putParam(String key, Object value) {
        paramsMap.put(key, value);
    }
    
    @Override
    public Map<String, Object> getParams() {
        return paramsMap;
    }


    /**
     * Convenience method for parsing JSON data.
     * 
     * @param body
     *            The JSON text to be parsed.
     * @return true If the JSON was parsed correctly,
     *         false if the JSON contains invalid data or was not processed correctly 
     */
    @Override
    public final boolean processJSON(final String body) {
        if (Logger.JSON && Logger.NETWORK_DATA) {
            Logger.d(this, "Parsing JSON: " + body);
        }

        // JSONException and any RuntimeException from the subclass are logged and turned into a
        // false return with code ServerError.JSON_PARSE_FAILURE rather than propagated.
        try {
            processJSONInternal(body);
            this.setResponseCode(200);
            return true;
        } catch (JSONException je) {
            Logger.e(this, "Exception processing JSON: " + je);
        } catch (RuntimeException je) {
            Logger.e(this, "Exception handling JSON response: " + je);
        }

        this.setResponseCode(ServerError.JSON_PARSE_FAILURE);
        return false;
    }
    
    protected abstract void processJSONInternal(final String jsonResult) throws JSONException;

    protected static String getStringSafe(JSONObject jObject, String item) {
        // Returns null, not an empty string, when the key is absent.
        return jObject.optString(item, null);
    }

    protected static int getIntSafe(JSONObject jObject, String item) {
        // Absent or non-numeric values give 0, so a stored 0 cannot be told apart from a missing
        // key.
        return jObject.optInt(item, 0); // optInt() also handles long and double number type
    }

    protected boolean getBooleanSafe(JSONObject jObject, String item) {
        // Absent or unparseable values give false.
        return jObject.optBoolean(item, false);
    }
    
    protected static JSONObject getJSONObjectSafe(JSONObject jObject, String item) {
        return jObject.optJSONObject(item);
    }
}
