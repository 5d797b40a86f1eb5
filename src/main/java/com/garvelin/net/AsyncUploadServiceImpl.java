/*
 * Keeps a QueueService created from the application context and passes each upload-queue operation
 * on to it. notifyShutdown stops the queue and drops the reference, and nothing in this class
 * creates it again. After that, getServiceState reports SHUTDOWN, and getQueueItems, upload,
 * deleteUpload, restartUpload and notifyLogin throw IllegalStateException. notifyLogout and
 * further notifyShutdown calls do nothing.
 */
package com.garvelin.net;

import android.content.Context;

import com.garvelin.interfaces.AsyncUploadService;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.utils.Logger;

import java.io.IOException;
import java.util.List;

/**
 * This store&forward service is responsible for processing upload requests.
 */
public class AsyncUploadServiceImpl implements AsyncUploadService {
    
    /**
     * Null only after notifyShutdown; every method checks it to tell whether the service is shut
     * down.
     */
    private QueueService queueService;

    public AsyncUploadServiceImpl(Context applicationContext) {
        Logger.d(this, "Starting Background Queue");
        this.queueService = new QueueService(applicationContext);
    }

    @Override
    public AsyncUploadService.State getServiceState() {
        // A dropped queue is reported as SHUTDOWN instead of being asked for its state.
        return this.queueService == null ? AsyncUploadService.State.SHUTDOWN : this.queueService.getState();
    }

    @Override
    public List<BackgroundUpload> getQueueItems() {
        if(this.queueService == null) {
            throw new IllegalStateException("BubblyService has been shut down");
        }
        return this.queueService.getQueueItems();
    }
    
    @Override
    public void upload(BackgroundUpload uploadPost) {
        // The null check comes before the shutdown check, so a null upload throws
        // NullPointerException even after shutdown.
        if(uploadPost == null) {
            throw new NullPointerException("Null BackgroundUpload passed to BubblyService.uploadPost()");
        }
        if(this.queueService == null) {
            throw new IllegalStateException("BubblyService has been shut down");
        }
        queueService.addUpload(uploadPost);
    }

    @Override
    public void deleteUpload(BackgroundUpload uploadPost) {
        if(this.queueService == null) {
            throw new IllegalStateException("BubblyService has been shut down");
        }
        queueService.deleteUpload(uploadPost);
    }

    @Override
    public void restartUpload(BackgroundUpload uploadPost) {
        if(this.queueService == null) {
            throw new IllegalStateException("BubblyService has been shut down");
        }
        queueService.restartUpload(uploadPost);
    }
    
    @Override
    public void notifyLogout() {
        // Logout after shutdown is silently ignored, while login after shutdown throws.
        if(this.queueService != null) {
            this.queueService.notifyLogout();
        }
    }
    
    @Override
    public void notifyLogin(String userId) throws IOException {
        if(this.queueService == null) {
            throw new IllegalStateException("Background Queue has been shut down");
        }
        this.queueService.notifyLogin(userId);
    }
    
    @Override
    public void notifyShutdown() {
        if(this.queueService != null) {
            this.queueService.notifyShutdown();
            // Clearing the reference makes every later call take the shut-down path, so a second
            // shutdown is a no-op.
            this.queueService = null;
        }
    }

}
