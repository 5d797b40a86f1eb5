/*
 * Extends the comment model with post data read by Gson: image and overlay URLs, listen, seen,
 * comment and share counts, sharing details, location and subgroup. Ownership checks use the
 * sharing user when one is present and otherwise fall back to the comment author. This makes a
 * shared post count as owned by whoever shared it, while isOriginalOwner still checks only the
 * author. The nested containers hold one page of posts with paging ids, and a list of
 * post-and-distance pairs.
 */
package com.garvelin.model.post;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.user.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a blog post
 *
 */
public class BlogPost extends Comment {

    @Expose
    @SerializedName("uuid")
    private String uuID = null;

    @Expose
    @SerializedName("overlay_url")
    private String overlayURL = null;

    @Expose
    @SerializedName("image_url")
    private String imageUrl = null;

    @Expose
    @SerializedName("listen_count")
    private int listenCount;

    @Expose
    @SerializedName("seen_count")
    private int seenCount;

    @Expose
    @SerializedName("comment_count")
    private int commentCount;

    @Expose
    @SerializedName("comment_status")
    private int comment_status;

    @Expose
    @SerializedName("share_count")
    private int shareCount;

    @Expose
    @SerializedName("shared_ts")
    private String sharedTime = null;

    @Expose
    @SerializedName("shared_by")
    private User sharedBy;

    /**
     * Gson builds this class through its implicit no-arg constructor, so defaults like this one
     * stay in place when the key is absent from the JSON.
     */
    @Expose
    private boolean shared = false;

    @Expose
    private String location;

    @Expose
    @SerializedName("loc_latitude")
    private Double latitude = null;

    @Expose
    @SerializedName("loc_longitude")
    private Double longitude = null;

    /**
     * Defaults to true, so a post whose JSON has no subscribed key is treated as subscribed.
     */
    @Expose
    private boolean subscribed = true;

    @Expose
    @SerializedName("post_subgroup")
    private String subgroup;

    /**
     * Not exposed, so Gson neither reads nor writes it; -1 means no distance has been set through
     * setDistance.
     */
    private int distance = -1;

    @Override
    public boolean isOwner() {
        // When sharedBy is set, ownership means its id equals the current user id, or its non-null
        // username equals the app's username; otherwise the author check in Comment decides.
        // Example: a post written by A and shared by current user B returns true here but false
        // from isOriginalOwner.
        BubblyApplication app = BubblyApplication.getInstance();
        User creator = getSharedBy();
        return creator == null
            ? super.isOwner()
            : (creator.getId().equals(app.getCurrentUserId())
                || (creator.getUserName() != null
                       && creator.getUserName().equals(app.getUserName())));
    }

    /**
     * Bypasses the sharedBy override and checks only the post's author.
     */
    public boolean isOriginalOwner() {
        return super.isOwner();
    }

    /**
     * Reads the comment_status field that setComment_status writes.
     */
    public int getPostCommentStatus() {
        return comment_status;
    }

    public void setComment_status(int comment_status) {
        this.comment_status = comment_status;
    }

    public void setSubgroup(String subgroup) {
        this.subgroup = subgroup;
    }

    public String getSubgroup() {
        return subgroup;
    }

    public String getLocation() {
        return location;
    }


    /**
     * @return
     *     The uuID
     */
    public String getUuID() {
        return uuID;
    }

    /**
     * @return
     *     The overlayURL
     */
    public String getOverlayURL() {
        return overlayURL;
    }

    /**
     * @return
     *     The imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @param pImageUrl
     *     The image_url
     */
    public void setImageUrl(String pImageUrl) {
        this.imageUrl = pImageUrl;
    }

    /**
     * @return
     *     The shared time from the server.
     */
    public String getSharedTime() {
        return sharedTime;
    }

    /**
     * @return
     *     The isShared
     */
    public boolean isShared() {
        return shared;
    }

    /**
     * @param isShared
     *     Whether the post is shared
     */
    public void setShared(boolean isShared) {
        shared = isShared;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public int getSeenCount() {
        return seenCount;
    }

    public int getListenCount() {
        return listenCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int count) {
        this.shareCount = count;
    }

    public User getSharedBy() {
        return sharedBy;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * True only when an author is present and that author has a product attached.
     */
    public boolean isCelebrityPaywalled() {
        return getUser() != null
            && getUser().getProduct() != null;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * One page of posts from the items key, with after_id and before_id for requesting the
     * neighboring pages.
     */
    public static class BlogPostArray {

        /**
         * Starts as an empty list, so getPosts returns an empty list rather than null when the
         * items key is absent.
         */
        @Expose
        @SerializedName("items")
        private List<BlogPost> posts = new ArrayList<BlogPost>();

        @Expose
        @SerializedName("after_id")
        private String afterId = null;

        @Expose
        @SerializedName("before_id")
        private String beforeId = null;

        @Expose
        @SerializedName("subscription_status")
        private int subscription_status;

        public List<BlogPost> getPosts() {
            return posts;
        }

        public String getBeforeId() {
            return beforeId;
        }

        public String getAfterId() {
            return afterId;
        }

        public int getSubscription_Status() {
            return subscription_status;
        }

        public void setSubscription_Status(int subscription_status) {
            this.subscription_status = subscription_status;
        }
    }

    /**
     * Wraps the items list of post-and-distance entries.
     */
    public static class DistanceBlogPostsArray {
        @Expose
        @SerializedName("items")
        private List<DistanceBlogPost> posts = new ArrayList<DistanceBlogPost>();

        public List<DistanceBlogPost> getPosts() {
            return posts;
        }
    }

    /**
     * Pairs a post with a distance read from JSON; this distance stays -1 if its key is absent and
     * is separate from the post's own distance field.
     */
    public static class DistanceBlogPost {
        @Expose
        private BlogPost post = null;

        @Expose
        private int distance = -1;

        public BlogPost getPost() {
            return post;
        }

        public int getDistance() {
            return distance;
        }
    }
}
