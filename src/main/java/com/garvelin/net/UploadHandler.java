/*
 * Runs one background upload synchronously on the calling thread. upload() marks the item
 * IN_PROGRESS, lets it prepare itself, builds a request through RequestBuilder, and then waits on
 * a private lock until the completion listener's onFinally signals. The response code then chooses
 * between success, a logged failure with no further action, and the item's failure callback. The
 * finally block returns any item that did not reach POSTED to IDLE. Progress is reported as 0–33
 * for preparation, 34–90 for the transfer, and 95 then 100 on success.
 */
package com.garvelin.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garvelin.R;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.interfaces.ProgressListener;
import com.garvelin.interfaces.Request;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

/**
 * Upload handler. Base job processor.
 * 
 */
public class UploadHandler {
	private BackgroundUpload uploadItem;
	
    private Request httpUploadHandler;
    /**
     * Set by deletePendingRequest; upload checks it once, after preparation and before the request
     * is built.
     */
    private boolean deleted = false;

	/**
	 * Sets the data
	 *
	 * @param uploadItem data delivered for further processing
	 */
	public UploadHandler(BackgroundUpload uploadItem) {
		this.uploadItem = uploadItem;
	}

	public BackgroundUpload getUploadItem() {
		return uploadItem;
	}
	
	public void deletePendingRequest() {
        this.deleted = true;
        // The state is reset only once upload has created the HTTP handler; before that, the flag
        // alone stops the upload.
        if (httpUploadHandler != null) {
            uploadItem.setState(BackgroundUpload.State.IDLE);
        }
    }

	/**
	 * Uploads the upload item and blocks until the request has finished
	 * @param context : passed to the upload item's callbacks
	 */
	public void upload(final QueueService queueService, final Context context) {
		try {
		    
		    uploadItem.setState(BackgroundUpload.State.IN_PROGRESS);
		    httpUploadHandler = uploadItem.createHTTPUploadHandler();
	        uploadItem.updateProgress(0);

		    Logger.i(this, "About to prepare async task " + uploadItem);
			    uploadItem.prepareForUpload(context, new UploadProgressListener(uploadItem, 0, 33));
	
			    // Returning here still runs the finally block, which sets the item back to IDLE.
			    if (deleted) {
			        return;
			    }

			    Object lock = new Object();
			    BackgroundUploadParseCompletedListener listener = new BackgroundUploadParseCompletedListener(lock);
			    RequestBuilder builder =
			            RequestBuilder.request(httpUploadHandler)
			            .parsedBy(uploadItem.createResponseHandler())
			            .notifying(listener)
			            .progress(new UploadProgressListener(uploadItem, 34, 90));
			    
			    Logger.i(this, "About to upload " + uploadItem);
			    // The lock is held across go() so that onFinally, which takes the same lock, can't
			    // signal before this thread is waiting; wait releases the lock. The loop re-checks
			    // finished so that wakeups and interrupts before completion keep it waiting.
			    synchronized (lock) {
			        builder.go();
			        while (!listener.finished) {
			            try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // Ignored
                        }
			        }
                }

			    int responseCode = listener.getResponseCode();
	
			    // 200 means success, -1 only logs, and any other code goes to the item's
			    // onFailure.
			    switch (responseCode) {
                    case 200:
                        Logger.i(this, "Uploaded successfully.");
                        uploadItem.setState(BackgroundUpload.State.POSTED);
                        uploadItem.updateProgress(95);
                        uploadItem.onSuccess(context);
                        uploadItem.cleanup(context);
                        uploadItem.updateProgress(100);
                        break;
                    case -1:
                        Logger.i(this, "Upload failed");
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {

                            @Override
                            public void run() {
                                
                            }
                        });
                        break;
                    default:
                        Logger.i(this, "Upload failed. Code:" + responseCode);
                        uploadItem.onFailure(context, responseCode);
                        break;
                }
	
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
		    // Runs on every exit, including exceptions and the early return for a deleted upload,
		    // so only a POSTED item keeps its state.
		    if (uploadItem.getCurrentState() != BackgroundUpload.State.POSTED) {
		        uploadItem.setState(BackgroundUpload.State.IDLE);
		    }
		}
	}
	
	/**
	 * Class that maps the percentage given by HTTP request onto a part of the overall upload progress
	 *
	 */
	private class UploadProgressListener implements ProgressListener {
		private long start;
		private double extent;
		private BackgroundUpload upload;
		
		public UploadProgressListener(BackgroundUpload upload, int start, int end) {
			this.upload = upload;
			this.start = start;
			this.extent = end - start;
		}
	
		@Override
		public void reportProgress(float percentage) {
			// Maps a fraction of the sub-task onto the overall bar: for the 34–90 listener and a
			// fraction of 0.5, the value is 34 + round(0.5 * 56) = 62.
			long progressValue = start + Math.round(percentage * extent);
			upload.updateProgress((int)progressValue);
		}
	}
	
	private class BackgroundUploadParseCompletedListener extends SimpleParseCompletedListener {
	    
	    private Object lock;
	    /**
	     * Written under the lock in onFinally and read under the same lock in upload's wait loop.
	     */
	    private boolean finished;

        BackgroundUploadParseCompletedListener(Object lock) {
            this.lock = lock;
        }
	    
        @Override
        public void onError(Context context, int errorCode) {
            // A blocked-by-user error shows a toast instead of the default error handling.
            if (errorCode == ErrorCodes.SERVER_577_BLOCKED_BY_USER) {
                Toaster.toast(R.string.upload_error_toast);
            } else {
                super.onError(context, errorCode);
            }
        }
	    
	    @Override
        public void onFinally(Context context) {
            synchronized (lock) {
                finished = true;
                lock.notifyAll();
            }
        }
	}
}
