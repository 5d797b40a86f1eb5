/*
 * Result of CommunicationManager.sync: completion, or an error code.
 */
package com.garvelin.interfaces;

public interface SynchronizationCallback {
	void onComplete();
	void onError(int error);
}
