/*
 * A tutorial that carries a view id; createView resolves only the title and detail strings, not
 * the main title, and returns null.
 */
package com.garvelin.components.tutorials;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

public class TutorialByViewId extends Tutorial {

    private int viewId;

    /**
     * With no session key, whether the tutorial has been shown is tracked only in memory.
     */
    public TutorialByViewId(TutorialScreen screen, int viewId) {
        this(screen, viewId, null, 0);
    }

    public TutorialByViewId(TutorialScreen screen, int viewId, String sessionKey, int id) {
        super(screen, sessionKey, id);
        this.viewId = viewId;
    }

    @Override
    public View createView(Activity activity, View view) {
        Resources res = activity.getResources();
        getScreen().getTitle(res);
        getScreen().getDetail(res);
        return null;
    }

}
