// Replaces com.loopj.android.http.AsyncHttpResponseHandler of the loopj android-async-http fork (not served): only the members the app calls or overrides.
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Receives the outcome of one request. The callbacks run on the Looper of the thread that created
 * the handler, or on the main thread when that thread has none: onSuccess or onFailure, then
 * onFinish. onProgress reports the bytes of a multipart body sent so far.
 */
public class AsyncHttpResponseHandler {

    private final Handler handler;

    public AsyncHttpResponseHandler() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * @param content the response body
     */
    public void onSuccess(String content) {
    }

    /**
     * @param error   the exception, or an HttpResponseException for an HTTP status of 300 or more
     * @param content the response body, if one was read
     */
    public void onFailure(Throwable error, String content) {
    }

    /**
     * The last callback of a request, also of a cancelled one.
     */
    public void onFinish() {
    }

    public void onProgress(int position, int length) {
    }

    /**
     * Runs on the request's thread: reads the body and reports success, or failure for a status of
     * 300 or more.
     */
    protected void sendResponseMessage(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        String body = null;
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                body = EntityUtils.toString(entity, "UTF-8");
            }
        } catch (IOException e) {
            sendFailureMessage(e, null);
            return;
        }
        if (status.getStatusCode() >= 300) {
            sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), body);
        } else {
            sendSuccessMessage(body);
        }
    }

    protected void sendFailureMessage(final Throwable error, final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(error, content);
            }
        });
    }

    void sendSuccessMessage(final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(content);
            }
        });
    }

    void sendFinishMessage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFinish();
            }
        });
    }

    void sendProgressMessage(final int position, final int length) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProgress(position, length);
            }
        });
    }
}
