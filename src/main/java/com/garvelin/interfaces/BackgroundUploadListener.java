/*
 * Receives state changes and progress updates from the BackgroundUpload it was set on.
 */
package com.garvelin.interfaces;

public interface BackgroundUploadListener {
	void stateChanged(BackgroundUpload o, BackgroundUpload.State newState);
	void updateUploadProgress(BackgroundUpload o, int fractionDone);
}
