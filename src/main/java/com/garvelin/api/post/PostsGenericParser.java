/*
 * Parses a page of posts, caching each one and collecting only its id, in response order, under
 * "items". The paging ids and the subscription status (as decimal text) are set only when the body
 * parses to non-null. "items" is set in every case and is empty for a null parse.
 */
package com.garvelin.api.post;

import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.net.BaseJSONParserImpl;

import java.util.ArrayList;

public class PostsGenericParser extends BaseJSONParserImpl {

    protected void processJSONInternal(String jsonData) {

        ArrayList<String> posts = new ArrayList<String>();

        BlogPost.BlogPostArray listOfPosts = gsonBuilder.fromJson(jsonData, BlogPost.BlogPostArray.class);
        if (listOfPosts != null) {
            for (BlogPost post : listOfPosts.getPosts()) {
                posts.add(post.getId());
                ObjectLruCache.addPostToMemoryCache(post);
            }

            putParam("after_id", listOfPosts.getAfterId());
            putParam("before_id", listOfPosts.getBeforeId());
            putParam("subscribe_status", Integer.toString(listOfPosts.getSubscription_Status()));
        }

        putParam("items", posts);

    }

}
