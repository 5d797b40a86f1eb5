/*
 * An abstract response handler that sends every HTTP response through the client's
 * CommunicationManager before the normal AsyncHttpResponseHandler dispatch. If the manager throws
 * RenegotiatingCommunicationChannelException, the handler marks its session as invalidated and
 * skips dispatch. A RuntimeException is instead turned into a failure message. go() runs the
 * subclass's fire() and calls the notFired() hook when that returns false. Upload progress goes to
 * an optional listener as a fraction.
 */
package com.garvelin.net;

import com.garvelin.interfaces.Client;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.ProgressListener;
import com.garvelin.interfaces.RenegotiatingCommunicationChannelException;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.HttpResponse;

/**
 * A basic ResponseHandler that can be used instead of AsyncHttpResponseHandler.
 *
 */
public abstract class BasicResponseHandler extends AsyncHttpResponseHandler {
    private Client client;
    private CommunicationManager communicationManager;
    private boolean encrypted;
    /**
     * Set when a response was deferred for session renegotiation; revalidateSession clears it
     * again.
     */
    private boolean sessionInvalidated = false;
    private ProgressListener progressListener;

    private String id;
    protected String prefix;

    public BasicResponseHandler(Client client) {
        this.client = client;
        this.communicationManager = client.getCommunicationManager();
        // The absolute hash code in hex, so a hash code of 255 gives the id "ff".
        this.id = Long.toHexString(Math.abs(hashCode()));
    }

    public Client getClient() {
        return client;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getId() {
        return id;
    }


    /**
     * add an optional progress listener to this request
     * @param pListener
     */
    public void setUploadProgressListener(ProgressListener pListener){
        this.progressListener = pListener;
    }

    /**
     * report progress information, if progressListener is defined
     *
     * @param position
     * @param length
     */
    @Override
    public void onProgress(int position, int length){
        if(progressListener != null) {
            // Float division: position 50 of 200 reports 0.25, and a length of 0 yields NaN or
            // Infinity rather than an exception.
            progressListener.reportProgress((float) position / (float) length);
        }
    }

    public boolean go() {
        boolean result = fire();
        if(!result) {
            notFired();
        }
        return result;
    }

    public abstract boolean fire();
    
    public void notFired() {
    }


    public boolean isSessionInvalidated() {
        return sessionInvalidated;
    }
    
    void revalidateSession() {
        sessionInvalidated = false;
    }
    

    @Override 
    protected void sendResponseMessage(HttpResponse response) {
        try {
            // Session managers see the response before super dispatches it. If they throw, super
            // is never called.
            communicationManager.processResponse(this, response);
            super.sendResponseMessage(response);
            
        } catch(RenegotiatingCommunicationChannelException e) {
            // event has been deferred, must exit 
            sessionInvalidated = true;
        } catch (RuntimeException re) {
            // Runtime errors from response processing reach the subclass's failure callback
            // instead of escaping the worker.
            sendFailureMessage(re, re.toString());
        } 
    }

    public String getPrefix() {
        // Built lazily, so with id "ff" this gives "Req#ff: ". A prefix set earlier by a subclass
        // is kept.
        if(prefix == null) {
            prefix = "Req#" + getId() + ": ";
        }
        return prefix;
    }

}
