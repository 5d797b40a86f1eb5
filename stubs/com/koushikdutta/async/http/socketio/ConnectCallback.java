// Replaces com.koushikdutta.async.http.socketio.ConnectCallback of the socket.io client the app was written against (not served).
package com.koushikdutta.async.http.socketio;

public interface ConnectCallback {
    /**
     * Runs on the Handler given to connect(): ex is null once the server has confirmed the
     * connection, else the reason it failed.
     */
    void onConnectCompleted(Exception ex, SocketIOClient client);
}
