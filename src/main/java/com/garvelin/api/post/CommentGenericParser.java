/*
 * Deserializes one comment from the response with Gson and adds it to the in-memory comment cache.
 * Only its id is published, under "comment".
 */
package com.garvelin.api.post;

import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.Comment;
import com.garvelin.net.BaseJSONParserImpl;

public class CommentGenericParser extends BaseJSONParserImpl {

    @Override
    protected void processJSONInternal(String string) {
        Comment c = gsonBuilder.fromJson(string, Comment.class);

        ObjectLruCache.addCommentToMemoryCache(c);

        putParam("comment", c.getId());
    }
}
