/*
 * Told when a user session starts, with id and name, and when it ends.
 */
package com.garvelin.interfaces;

public interface SessionListener {
	void onSessionStart(String userId, String username);
	void onSessionEnd();
}
