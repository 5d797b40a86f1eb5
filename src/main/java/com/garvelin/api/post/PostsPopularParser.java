/*
 * Parses a page of popular posts, caching each one and collecting its id under "items". It also
 * reads the next-page cursor, but no before_id or subscription status.
 */
package com.garvelin.api.post;

import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.net.BaseJSONParserImpl;

import java.util.ArrayList;

public class PostsPopularParser extends BaseJSONParserImpl {

    protected void processJSONInternal(String jsonData) {

        ArrayList<String> posts = new ArrayList<String>();

        // An empty body or JSON null parses to null and yields an empty list.
        BlogPost.BlogPostArray listOfPosts = gsonBuilder.fromJson(jsonData, BlogPost.BlogPostArray.class);
        if (listOfPosts != null) {
            for (BlogPost post : listOfPosts.getPosts()) {
                posts.add(post.getId());
                ObjectLruCache.addPostToMemoryCache(post);
            }
            // after_id is set only on a non-null parse, so it is absent after an empty body.
            putParam("after_id", listOfPosts.getAfterId());
        }
        putParam("items", posts);
    }

}
