/*
 * Sends a GET to the posts-near URL, adding the location as two string parameters to the base
 * request's params.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

/**
 * Requests the posts near a location; the reply gives each post with its distance.
 */
public class PostsNearGetRequest extends RequestImpl {

    private double mLatitude;
    private double mLongitude;

    /**
     * The coordinates are kept as given; no range check is made on them.
     */
    public PostsNearGetRequest(double latitude, double longitude) {
        super();
        super.setHttpMethod(RequestMethod.GET);
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public String getURL() {
        return BubblyApi.getPostsNear();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();

        // String.valueOf uses Double.toString, so 51.5 goes as "51.5" but 0.0001 goes as "1.0E-4".
        params.put("loc_latitude", String.valueOf(mLatitude));
        params.put("loc_longitude", String.valueOf(mLongitude));

        return params;
    }

}
