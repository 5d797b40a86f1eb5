/*
 * Binds a request to a BubblyActivity, which serves as both container and Context. Validity comes
 * from the activity's own isValid rather than from the base null-Context check.
 */
package com.garvelin.net;

import android.content.Context;

import com.garvelin.framework.BubblyActivity;

class WithinActivityContext extends WithinContext {

    private BubblyActivity activity;

    public WithinActivityContext(BubblyActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object getWithin() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public boolean isContextValid() {
        return activity.isValid();
    }


}
