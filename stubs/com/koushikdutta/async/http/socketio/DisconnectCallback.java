// Replaces com.koushikdutta.async.http.socketio.DisconnectCallback of the socket.io client the app was written against (not served).
package com.koushikdutta.async.http.socketio;

public interface DisconnectCallback {
    /**
     * A connected socket has closed: e is null when it was closed by disconnect() or by the server
     * in order, else the reason.
     */
    void onDisconnect(Exception e);
}
