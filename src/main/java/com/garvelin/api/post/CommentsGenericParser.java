/*
 * Deserializes a page of comments with Gson and adds every comment to the in-memory cache. It
 * publishes their ids under "items" and the page's getAfterId value under "after_id".
 */
package com.garvelin.api.post;

import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.Comment;
import com.garvelin.net.BaseJSONParserImpl;

import java.util.ArrayList;

public class CommentsGenericParser extends BaseJSONParserImpl {

    @Override
    protected void processJSONInternal(String string) {
        ArrayList<String> comments = new ArrayList<String>();

        Comment.CommentArray ca = gsonBuilder.fromJson(string, Comment.CommentArray.class);

        // Ids are collected in response order, so "items" keeps the server's ordering.
        for(Comment c: ca.getComments())
        {
            comments.add(c.getId());

            ObjectLruCache.addCommentToMemoryCache(c);
        }

        putParam("after_id", ca.getAfterId());
        putParam("items", comments);
    }

}
