/*
 * Turns an UploadBlogPost into the multipart PUT that creates a post. getRequestParams reads the
 * post at build time and adds the id, at most one audio file, comment status and subgroup, an
 * optional image, an optional attachment and then text, location, sharing and effect settings.
 * Files are attached only when they exist on disk. A FileNotFoundException ends only the try block
 * it occurs in, so later fields are still added. With a null post, only the base parameters are
 * sent.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.Logger;
import com.garvelin.utils.PreferencesHelper;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import twitter4j.internal.http.RequestMethod;

public class PostCreateRequest extends RequestImpl
{
    private UploadBlogPost pUploadPost=null;

    public PostCreateRequest(UploadBlogPost pPost)
    {
        setHttpMethod(RequestMethod.PUT);
        pUploadPost=pPost;
    }

    @Override
    public String getURL() {
        return BubblyApi.getOrCreatePost();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams postsHttpParams = super.getRequestParams();

        if (pUploadPost!=null)
        {
            if (pUploadPost.getId() != null)
            {
                postsHttpParams.put("id", pUploadPost.getId());
            }
            String audioPathValue;
            String audioMimetype;

            try
            {
                // Attach the first existing audio file, M4A preferred over AAC
                String[] audioPaths = new String[]{pUploadPost.getM4AAudioPath(), pUploadPost.getAACAudioPath()};
                String[] audioExtensions = new String[]{"m4a", "aac"};
                for (int i = 0; i < audioPaths.length; ++i)
                {
                    audioPathValue = audioPaths[i];
                    // The extension doubles as the MIME subtype, so index 1 sends "audio/aac".
                    audioMimetype = audioExtensions[i];
                    if (audioPathValue != null)
                    {
                        File fAudio = new File(audioPathValue);
                        if (fAudio.exists())
                        {
                            postsHttpParams.put("audio", fAudio, "audio/" + audioMimetype);
                            // Stopping at the first existing file means the AAC path is ignored
                            // whenever the M4A file exists.
                            break;
                        }
                    }
                }

                postsHttpParams.put("comment_status",Integer.toString(pUploadPost.getPostCommentStatus()));
                postsHttpParams.put("post_subgroup",pUploadPost.getSubgroup());
                if (pUploadPost.getImageUrl() != null)
                {
                    File fImage =  new File(pUploadPost.getImageUrl());
                    if (fImage.exists())
                    {
                        postsHttpParams.put("image", fImage, "image/jpeg");
                    }
                }
            }
            catch(FileNotFoundException ex)
            {
                Logger.logException(ex);
            }

            String sFileUrl;
            try
            {
                if (pUploadPost.getFileUrl() != null)
                {
                    sFileUrl = pUploadPost.getFileUrl();
                    if (sFileUrl != null)
                    {
                        try
                        {
                            // The stored path may be percent-encoded, so "My%20File.pdf" becomes
                            // "My File.pdf". A literal '+' also turns into a space.
                            sFileUrl = URLDecoder.decode(sFileUrl, "UTF-8");
                        } catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                        File fFileAttache = new File(sFileUrl);
                        if (fFileAttache.exists())
                        {
                            String sName = fFileAttache.getName();
                            // 46 is the char code of '.', so the extension is the text after the
                            // last dot: "report.pdf" gives "pdf", while a name with no dot gives
                            // an empty string and sends "file/".
                            String sExt = sName.lastIndexOf(46) >= 0 ? sName.substring(sName.lastIndexOf(46)) : ".";
                            sExt = sExt.substring(1);
                            postsHttpParams.put("attachment", fFileAttache, "file/" + sExt);
                        }
                    }
                }
            } catch (FileNotFoundException e)
            {
                Logger.logException(e);
            }

            // A duration of zero is treated as unset and omitted.
            if (pUploadPost.getDuration() != 0) {
                postsHttpParams.put("duration", String.valueOf(pUploadPost.getDuration()));
            }
            if (pUploadPost.getText() != null) {
                postsHttpParams.put("text", pUploadPost.getText());
            }

            // Only the value 1 turns on a share target; any other value leaves the flag out.
            if (pUploadPost.getUploadTwitter() == 1) {
                postsHttpParams.put("post_twitter", "true");
            }

            if (pUploadPost.getUploadFacebook() == 1) {
                postsHttpParams.put("post_facebook", "true");

                PreferencesHelper mPrefsLogin = new PreferencesHelper("bubblyPreference");
                String selectedPageAccessToken = mPrefsLogin.getString("facebook.fan.page.selected.access.token");
                long selectedPageId = mPrefsLogin.getLong("facebook.fan.page.selected.id");


                // Unlike AddOrDeleteShareRequest, the page token is sent only when Facebook
                // posting is on, and only page id 0 is excluded here.
                if (selectedPageId != 0l && selectedPageAccessToken != null)
                {
                    postsHttpParams.put("page_access_token", selectedPageAccessToken);
                }
            }

            if (pUploadPost.getLatitude() != null && pUploadPost.getLongitude() != null)
            {
                postsHttpParams.put("loc_latitude", String.valueOf(pUploadPost.getLatitude()));
                postsHttpParams.put("loc_longitude", String.valueOf(pUploadPost.getLongitude()));
            }
            // Only positive types are sent, so 0 or a negative value means none.
            if (pUploadPost.getFilterType() > 0)
            {
                postsHttpParams.put("filter_type", String.valueOf(pUploadPost.getFilterType()));
            }
            if (pUploadPost.getBackgroundLoopType() > 0)
            {
                postsHttpParams.put("loop_type",String.valueOf(pUploadPost.getBackgroundLoopType()));
            }
            postsHttpParams.put("internal_tracking", pUploadPost.getEffectsTracking());
        }

        return postsHttpParams;
    }

}
