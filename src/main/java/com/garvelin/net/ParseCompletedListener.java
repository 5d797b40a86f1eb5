package com.garvelin.net;

import android.content.Context;

import java.util.Map;

/**
 * Interface for all JSON parser callback methods
 */
public interface ParseCompletedListener
{
    /**
     * Main callback that the parser will invoke once it has finished it's processing. If server returned
     * a HTTP success code, then the parser will call onParseComplete with a non-null response. Otherwise
     * the response may be null.
     * 
     * @param context
     *            context under which this event originated
     * @param response
     *            parsed response values, which may be null if server returned a non-successful HTTP response
     * @param responseCode
     *            HTTP server response code
     */
    public void onParseComplete(Context context, Map<String, Object> response, int responseCode);

    /**
     * Test if server returned a successful HTTP response, which depends on the parser.
     * 
     * @param httpResponse
     *            HTTP response code that came from the server
     * @return true iff the server returned a successful response code for this parser
     */
    public boolean isHTTPResponseSuccessful(int httpResponse);
}
