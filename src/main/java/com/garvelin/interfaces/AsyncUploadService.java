/*
 * Contract for a queue that runs background uploads, reporting a lifecycle state and offering
 * calls to queue, restart, delete and list uploads, plus login, logout and shutdown notices.
 */
package com.garvelin.interfaces;

import java.io.IOException;
import java.util.List;

public interface AsyncUploadService {
	/**
	 * Lifecycle states returned by getServiceState.
	 */
	enum State {
		INACTIVE,
		WAITING_FOR_UPLOADS,
		PROCESSING_UPLOADS,
		SHUTDOWN
	}
	
	State getServiceState();
	void notifyLogin(String userId) throws IOException;
	void notifyShutdown();
	void notifyLogout();
	void deleteUpload(BackgroundUpload audioRecording);
	void upload(BackgroundUpload upload);
	void restartUpload(BackgroundUpload object);
	List<BackgroundUpload> getQueueItems();
}
