/*
 * Describes the GET request for bloggers filtered by an optional country code and by every
 * category the caller marked selected.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.shared.Category;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import twitter4j.internal.http.RequestMethod;

public class BloggersGetRequest extends RequestImpl {
    private String mCountry;
    private List<Category> mCategories;

    public BloggersGetRequest(String pCountry, ArrayList<Category> pCategories) {
        setHttpMethod(RequestMethod.GET);
        mCountry = pCountry;
        mCategories =pCategories;
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        if (mCountry != null) params.put("country_code", mCountry);
        // Only selected categories get keys, numbered by a counter that starts at 1 and is offset
        // by one in the key: with two selected categories the keys are category[2] and
        // category[3].
        int i =1;
        for(Category c : mCategories) {
            if(c.isSelected()) {
                params.put("category["+(i+1)+"]",c.getId());
                i++;
            }
        }
        return params;
    }

    @Override
    public String getURL() {
        return BubblyApi.getBloggers();
    }


}
