// Replaces com.koushikdutta.async.http.socketio.ErrorCallback of the socket.io client the app was written against (not served).
package com.koushikdutta.async.http.socketio;

public interface ErrorCallback {
    /**
     * The server has sent an error packet; error is its reason.
     */
    void onError(String error);
}
