// Replaces com.koushikdutta.async.http.socketio.EventCallback of the socket.io client the app was written against (not served).
package com.koushikdutta.async.http.socketio;

import org.json.JSONArray;

public interface EventCallback {
    /**
     * An event the server emitted, with its arguments. acknowledge is null: the app answers no
     * event.
     */
    void onEvent(String event, JSONArray arguments, Acknowledge acknowledge);
}
