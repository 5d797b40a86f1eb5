/*
 * Builds the PUT that adds a comment to a post. A caller creates it with the post id and fills
 * optional content through setters; getRequestParams then assembles text or sticker, effect
 * counts, an optional audio file and audio settings into multipart fields. Only one of text and
 * sticker is sent, and text wins when both are set. Effect usage is reduced to entries with a
 * positive count and serialized as JSON. Null fields and zero filter or loop types are left out.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.Logger;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.internal.http.RequestMethod;

public class CommentAddRequest extends RequestImpl {

    private static final String TAG = "AddComment";
    private String blogId;
    private String mTextMsg;
    private String mAudioFilePath;
    private String mStickerName;
    private String mUUID;
    private String mDuration;
    /**
     * Effect name to use count. The map is kept by reference, so changes the caller makes before
     * getRequestParams are reflected in the request.
     */
    private HashMap<String, Integer> mEffectsTracking;
    /**
     * Both this and mLoopType default to 0, which means the field is not sent.
     */
    private int mFilterType;
    private int mLoopType;


    public CommentAddRequest(String pBlogId) {
        setHttpMethod(RequestMethod.PUT);
        blogId = pBlogId;
        mTextMsg = null;
        mAudioFilePath = null;
        mUUID = null;
    }



    public void setTextComment(String textMsg) {
        mTextMsg = textMsg;
    }
    public void setStickerText(String sticker) {
        mStickerName = sticker;
    }
    public void setAudioCommentFile(String pAudioFilePath) {
        mAudioFilePath = pAudioFilePath;
    }

    public void setDuration(String pDuration) {
        mDuration = pDuration;
    }

    public void setUUID(String pUUID){
        mUUID = pUUID;
    }

    public void setAudioCommentEffects(HashMap<String, Integer> pTracking) {
        mEffectsTracking = pTracking;
    }


    public void setFilterType(int pFilterType){
        mFilterType = pFilterType;
    }

    public void setBgMusicType(int pBgMusicType) {
        mLoopType = pBgMusicType;
    }

    // Serializes the effects that were used at least once as a JSON object
    private String getEffectsTracking() {
        if(mEffectsTracking == null) {
            return "";
        }
        JSONObject jsonEffectsTracking = new JSONObject();
        for(Map.Entry<String, Integer> effect:mEffectsTracking.entrySet()) {
            // Counts of zero or less are dropped. For example, {echo=2, robot=0} serializes as
            // {"echo":2}, and an all-zero map gives "{}".
            if(effect.getValue() > 0) {
                try {
                    jsonEffectsTracking.put(effect.getKey(), effect.getValue());
                } catch (JSONException e) {
                    // A failed put is logged and only that entry is skipped, so the remaining
                    // effects still serialize.
                    Logger.logException(e);
                }
            }
        }
        return jsonEffectsTracking.toString();
    }

    @Override
    public RequestParams getRequestParams() {

        RequestParams commentHttpParams = super.getRequestParams();
        commentHttpParams.put("id", mUUID);
        commentHttpParams.put("post_id", blogId);

        // Text takes precedence: a sticker name is sent only when no text was set.
        if(mTextMsg != null) {
            commentHttpParams.put("text", mTextMsg);
        } else if(mStickerName != null) {
            commentHttpParams.put("sticker_name", mStickerName);
        }

        if(mEffectsTracking != null) {
            commentHttpParams.put("internal_tracking", getEffectsTracking());
        }

        if (mAudioFilePath != null) {
            File fAudio = new File(mAudioFilePath);
            try {
                // The MIME type comes from the file extension. A path ending in anything else is
                // not attached and no error is raised, so "note.mp3" sends no audio field.
                if (mAudioFilePath.endsWith(".m4a")) {
                    commentHttpParams.put("audio", fAudio, "audio/m4a");
                } else if (mAudioFilePath.endsWith(".aac")) {
                    commentHttpParams.put("audio", fAudio, "audio/aac");
                } else if (mAudioFilePath.endsWith(".wav")) {
                    commentHttpParams.put("audio", fAudio, "audio/wav");
                }
            }catch(FileNotFoundException ex) {
                Logger.d(TAG, "audio comment file not found");
                Logger.logException(ex);
            }
        }
        // Zero stands for unset for both types, so a type value of 0 can never be sent.
        if (mLoopType != 0) {
            commentHttpParams.put("loop_type", String.valueOf(mLoopType));
        }
        if (mFilterType != 0) {
            commentHttpParams.put("filter_type", String.valueOf(mFilterType));
        }
        if (mDuration != null){
            commentHttpParams.put("duration", mDuration);
        }


        return commentHttpParams;
    }

    @Override
    public String getURL() {
        return BubblyApi.getComments();
    }

}
