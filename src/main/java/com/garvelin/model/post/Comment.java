/*
 * Base model for an audio comment read by Gson: file and audio URLs, text, message type, creation
 * time, filter and loop codes, like state, author and sticker. Filter and loop values are stored
 * as server codes, and the screen getters and setters translate them through the FilterMapping
 * arrays. Out-of-range codes read from the server fall back to screen index 0 with a log entry.
 * isOwner compares the author with the app's current user and is overridden in BlogPost.
 */
package com.garvelin.model.post;

import com.garvelin.audio.FilterMapping;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.user.User;
import com.garvelin.utils.Logger;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a comment of a blog post
 *
 */
public class Comment {

    @Expose
    @SerializedName("yj_url")
    private String fileUrl;

    @Expose
    @SerializedName("audio_url")
    private String audioUrl;

    @Expose
    private String id;

    @Expose
    private float duration;

    @Expose
    private String text;

    @Expose
    @SerializedName("message_type")
    private String msgType;

    @Expose
    @SerializedName("created_ts")
    private String createTs;

    /**
     * Holds the server filter code; the default is the code that screen filter index 0 maps to.
     */
    @Expose
    @SerializedName("filter_type")
    private int filterType = FilterMapping.SCREEN_FILTER_TO_FILTER_TYPE_MAPPING[0];

    /**
     * Holds the server loop code; the default is the code that screen background-music index 4
     * maps to.
     */
    @Expose
    @SerializedName("loop_type")
    private int backgroundLoopType = FilterMapping.BG_MUSIC_TO_LOOP_TYPE_MAPPING[4];

    @Expose
    private boolean liked;

    @Expose
    @SerializedName("like_count")
    private int likeCount;

    @Expose
    @SerializedName("conversation_id")
    private String conversationId;

    @Expose
    private User user;

    @Expose
    private Sticker sticker;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String pfileUrl) {
        this.fileUrl = pfileUrl;
    }


    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String pAudioUrl) {
        this.audioUrl = pAudioUrl;
    }

    /**
     * @return
     *     The comment id
     */
    public String getId() {
        return id;
    }

    /**
     * @param pId
     *     The comment id
     */
    public void setId(String pId) {
        this.id = pId;
    }

    /**
     * @return
     *     The comment duration
     */
    public float getDuration() {
        return duration;
    }

    /**
     * @param pDuration
     *     The comment duration
     */
    public void setDuration(float pDuration) {
        this.duration = pDuration;
    }

    /**
     * @return
     *     The text
     */
    public String getText() {
        return text;
    }

    /**
     * @param pText
     *     The text
     */
    public void setText(String pText) {
        this.text = pText;
    }

    /**
     * @return
     *     The message type
     */
    public String getMessageType() {
        return msgType;
    }

    /**
     * @return
     *     The create time of this comment
     */
    public String getCreateTime() {
        return createTs;
    }

    /**
     * @param pCreateTs
     *     The create time of this comment
     */
    public void setCreateTime(String pCreateTs) {
        this.createTs = pCreateTs;
    }

    /**
     * @return
     *     true if this comment has already been liked by the current user
     */
    public boolean isLiked() {
        return liked;
    }

    /**
     * toggle the liked status of this comment locally
     */
    public void toggleLiked() {
        // Flips only the local flag; likeCount is left unchanged and has to be updated separately
        // through setLikeCount.
        liked = !liked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int count) {
        this.likeCount = count;
    }

    public int getFilterType() {
        return filterType;
    }

    public int getBackgroundLoopType() {
        return backgroundLoopType;
    }

    /**
     * Looks up the stored loop code in LOOP_TYPE_TO_BG_MUSIC_MAPPING to get a screen index. An
     * unknown code from the server, such as -1 or any value at or past the array length, is
     * caught, logged and mapped to 0 instead of throwing.
     */
    public int getScreenBgMusicType() {
        int screenBgMusicType;
        try {
            screenBgMusicType = FilterMapping.LOOP_TYPE_TO_BG_MUSIC_MAPPING[backgroundLoopType];
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.e(this, "LoopType set to " + backgroundLoopType
                    + " but known ScreenMusicTypes lie between 0 and "
                    + FilterMapping.LOOP_TYPE_TO_BG_MUSIC_MAPPING.length);
            screenBgMusicType = 0;
        }
        return screenBgMusicType;
    }

    /**
     * Inverse of getScreenBgMusicType, but without the catch: a screen index outside
     * BG_MUSIC_TO_LOOP_TYPE_MAPPING throws ArrayIndexOutOfBoundsException and leaves the field
     * unchanged.
     */
    public void setScreenBgMusicType(int screenBgMusicType) {
        this.backgroundLoopType = FilterMapping.BG_MUSIC_TO_LOOP_TYPE_MAPPING[screenBgMusicType];
    }

    /**
     * Same lookup pattern as getScreenBgMusicType: the filter code indexes
     * FILTER_TYPE_TO_SCREEN_FILTER_MAPPING, and an out-of-range code logs an error and returns 0.
     */
    public int getScreenFilterType() {
        int screenFilterType = 0;
        try {
            screenFilterType = FilterMapping.FILTER_TYPE_TO_SCREEN_FILTER_MAPPING[filterType];
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.e(this, "FilterType set to " + filterType
                    + " but known ScreenFilterTypes lie between 0 and "
                    + FilterMapping.FILTER_TYPE_TO_SCREEN_FILTER_MAPPING.length);
            screenFilterType = 0;
        }
        return screenFilterType;
    }

    /**
     * A screen filter index outside SCREEN_FILTER_TO_FILTER_TYPE_MAPPING throws, because this
     * setter has no fallback to 0.
     */
    public void setScreenFilterType(int screenFilterType) {
        this.filterType = FilterMapping.SCREEN_FILTER_TO_FILTER_TYPE_MAPPING[screenFilterType];
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * With no author this returns false. Otherwise the author is the owner if its id equals the
     * current user id, or if its username is non-null and equals the app's username.
     */
    public boolean isOwner() {
        BubblyApplication app = BubblyApplication.getInstance();
        User creator = getUser();
        return creator != null
            && (creator.getId().equals(app.getCurrentUserId())
                   || (creator.getUserName() != null
                          && creator.getUserName().equals(app.getUserName())));
    }

    public String getConversationId() {
        return conversationId;
    }

    public Sticker getSticker() {
        return sticker;
    }

    /**
     * One page of comments from the items key, with after_id marking where the next page starts.
     */
    public class CommentArray {
        @Expose
        @SerializedName("items")
        private List<Comment> comments = new ArrayList<Comment>();

        @Expose
        @SerializedName("after_id")
        private String afterId = null;

        public List<Comment> getComments() {
            return comments;
        }

        public String getAfterId() {
            return afterId;
        }
    }
}
