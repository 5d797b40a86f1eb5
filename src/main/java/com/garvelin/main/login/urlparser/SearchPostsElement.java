/*
 * Link handler for search/posts: it opens the search screen on tab 2 with the q parameter.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.main.home.search.SearchFragment;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

public class SearchPostsElement extends ConstantLinkHandler {
    public SearchPostsElement() {
        super(DeepLinks.POSTS);
    }

    @Override
    protected boolean show(ParseState state) {
        boolean processed;
        String query = state.parameters.get("q");
        // A missing or empty q returns false, so the link counts as REQUIRES_SESSION and stays
        // stored.
        if (Utils.isNullOrEmpty(query)) {
            Logger.w(this, "Missing query criteria");
            processed = false;
        } else {
            // Hashtag defaults.
            int initMode = 4;
            int initTab = 2;
            // For example, #music keeps mode 4, while music switches to mode 5.
            if (!query.startsWith("#")) {
                initMode = 5;
            }
            SearchFragment.start(state.activity, initMode, initTab, query);
            processed = true;
        }
        return processed;
    }

}
