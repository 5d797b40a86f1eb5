/*
 * A tutorial that carries screen coordinates x and y. createView resolves the screen's three
 * strings from the activity's resources and returns null.
 */
package com.garvelin.components.tutorials;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

public class TutorialByLocation extends Tutorial {

    private float x;

    private float y;

    /**
     * Passes a null session key and id 0, so the shown state is never written to preferences.
     */
    public TutorialByLocation(TutorialScreen screen, float x, float y) {
        this(screen, x, y, null, 0);
    }

    public TutorialByLocation(TutorialScreen screen, float x, float y, String sessionKey, int id) {
        super(screen, sessionKey, id);
        this.x = x;
        this.y = y;
    }

    @Override
    public View createView(Activity activity, View view) {
        Resources res = activity.getResources();
        getScreen().getMainTitle(res);
        getScreen().getTitle(res);
        getScreen().getDetail(res);
        return null;
    }

}
