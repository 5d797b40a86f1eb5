/*
 * Handles the celebs link element. When ConstantLinkHandler decides to show it, it opens the
 * premium celeb screen for one country, taken from the country_code parameter or, if that is
 * missing or empty, from ContextUtils.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.main.home.discover.PremiumCelebFragment;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Utils;

import java.util.ArrayList;

public class CelebsElement extends ConstantLinkHandler {
    public CelebsElement() {
        super("celebs");
    }

    @Override
    protected boolean show(ParseState state) {
        String countryCode = state.parameters.get(DeepLinks.COUNTRY_CODE);
        if (Utils.isNullOrEmpty(countryCode)) {
            countryCode = ContextUtils.getCountryCode();
        }
        // The screen takes both a selected country and a list of countries, so here the list holds
        // just the chosen code.
        ArrayList<String> countries = new ArrayList<String>();
        countries.add(countryCode);
        PremiumCelebFragment.start(state.activity, countryCode, countries);
        return true;
    }
}
