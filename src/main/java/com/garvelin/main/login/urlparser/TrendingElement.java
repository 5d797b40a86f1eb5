/*
 * Link handler for trending: it opens the trending post list for a logged-in user. A country_code
 * parameter is only logged, never applied.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.main.home.PostListFragment;
import com.garvelin.utils.Logger;

public class TrendingElement extends ConstantLinkHandler {
    public TrendingElement() {
        super(DeepLinks.TRENDING);
    }

    @Override
    protected boolean show(ParseState state) {
        if (state.parameters.containsKey(DeepLinks.COUNTRY_CODE))
        	Logger.w(this, "WARNING: Deep linking to the trending fragment does not support "+DeepLinks.COUNTRY_CODE);
        PostListFragment.startTrending(state.activity);
        return true;
    }
}
