/*
 * Link handler for search/users: it opens the search screen on tab 1 with the q parameter, using
 * mode 4 for #tag and mode 5 for tag.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.main.home.search.SearchFragment;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

public class SearchUsersElement extends ConstantLinkHandler {
    public SearchUsersElement() {
        super(DeepLinks.SEARCH_USERS);
    }

    @Override
    protected boolean show(ParseState state) {
        boolean processed = true;
        String query = state.parameters.get("q");
        // A missing or empty q returns false, which leaves the link stored as REQUIRES_SESSION.
        if (Utils.isNullOrEmpty(query)) {
            Logger.w(this, "Missing query criteria");
            processed = false;
        } else {
            // Hashtag defaults.
            int initMode = 4;
            if (!query.startsWith("#")) {
                initMode = 5;
            }
            SearchFragment.start(state.activity, initMode, 1, query);
        }
        return processed;
    }
}
