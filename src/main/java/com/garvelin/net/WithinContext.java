/*
 * Base for the containers a request can be bound to; subclasses provide the owning object and its
 * Context.
 */
package com.garvelin.net;

import android.content.Context;

import com.garvelin.utils.Logger;

abstract class WithinContext {

    /**
     * Last Context seen by isContextValid, kept only so the detailed framework log can show
     * whether it changed between checks.
     */
    Context contextCache;

    public abstract Context getContext();

    public abstract Object getWithin();

    public boolean isContextValid() {
        Context now = getContext();
        if (Logger.DETAILED_FRAMEWORK) {
            if (contextCache != null) {
                Logger.i(this, "Req Context has changed? " + (now != contextCache) + " [Prev=" + contextCache + ", Now=" + now + "]");
            }
        }
        contextCache = now;
        // By default, a container is valid exactly when its Context is non-null.
        return (now == null) ? false : true;
    }

    @Override
    public String toString() {
        Object object = getWithin();
        // Calls isContextValid, so formatting also refreshes contextCache; getWithin must return
        // non-null here.
        return "Within " + object.getClass().getSimpleName() + " [Valid?=" + isContextValid() + ", Object=" + object + "]";
    }
}
