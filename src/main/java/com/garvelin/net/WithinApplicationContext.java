/*
 * Default container used when no within() call was made: the application singleton, which is
 * always reported valid.
 */
package com.garvelin.net;

import android.content.Context;

import com.garvelin.interfaces.BubblyApplication;

class WithinApplicationContext extends WithinContext {

    @Override
    public Context getContext() {
        return BubblyApplication.getInstance();
    }

    @Override
    public Object getWithin() {
        return BubblyApplication.getInstance();
    }

    @Override
    public boolean isContextValid() {
        return true;
    }

}
