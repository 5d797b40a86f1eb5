// Replaces com.koushikdutta.async.http.socketio.Acknowledge of the socket.io client the app was written against (not served).
package com.koushikdutta.async.http.socketio;

/**
 * The answer to an event that asks for one. The app answers none, so it has no members here.
 */
public interface Acknowledge {
}
