/*
 * Runs a per-user background upload queue. notifyLogin opens a directory cache of BackgroundUpload
 * items for that user and queues every stored item, addUpload persists new ones, and
 * testStartQueue starts a single AsyncTask that drains processingQueue one upload at a time. The
 * lock object guards state, task, cache, processingQueue and currentUser, while the upload handler
 * is guarded by the instance monitor instead. State moves from INACTIVE to WAITING_FOR_UPLOADS on
 * login, to PROCESSING_UPLOADS while a task runs, and back when the queue drains; logout returns
 * it to INACTIVE and shutdown sets SHUTDOWN, and in both addUpload throws.
 */
package com.garvelin.net;

import android.content.Context;
import android.os.AsyncTask;

import com.garvelin.interfaces.AsyncUploadService;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.utils.Logger;
import com.garvelin.utils.directorycache.DirectoryCacheFactory;
import com.garvelin.utils.directorycache.DirectoryCacheSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * This class implements the queued background upload service. Access to the queue state is
 * synchronized on the lock object.
 */

class QueueService
{
    private static final String UPLOAD_QUEUE_NAME = "UploadQueue";
    private QueueServiceTask task;
    private UploadHandler uploadHandler;
    /**
     * Monitor for all queue state except uploadHandler; the worker task also takes it around each
     * poll.
     */
    private Object lock = new Object();
    private String currentUser = null;
    private Context applicationContext;
    /**
     * Persistent set of pending uploads for the logged-in user, null while no user is logged in.
     * Items leave it only when deleted or when successfully posted.
     */
    private DirectoryCacheSet<BackgroundUpload> cache;
    /**
     * In-memory order of items to attempt; it can still hold items already removed from cache,
     * which the worker skips.
     */
    private Queue<BackgroundUpload> processingQueue = new LinkedList<BackgroundUpload>();
    private AsyncUploadService.State state = AsyncUploadService.State.INACTIVE;

    public QueueService(Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public List<BackgroundUpload> getQueueItems()
    {
        synchronized (lock)
        {
            // Returns a copy, so callers can iterate without holding the lock; before login or
            // after logout this is an empty list.
            return (cache == null) ? Collections.<BackgroundUpload>emptyList() : new ArrayList<BackgroundUpload>(cache);
        }
    }

    public void addUpload(BackgroundUpload update)
    {
        Logger.i(this, "Adding item to async queue: " + update);
        // The null check comes before locking, so a null item is rejected whatever the queue
        // state.
        if (update == null)
        {
            throw new NullPointerException("Received a null BackgroundUpload object in BubblyService.addUpload");
        }

        synchronized (lock)
        {
            if (state == AsyncUploadService.State.SHUTDOWN)
            {
                throw new IllegalStateException("The queue has been shut down");
            }
            // Items can only be added after notifyLogin has created the cache and moved the state
            // out of INACTIVE.
            if (state == AsyncUploadService.State.INACTIVE)
            {
                throw new IllegalStateException("Bubbly hasn't started or the user has not "
                    + "logged in, so the upload queue cannot accept any items");
            }
            cache.add(update);
            // restartUpload finds the item in the cache it was just added to, queues it as QUEUED,
            // and starts a worker if none is running.
            restartUpload(update);
        }
    }

    /**
     * Delete an item from the upload queue.
     *
     * @param upload the item to delete
     */
    public void deleteUpload(BackgroundUpload upload)
    {
        synchronized (lock)
        {
            Logger.i(this, "Deleting item from async queue: " + upload);
            cache.remove(upload);
            // Even if it's currently in the process of being uploaded, we mark it as deleted so
            // that we don't reattempt the upload
            upload.setState(BackgroundUpload.State.DELETED);
        }
        // The item's own delete and cleanup callbacks run outside the lock, so they do not hold up
        // the worker or other callers while they run.
        upload.onDelete(applicationContext, upload);
        upload.cleanup(applicationContext);
    }

    /**
     * Attempt to restart an upload, e.g., if it was previously rejected. However, note that if the
     * item has been deleted it will still be deleted after a restart.
     * @param upload the item to add to the queue
     */
    public void restartUpload(BackgroundUpload upload)
    {
        synchronized (lock)
        {
            // Items not in the cache, such as deleted ones, are not queued, but a worker may still
            // be started for other waiting items.
            if (cache.contains(upload))
            {
                processingQueue.offer(upload);
                upload.setState(BackgroundUpload.State.QUEUED);
            }
            testStartQueue();
        }
    }

    /**
     * Starts a new queue thread if uploads are waiting and no thread is processing them
     */
    private void testStartQueue()
    {
        synchronized (lock)
        {
            // Only one worker runs at a time: setting PROCESSING_UPLOADS here makes further calls
            // do nothing until the worker sets WAITING_FOR_UPLOADS again.
            if (state == AsyncUploadService.State.WAITING_FOR_UPLOADS && processingQueue.size() > 0)
            {
                if (Logger.DETAILED_FRAMEWORK)
                {
                    Logger.d(this, "Spawning new thread for async queue");
                }
                task = new QueueServiceTask(cache);
                task.execute();
                state = AsyncUploadService.State.PROCESSING_UPLOADS;
            }
        }
    }

    public AsyncUploadService.State getState()
    {
        synchronized (lock)
        {
            return state;
        }
    }

    /**
     * uploadHandler is guarded by this object's monitor rather than lock, so getCurrentUpload and
     * deletePendingRequest see the handler the worker last set.
     */
    private synchronized void setUploadHandler(UploadHandler handler)
    {
        uploadHandler = handler;
    }

    public synchronized BackgroundUpload getCurrentUpload()
    {
        return (uploadHandler == null) ? null : uploadHandler.getUploadItem();
    }

    public synchronized void deletePendingRequest()
    {
        if (uploadHandler != null)
        {
            Logger.i(this, "Pending HTTP request is to be cancelled");
            // Cancels only the request of the upload currently in progress; queued items are
            // unaffected.
            uploadHandler.deletePendingRequest();
        }
    }

    public void notifyShutdown()
    {
        synchronized (lock)
        {
            // Invalidate any in progress upload tasks
            state = AsyncUploadService.State.SHUTDOWN;
            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.i(this, "Shutting down async queue");
            }
            currentUser = null;
            if (task != null)
            {
                // Clearing running makes the worker exit at its next loop check; an upload already
                // in progress is not interrupted.
                task.running = false;
                task = null;
            }
            cache = null;
        }
    }

    /**
     * Logout of the queue. The currently being-uploaded item, if any, is allowed to complete.
     */
    public void notifyLogout()
    {
        synchronized (lock)
        {
            // Invalidate any in progress upload tasks
            state = AsyncUploadService.State.INACTIVE;
            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.i(this, "Pausing async queue");
            }
            currentUser = null;
            // We don't kill the current task - we just let it finish.
            if (task != null)
            {
                // As in notifyShutdown, the worker finishes the upload it is on and then stops at
                // its next check of running.
                task.running = false;
                task = null;
            }
            cache = null;
        }
    }

    public void notifyLogin(String newUser) throws IOException
    {
        if (newUser == null)
        {
            throw new IllegalArgumentException("notifyLogin requires a valid user id");
        }
        if (newUser.equals(currentUser))
        {
            Logger.d(this, "notifyLogin of user '" + newUser + "' when the user is already logged in");
        }
        else
        {
            Logger.d(this, "Queue service switching to user " + newUser);
            synchronized (lock)
            {
                // Create the new directory cache
                if (cache == null)
                {
                    String cacheDir = UPLOAD_QUEUE_NAME + File.separator + newUser;
                    if (Logger.DETAILED_FRAMEWORK)
                    {
                        Logger.d(this, "Queue cache is at " + cacheDir);
                    }
                    cache = DirectoryCacheFactory.getOrCreateCache(applicationContext, cacheDir, new ItemSerializer());
                    cache.setSortOrder(new Comparator<BackgroundUpload>()
                    {
                        @Override
                        public int compare(BackgroundUpload lhs, BackgroundUpload rhs)
                        {
                            // Comparing rhs to lhs sorts newest first: with timestamps 10 and 20,
                            // the item stamped 20 comes before the one stamped 10.
                            return rhs.getCreateTimeStamp().compareTo(lhs.getCreateTimeStamp());
                        }
                    });
                }

                state = AsyncUploadService.State.WAITING_FOR_UPLOADS;

                currentUser = newUser;

                // Run the onRestore() handler of every cached item and queue it, once, for upload
                for (BackgroundUpload upload : cache)
                {
                    upload.onRestore();
                    // The contains check avoids queuing an item twice when it is still waiting
                    // from before a logout, since logout clears cache but not processingQueue.
                    if (!processingQueue.contains(upload))
                    {
                        processingQueue.offer(upload);
                    }
                }
                Logger.i(this, "Restarting async queue: user " +newUser+" logged in with "+cache.size()+" cached items");
                // Starts a worker only if the loop above left at least one item queued.
                testStartQueue();
            }
        }
    }

    /**
     * @return true if the queue is in PROCESSING_UPLOADS or WAITING_FOR_UPLOADS state
     */
    public boolean isRunning()
    {
        synchronized (lock)
        {
            return state == AsyncUploadService.State.PROCESSING_UPLOADS
                || state == AsyncUploadService.State.WAITING_FOR_UPLOADS;
        }
    }

    class QueueServiceTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The task keeps the cache it was created with, so after logout clears the outer cache,
         * the running upload still checks and updates the old user's set.
         */
        private DirectoryCacheSet<BackgroundUpload> cache;
        /**
         * Written under lock by notifyShutdown and notifyLogout, and read under lock on each loop
         * iteration.
         */
        boolean running;

        QueueServiceTask(DirectoryCacheSet<BackgroundUpload> cache)
        {
            this.cache = cache;
            running = true;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.i(this, Thread.currentThread() + " is starting");
            }
            try
            {
                for (;;)
                {
                    BackgroundUpload currentUpload;
                    synchronized (lock)
                    {
                        if (!running)
                        {
                            if (Logger.DETAILED_FRAMEWORK)
                            {
                                Logger.d(this, "Received request to shut down async queue thread");
                            }
                            break;
                        }
                        // Polling under lock keeps the queue consistent with restartUpload and
                        // notifyLogin, which offer items from other threads.
                        currentUpload = processingQueue.poll();
                        if (currentUpload == null)
                        {
                            if (Logger.DETAILED_FRAMEWORK)
                            {
                                Logger.d(this, "No more messages on queue");
                            }
                            // When the queue empties, the task resets state itself so that the
                            // next restartUpload can start a new worker.
                            state = AsyncUploadService.State.WAITING_FOR_UPLOADS;
                            task = null;
                            break;
                        }
                    }
                    // Items deleted after being queued are dropped here without an upload attempt.
                    if (!cache.contains(currentUpload))
                    {
                        if (Logger.DETAILED_FRAMEWORK)
                        {
                            Logger.d(this, "Queue item at head has already been deleted: " + currentUpload);
                        }
                        continue;
                    }

                    Logger.d(this, "About to start Async upload of "+currentUpload);
                    UploadHandler handler = new UploadHandler(currentUpload);
                    // Publishing the handler lets deletePendingRequest cancel this upload's HTTP
                    // request while it runs.
                    setUploadHandler(handler);
                    currentUpload.setState(BackgroundUpload.State.IN_PROGRESS);
                    try
                    {
                        handler.upload(QueueService.this, applicationContext);
                        // Note the item is only removed from the cache if it successfully posted
                        if (currentUpload.getCurrentState() == BackgroundUpload.State.POSTED)
                        {
                            Logger.d(this, "    ... async upload was successful");
                            // Failed items stay in the cache but are not requeued; they are tried
                            // again after restartUpload, or when notifyLogin queues the cache
                            // again.
                            cache.remove(currentUpload);
                        }
                        else
                        {
                            Logger.e(this, "ERROR in async upload of:" + currentUpload);
                        }
                    }
                    catch (RuntimeException e)
                    {
                        // Runtime exceptions and errors are logged and the loop moves on, so one
                        // bad item does not stop the rest of the queue.
                        Logger.e(this, "RuntimeException in async upload: " + e);
                        Logger.logException(e);
                    }
                    catch (Error e)
                    {
                        Logger.e(this, "Error thrown in async upload: " + e);
                        Logger.logException(e);  
                    }
                    // Cleared after each item so getCurrentUpload reports nothing between uploads.
                    setUploadHandler(null);
                }
            }
            finally
            {
                synchronized (lock)
                {
                    // Only the current task resets state; after logout or shutdown, task is
                    // already null or a newer one, so INACTIVE or SHUTDOWN is kept.
                    if (task == this)
                    {
                        state = AsyncUploadService.State.WAITING_FOR_UPLOADS;
                        task = null;
                    }
                }
                if (Logger.DETAILED_FRAMEWORK)
                {
                    Logger.i(this, Thread.currentThread() + " is shutting down");
                }
            }
            return null;
        }
    }
}
