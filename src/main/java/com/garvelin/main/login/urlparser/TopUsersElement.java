/*
 * Link handler for top-users: it opens the top users list for the link's country_code, falling
 * back to ContextUtils' code when that is missing or empty.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Utils;

public class TopUsersElement extends ConstantLinkHandler {
    public TopUsersElement() {
        super(DeepLinks.TOP_USERS);
    }

    @Override
    protected boolean show(ParseState state) {
        String countryCode = state.parameters.get(DeepLinks.COUNTRY_CODE);
        if (Utils.isNullOrEmpty(countryCode)) {
            countryCode = ContextUtils.getCountryCode();
        }
        UserListFragment.startTopCountry(state.activity, countryCode);
        return true;
    }
}
