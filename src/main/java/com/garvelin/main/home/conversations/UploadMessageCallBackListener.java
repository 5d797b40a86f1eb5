/*
 * Declares two no-argument callbacks, onError and onFinally, for implementers.
 */
package com.garvelin.main.home.conversations;

public interface UploadMessageCallBackListener {

    void onError();

    void onFinally();

}
