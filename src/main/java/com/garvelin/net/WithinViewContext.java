/*
 * Binds a request to a View, taking the view's Context and using the base non-null Context check
 * for validity.
 */
package com.garvelin.net;

import android.content.Context;
import android.view.View;

class WithinViewContext extends WithinContext {

    private View view;

    public WithinViewContext(View view) {
        this.view = view;
    }

    @Override
    public Object getWithin() {
        return view;
    }

    @Override
    public Context getContext() {
        return view.getContext();
    }

}
