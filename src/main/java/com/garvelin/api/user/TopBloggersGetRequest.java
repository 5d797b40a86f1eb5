/*
 * Describes the GET request for top bloggers in one country, sending the country code given at
 * construction as country_code.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class TopBloggersGetRequest extends RequestImpl {
    /**
     * Final, so the country chosen at construction cannot change later.
     */
    private final String mCountryCode;

    public TopBloggersGetRequest(String countryCode) {
        setHttpMethod(RequestMethod.GET);
        mCountryCode = countryCode;
    }

    @Override
    public String getURL() {
        return BubblyApi.getTopBloggers();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        params.put("country_code", mCountryCode);

        return params;
    }
}
