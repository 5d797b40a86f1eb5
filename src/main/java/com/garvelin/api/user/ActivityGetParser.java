/*
 * Parses a page of activity items, keeping only their ids in order under "items" and the page
 * cursor under "after_id", while each item and the users, post and conversation it refers to go
 * into the in-memory object cache.
 */
package com.garvelin.api.user;

import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.user.ActivityItem;
import com.garvelin.net.BaseJSONParserImpl;

import java.util.ArrayList;

public class ActivityGetParser extends BaseJSONParserImpl {

    @Override
    protected void processJSONInternal(final String jsonString) {

        ArrayList<String> activity = new ArrayList<String>();

        ActivityItem.ActivityArray aa = gsonBuilder.fromJson(jsonString, ActivityItem.ActivityArray.class);
        for (ActivityItem a : aa.getActivity()) {
            activity.add(a.getId());

            ObjectLruCache.addActivityToMemoryCache(a);

            // Each referenced object may be absent, so only non-null ones are cached.
            if (a.getUserA() != null)
                ObjectLruCache.addUserToMemoryCache(a.getUserA());
            if (a.getUserB() != null)
                ObjectLruCache.addUserToMemoryCache(a.getUserB());
            if (a.getPost() != null)
                ObjectLruCache.addPostToMemoryCache(a.getPost());
            if (a.getConversation() != null)
                ObjectLruCache.addConversationToMemoryCache(a.getConversation());
        }
        putParam("after_id",aa.getAfterId());
        putParam("items", activity);
    }

}
