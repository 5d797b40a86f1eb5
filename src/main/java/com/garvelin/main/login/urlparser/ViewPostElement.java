/*
 * Handles a post id segment, captured as pathpostid. For a logged-in user it opens the post, or a
 * private message view if the path passed conversations or pm. A tab parameter first routes
 * through the activity screen, as in ConstantLinkHandler.
 */
package com.garvelin.main.login.urlparser;

import android.support.v4.app.Fragment;

import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.activity.ActivityFragment;
import com.garvelin.main.home.conversations.MessageFragment;
import com.garvelin.main.home.posts.PostFragment;

public class ViewPostElement extends REElementParser {

    public static final String PATHPOSTID = "pathpostid";

    public ViewPostElement() {
        // This pattern also matches literals such as new, so parents must add their new handlers
        // before this node.
        super(PATHPOSTID, "[\\w-]+");
    }

    @Override
    public boolean handle(ParseState state) {
        boolean loggedIn = (state.activity instanceof HomeActivity);
        // Checks every segment visited so far: conversations/abc or pm/abc give a message view,
        // and posts/abc gives a post view.
        boolean privateMsg = state.elements.contains(DeepLinks.CONVERSATIONS) || state.elements.contains(DeepLinks.PM);
        String pathPostId = state.parameters.get(PATHPOSTID);
        String tab = state.parameters.get("tab");
        String deeper = state.parameters.get("deeper");
        // Outside the home activity nothing is opened, and false keeps the link stored for a later
        // moveDeeper call.
        if (pathPostId != null && loggedIn) {
            if (tab == null) {
                if (privateMsg)
                    MessageFragment.start(state.activity, pathPostId);
                else
                    PostFragment.start(state.activity, pathPostId, true);
                return true;
            } else {
                Fragment fragment = state.activity.getSupportFragmentManager().findFragmentById(
                        BubblyFragment.PHONE_FRAGMENT_ID);
                // From the home screen only the activity screen opens. Unless deeper is set, false
                // keeps the link, so the next call, made from the activity screen, opens the post.
                if (fragment instanceof HomeFragment) {
                    ActivityFragment.start(state.activity);
                    if (deeper != null)
                        return true;
                } else if (fragment instanceof ActivityFragment) {
                    if (privateMsg)
                        MessageFragment.start(state.activity, pathPostId);
                    else
                        PostFragment.start(state.activity, pathPostId, true);
                    return true;
                }
            }
        }
        return false;
    }
}
