/*
 * Models a post being prepared for upload, adding what the upload step needs on top of BlogPost.
 * These additions are social-posting flags, a page access token, the path of the raw recording and
 * a map of effect usage counts. The M4A and AAC paths are derived from the raw path rather than
 * stored. The effects map is turned into a JSON string that keeps only the effects that were used.
 * The background uploader reference is held for the upload but is not exposed to Gson.
 */
package com.garvelin.model.post;

import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.utils.Logger;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a blog post
 *
 */
public class UploadBlogPost extends BlogPost {

    @Expose
    @SerializedName("post_twitter")
    private int uploadTwitter = 0;

    @Expose
    @SerializedName("post_facebook")
    private int uploadFacebook = 0;

    @Expose
    @SerializedName("page_access_token")
    private String pageAccessToken = null;

    @Expose
    private String rawAudioPath = null;

    @Expose
    private HashMap<String, Integer> effectsTracking = null;

    /**
     * Not exposed, so Gson skips it; it holds the uploader attached to this post.
     */
    private BackgroundUpload uploader;

    public BackgroundUpload getBackgroundUploader() {
        return uploader;
    }

    public void setBackgroundUploader(BackgroundUpload uploader) {
        this.uploader = uploader;
    }

    public int getUploadTwitter() {
        return uploadTwitter;
    }

    public void setUploadTwitter(int value) {
        uploadTwitter = value;
    }

    public int getUploadFacebook() {
        return uploadFacebook;
    }

    public void setUploadFacebook(int value) {
        uploadFacebook = value;
    }

    public String getPageAccessToken() {
        return pageAccessToken;
    }

    public void setPageAccessToken(String token) {
        pageAccessToken = token;
    }

    public String getRawAudioPath() {
        return rawAudioPath;
    }

    public void setRawAudioPath(String path) {
        rawAudioPath = path;
    }

    /**
     * Replaces every ".wav" in the path, so /rec/a.wav becomes /rec/a.m4a; a path without ".wav"
     * comes back unchanged, and a null path gives null.
     */
    public String getM4AAudioPath() {
        return rawAudioPath == null
            ? null
            : rawAudioPath.replace(".wav", ".m4a");
    }

    /**
     * Same derivation as getM4AAudioPath, with the .aac extension.
     */
    public String getAACAudioPath() {
        return rawAudioPath == null
            ? null
            : rawAudioPath.replace(".wav", ".aac");
    }

    /**
     * A null map gives the empty string, and an empty map gives "{}". Otherwise only entries whose
     * count is above zero are kept, so {a=2, b=0} gives {"a":2}. An entry that JSONObject rejects
     * is logged and left out.
     */
    public String getEffectsTracking() {
        String jsonString;
        if (effectsTracking == null) {
            jsonString = "";
        } else {
            JSONObject effects = new JSONObject();
            Set<Map.Entry<String, Integer>> entrySet = effectsTracking.entrySet();
            for (Map.Entry<String, Integer> entry : entrySet) {
                if (entry.getValue() > 0) {
                    try {
                        effects.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
            jsonString = effects.toString();
        }
        return jsonString;
    }

    public void setEffectsTracking(HashMap<String, Integer> effectsTracking) {
        this.effectsTracking = effectsTracking;
    }
}
