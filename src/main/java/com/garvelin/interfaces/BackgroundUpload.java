/*
 * Contract for one queued background upload: it builds its own HTTP request and response parser,
 * tracks state and progress, and gets callbacks to prepare, clean up, and handle success, failure
 * or deletion.
 */
package com.garvelin.interfaces;

import android.content.Context;

public interface BackgroundUpload {
	enum State
	{
		/**
		 * Runs from idle through queued and in progress to posted, or ends deleted.
		 */
		IDLE, QUEUED, IN_PROGRESS, POSTED, DELETED
	}
	
	String getCreateTimeStamp();
	
	State getCurrentState();
	void setState(State state);
		
	Request createHTTPUploadHandler();
	JSONParser createResponseHandler();
	
	void setBackgroundUploadListener(BackgroundUploadListener l);
	
	int getUploadProgress();
	void updateProgress(int progress);
	
	void prepareForUpload(Context ctx, ProgressListener progressListener);
	void cleanup(Context ctx);
	
	void onFailure(Context context, int errorCode);
	void onSuccess(Context ctx);	
	void onDelete(Context context, BackgroundUpload post);
	
	void onRestore();
}
