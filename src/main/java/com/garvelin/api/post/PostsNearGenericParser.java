/*
 * Parses distance-wrapped posts. Each wrapper's distance is copied onto its inner post before that
 * post is cached and its id collected under "items".
 */
package com.garvelin.api.post;

import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.net.BaseJSONParserImpl;

import java.util.ArrayList;

public class PostsNearGenericParser extends BaseJSONParserImpl {

    protected void processJSONInternal(String jsonData) {

        ArrayList<String> posts = new ArrayList<String>();

        BlogPost.DistanceBlogPostsArray listOfPosts = gsonBuilder.fromJson(jsonData, BlogPost.DistanceBlogPostsArray.class);
        if (listOfPosts != null) {
            for (BlogPost.DistanceBlogPost post : listOfPosts.getPosts()) {

                // Copying the distance first means the cached post carries it for later readers.
                post.getPost().setDistance(post.getDistance());

                posts.add(post.getPost().getId());
                ObjectLruCache.addPostToMemoryCache(post.getPost());
            }
        }

        putParam("items", posts);
    }

}
