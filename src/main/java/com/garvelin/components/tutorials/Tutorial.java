package com.garvelin.components.tutorials;

import android.app.Activity;
import android.view.View;

import com.garvelin.utils.PreferencesHelper;

// A Tutorial will not show if it has already been shown before; the shown id is stored in SharedPreferences
abstract public class Tutorial {

    private TutorialScreen screen;

    private String sessionKey;

    private int id;

    /**
     * Uses the same preference store as TutorialGroup.
     */
    private PreferencesHelper helper = new PreferencesHelper("bubblyPreference");

    /**
     * Kept only in memory for this instance, so it also blocks tutorials that have no session key.
     */
    private boolean shown = false;

    /**
     * Creates a tutorial that is not shown again once the id stored under the session key is at least its id.
     *
     * @param screen
     * @param sessionKey The key of the session stored in SharedPreferences, NULL if the shown state is not to be stored
     * @param id
     */
    public Tutorial(TutorialScreen screen, String sessionKey, int id) {
        this.screen = screen;

        this.sessionKey = sessionKey;
        this.id = id;
    }

    /**
     * Creates a tutorial whose shown state is not stored in preferences.
     *
     * @param screen
     */
    public Tutorial(TutorialScreen screen) {
        this(screen, null, 0);
    }

    public TutorialScreen getScreen() {
        return screen;
    }

    /**
     * With a key, the tutorial is blocked once the stored id reaches its id. Example: stored 3
     * blocks ids 1 to 3 but lets id 4 show.
     */
    public boolean canShow() {
        // Has been shown this session
        if (shown) {
            return false;
        }

        if (sessionKey != null) {
            int storedId = helper.getInt(sessionKey);
            if (storedId >= id) {
                // There is a stored tutorial id, the tutorial cannot be shown
                return false;
            }
        }

        return true;
    }

    /**
     * Creates the actual view that will be laid on top of the UI View.
     *
     * @param activity
     * @param view    your requested view (null if the full screen is requested)
     * @return
     */
    abstract public View createView(Activity activity, View view);

    /**
     * After the view is created, but BEFORE the view is added to your current View.
     *
     * @param activity
     * @param view
     */
    public void beforeShowing(Activity activity, View view) {

    }

    /**
     * After the view is created, AND is added to your current View.
     *
     * @param activity
     * @param view
     */
    public void afterShowing(Activity activity, View view) {

    }

    /**
     * Overwrites the stored id with this one, so showing id 2 after id 5 lowers the stored value
     * to 2.
     */
    public void notifyShown() {
        shown = true;

        if (sessionKey != null) {
            helper.storeInt(sessionKey, id);
        }
    }

    @Override
    public String toString() {
        return "Tutorial [id=" + id + "]";
    }

}
