/*
 * Binds a request to a BubblyPreferenceActivity, which acts as both container and Context. As with
 * the plain activity binding, validity comes from the activity's isValid.
 */
package com.garvelin.net;

import android.content.Context;

import com.garvelin.framework.BubblyPreferenceActivity;

public class WithinPreferenceActivityContext extends WithinContext {

    private BubblyPreferenceActivity activity;

    public WithinPreferenceActivityContext(BubblyPreferenceActivity activity) {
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
