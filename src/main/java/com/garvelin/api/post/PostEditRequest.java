/*
 * Builds a PUT request that edits an existing post. getURL addresses the post by its id through
 * BubblyApi.getOrDeletePost. getRequestParams adds the post's image, audio, text and location to
 * the base parameters, and adds none of them when the post is null.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.post.BlogPost;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.Logger;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import twitter4j.internal.http.RequestMethod;

public class PostEditRequest extends RequestImpl {

    private BlogPost editBlogPost = null;

    public PostEditRequest(BlogPost blogPost) {
        super();
        super.setHttpMethod(RequestMethod.PUT);
        editBlogPost = blogPost;
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();

        if (editBlogPost != null) {
            try {

                // A path to an existing local file is uploaded as a JPEG part named "image", and
                // any other value is passed on as "image_url". A null image sends the literal text
                // "null" rather than leaving the key out, and audio_url below follows the same
                // rule.
                if (editBlogPost.getImageUrl() != null) {
                    File photoFile = new File(editBlogPost.getImageUrl());
                    if (photoFile.exists()) {
                        params.put("image", photoFile, "image/jpeg");
                    } else {
                        params.put("image_url", editBlogPost.getImageUrl());
                    }
                } else {
                    params.put("image_url", "null");
                }
            } catch (FileNotFoundException e) {
                // If the file cannot be opened, the error is logged and the request goes on with
                // no image parameter.
                Logger.logException(e);
            }

            if (editBlogPost.getAudioUrl() != null) {
                params.put("audio_url", editBlogPost.getAudioUrl());
            } else {
                params.put("audio_url", "null");
            }

            if (editBlogPost.getText() != null) {
                params.put("text", editBlogPost.getText());
            }

            // Location is sent only when both coordinates are present, each as its String.valueOf
            // text.
            if ((editBlogPost.getLatitude() != null) && (editBlogPost.getLongitude() != null)) {
                params.put("loc_latitude", String.valueOf(editBlogPost.getLatitude()));
                params.put("loc_longitude", String.valueOf(editBlogPost.getLongitude()));
            }
        }

        return params;
    }

    @Override
    public String getURL() {
        return BubblyApi.getOrDeletePost(editBlogPost.getId());
    }
}
