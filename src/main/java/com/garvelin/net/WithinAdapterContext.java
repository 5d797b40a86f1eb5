/*
 * Binds a request to an ArrayAdapter, taking the Context from the adapter. Validity uses the base
 * rule that the Context is non-null.
 */
package com.garvelin.net;

import android.content.Context;
import android.widget.ArrayAdapter;

class WithinAdapterContext extends WithinContext {

    private ArrayAdapter adapter;

    public WithinAdapterContext(ArrayAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Object getWithin() {
        return adapter;
    }

    @Override
    public Context getContext() {
        return adapter.getContext();
    }

}
