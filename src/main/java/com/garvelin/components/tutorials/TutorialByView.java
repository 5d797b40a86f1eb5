package com.garvelin.components.tutorials;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

/**
 * A tutorial that addresses a view located by {@link #find(Activity, View)}.
 */
abstract public class TutorialByView extends Tutorial {

    /**
     * Without a session key, only this instance remembers that it was shown.
     */
    public TutorialByView(TutorialScreen screen) {
        super(screen);
    }

    public TutorialByView(TutorialScreen screen, String sessionKey, int id) {
        super(screen, sessionKey, id);
    }

    /**
     * Resolves the screen strings before locating the view; any id above 0 must be a valid string
     * resource.
     */
    @Override
    public View createView(Activity activity, View view) {
        Resources res = activity.getResources();
        getScreen().getMainTitle(res);
        getScreen().getTitle(res);
        getScreen().getDetail(res);

        find(activity, view);

        return null;
    }

    /**
     * Locates the view the tutorial addresses. It may be found by a TAG, ContentDescription etc.
     * Or really, anything.
     *
     * @param activity
     * @param view
     * @return
     */
    public abstract View find(Activity activity, View view);

}
