package com.garvelin.main.login.urlparser;

import android.support.v4.app.Fragment;

import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.activity.ActivityFragment;

/**
 * A root element for which separate actions are taken depending on whether the
 * user is logged in.
 * 
 */
public abstract class ConstantLinkHandler extends ConstantElementParser {

    /**
     * element is the single path segment this handler answers to.
     */
    public ConstantLinkHandler(String element) {
        super(element);
    }

    @Override
    public boolean handle(ParseState state) {
        // Only a HomeActivity counts as logged in. Any other activity makes this return false, so
        // the URI stays pending.
        boolean loggedIn = (state.activity instanceof HomeActivity);
        String tab = state.parameters.get("tab");
        String deeper = state.parameters.get("deeper");
        if (loggedIn) {
            // Without a tab parameter, the target opens immediately.
            if (tab == null) {
                return show(state);
            }
            Fragment fragment = state.activity.getSupportFragmentManager().findFragmentById(
                    BubblyFragment.PHONE_FRAGMENT_ID);
            // With a tab parameter, the activity tab has to be on screen first. From the home
            // screen this opens it and returns false, unless "deeper" is set. A false result keeps
            // the URI, so the next moveDeeper call, with ActivityFragment on top, reaches show.
            if (fragment instanceof HomeFragment) {
                ActivityFragment.start(state.activity);
                if (deeper != null)
                    return true;
            } else if (fragment instanceof ActivityFragment) {
                return show(state);
            }
        }
        return false;
    }

    /**
     * Operation to be performed when the user is logged in.
     */
    protected abstract boolean show(ParseState state);

}
