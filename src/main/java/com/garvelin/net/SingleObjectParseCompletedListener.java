/*
 * Completion listener that extracts one named value from the parsed result map and hands it to
 * onReceived as type T.
 */
package com.garvelin.net;

import android.content.Context;

import com.garvelin.utils.Logger;

import java.util.Map;

public abstract class SingleObjectParseCompletedListener<T> extends GenericParseCompletedListener {

    private static final int TYPE_CONVERSION_ERROR = -20;

    private String parameterName;

    protected SingleObjectParseCompletedListener(String parameterName) {
        this.parameterName = parameterName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Context context, Map<String, Object> parameters) {
        Object value = parameters.get(parameterName);
        // A missing key and an explicit null value both reach onReceived as null.
        if (value == null) {
            Logger.d(this, "Return value was null");
            onReceived(context, null);
        } else {
            Logger.d(this, "Received: " + parameterName + "=" + value);
            // This cast is unchecked: because of erasure no type check happens here, so a wrong
            // type surfaces as a ClassCastException where the subclass uses the value.
            T cast = (T) value;
            onReceived(context, cast);
        }
    }

    public abstract void onReceived(Context context, T value);
}
