/*
 * Parses one post from the JSON body with the inherited Gson instance, adds it to the shared
 * memory cache, and exposes its id under "post".
 */
package com.garvelin.api.post;

import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.net.BaseJSONParserImpl;

public class PostGenericParser extends BaseJSONParserImpl {

    protected void processJSONInternal(String jsonData) {

        BlogPost blogPost = gsonBuilder.fromJson(jsonData, BlogPost.class);
        ObjectLruCache.addPostToMemoryCache(blogPost);
        putParam("post", blogPost.getId());

    }

}
