/*
 * Completion listener that drops the result map and calls a simpler onSuccess(Context), which by
 * default only logs. Subclasses override that overload, since the map variant is final.
 */
package com.garvelin.net;

import android.content.Context;

import com.garvelin.utils.Logger;

import java.util.Map;

public class SimpleParseCompletedListener extends GenericParseCompletedListener {

    @Override
    final public void onSuccess(Context context, Map<String, Object> parameters) {
        onSuccess(context);
    }

    public void onSuccess(Context context) {
        if (Logger.NETWORK_DATA) {
            Logger.i(this, "Processed successfully");
        }
    }

}
