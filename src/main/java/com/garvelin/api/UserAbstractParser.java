package com.garvelin.api;

import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.user.User;
import com.garvelin.net.BaseJSONParserImpl;

import java.util.ArrayList;

/**
 * Base of the user parsers. Parsed users go to the memory cache and only their ids are handed
 * back, so callers look the users up in ObjectLruCache.
 */
public abstract class UserAbstractParser extends BaseJSONParserImpl {

    /**
     * Parses one user, caches it and returns its id.
     */
    protected String getUserData(String jsonString) {
        return getUserData(jsonString, "");
    }

    /**
     * As getUserData(String), with the reason the user is recommended kept on the cached user.
     */
    protected String getUserData(String jsonString, String recommendReason) {
        User user = gsonBuilder.fromJson(jsonString, User.class);
        user.setRecommendReason(recommendReason);

        ObjectLruCache.addUserToMemoryCache(user);

        return user.getId();
    }

    /**
     * Parses a page of users. Each user is cached, the ids come back in response order, and
     * "after_id" carries the paging cursor.
     */
    protected ArrayList<String> getUserArrayData(String jsonString) {
        ArrayList<String> users = new ArrayList<String>();

        User.UserArray ua = gsonBuilder.fromJson(jsonString, User.UserArray.class);

        for (User u : ua.getUsers()) {
            users.add(u.getId());

            ObjectLruCache.addUserToMemoryCache(u);
        }

        putParam("after_id", ua.getAfterId());
        return users;
    }
}
