/*
 * Link handler for discover: it opens the discover screen for a logged-in user. A country_code
 * parameter is not applied; it is only logged as unsupported.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.main.home.discover.DiscoverFragment;
import com.garvelin.utils.Logger;

public class DiscoverElement extends ConstantLinkHandler {
    public DiscoverElement() {
        super(DeepLinks.DISCOVER);
    }

    @Override
    protected boolean show(ParseState state) {
        if (state.parameters.containsKey(DeepLinks.COUNTRY_CODE))
        	Logger.w(this, "WARNING: Deep linking to the discover fragment does not support "+DeepLinks.COUNTRY_CODE);
        DiscoverFragment.start(state.activity);
        return true;
    }
}
