/*
 * Binds a request to a BubblyFragment, taking the Context from its BubblyActivity. The fragment
 * counts as valid only while that activity is non-null.
 */
package com.garvelin.net;

import android.content.Context;

import com.garvelin.framework.BubblyFragment;

class WithinFragmentContext extends WithinContext {

    private BubblyFragment fragment;

    public WithinFragmentContext(BubblyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object getWithin() {
        return fragment;
    }

    @Override
    public Context getContext() {
        return fragment.getBubblyActivity();
    }

}
