/*
 * Holds one activity-feed entry read from JSON through Gson annotations, linking up to two users,
 * a blog post and a conversation. getType turns the raw type string into an ActivityType constant
 * by case-insensitive matching. getPostId and getConversationId give the linked object's id, or
 * null when that object is absent. The inner ActivityArray holds a list of items together with the
 * after_id string sent alongside them.
 */
package com.garvelin.model.user;

import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.post.BlogPost;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ActivityItem {
    @Expose
    private String id;

    @Expose
    private String type;

    /**
     * The JSON key is "created_ts", and getCreateTime returns it as the raw string without parsing
     * it.
     */
    @SerializedName("created_ts")
    @Expose
    private String create_time;

    @SerializedName("user_a")
    @Expose
    private User userA;

    @Expose
    @SerializedName("user_b")
    private User userB;

    @Expose
    private BlogPost post;

    @Expose
    private Conversation conversation;

    public BlogPost getPost() { return post; }

    public Conversation getConversation() { return conversation; }

    /**
     * Returns null rather than throwing when the item carries no post, so callers can ask for the
     * id without checking the post first.
     */
    public String getPostId(){
        if(post != null){
            return post.getId();
        }
        return null;
    }

    public String getConversationId(){
        if(conversation != null){
            return conversation.getId();
        }
        return null;
    }

    /**
     * UNKNOWN_ACTIVITY_TYPE is what getType returns for any unrecognised string; the PP constants
     * are produced from the "conversation" and "message" type strings.
     */
    public enum ActivityType {
        UNKNOWN_ACTIVITY_TYPE,
        ACTIVITY_TYPE_COMMENTS_ON_USER_POST,
        ACTIVITY_TYPE_LIKES_ON_USER_POST,
        ACTIVITY_TYPE_FOLLOWEE_FOLLOWED_SOMEONE,
        ACTIVITY_TYPE_FOLLOWED,
        ACTIVITY_TYPE_POST_IS_SHARED,
        ACTIVITY_TYPE_RELATED_LIKE,
        ACTIVITY_TYPE_RELATED_COMMENT,
        ACTIVITY_TYPE_MENTION,
        ACTIVITY_TYPE_COMMENT_LIKE,
        ACTIVITY_TYPE_NEW_PP,
        ACTIVITY_TYPE_LIKE_PP,
        ACTIVITY_TYPE_USER_ADDED_PP,
        ACTIVITY_TYPE_NEW_PP_COMMENT,
        ACTIVITY_TYPE_LIKE_PP_COMMENT,
        ACTIVITY_TYPE_SYSTEM
    }

    /**
     * Each test compares the whole string while ignoring case, so "Comment Like" yields
     * ACTIVITY_TYPE_COMMENT_LIKE and not the plain comment type, and the order of the tests does
     * not change the result. The type field must be non-null here, because calling
     * equalsIgnoreCase on null throws NullPointerException.
     */
    public  ActivityType getType() {
        return type.equalsIgnoreCase("comment") ? ActivityType.ACTIVITY_TYPE_COMMENTS_ON_USER_POST
              : type.equalsIgnoreCase("like") ? ActivityType.ACTIVITY_TYPE_LIKES_ON_USER_POST
              : type.equalsIgnoreCase("followee followed someone") ? ActivityType.ACTIVITY_TYPE_FOLLOWEE_FOLLOWED_SOMEONE
              : type.equalsIgnoreCase("followed") ? ActivityType.ACTIVITY_TYPE_FOLLOWED
              : type.equalsIgnoreCase("post is shared") ? ActivityType.ACTIVITY_TYPE_POST_IS_SHARED
              : type.equalsIgnoreCase("related like") ? ActivityType.ACTIVITY_TYPE_RELATED_LIKE
              : type.equalsIgnoreCase("related comment") ? ActivityType.ACTIVITY_TYPE_RELATED_COMMENT
              : type.equalsIgnoreCase("mention") ? ActivityType.ACTIVITY_TYPE_MENTION
              : type.equalsIgnoreCase("comment like") ? ActivityType.ACTIVITY_TYPE_COMMENT_LIKE
              : type.equalsIgnoreCase("conversation") ? ActivityType.ACTIVITY_TYPE_NEW_PP
              : type.equalsIgnoreCase("conversation like") ? ActivityType.ACTIVITY_TYPE_LIKE_PP
              : type.equalsIgnoreCase("conversation add user") ? ActivityType.ACTIVITY_TYPE_USER_ADDED_PP
              : type.equalsIgnoreCase("message") ? ActivityType.ACTIVITY_TYPE_NEW_PP_COMMENT
              : type.equalsIgnoreCase("message like") ? ActivityType.ACTIVITY_TYPE_LIKE_PP_COMMENT
              : type.equalsIgnoreCase("system") ? ActivityType.ACTIVITY_TYPE_SYSTEM
              : ActivityType.UNKNOWN_ACTIVITY_TYPE;
    }

    public  String getId() {
        return id;
    }

    public String getCreateTime() {
        return create_time;
    }
        
    public User getUserB() {
        return userB;
    }

    public User getUserA() {
        return userA;
    }

    /**
     * Wraps one list of activity items, read from the "items" key, together with the "after_id"
     * string.
     */
    public class ActivityArray {
        @SerializedName("items")
        @Expose
        private List<ActivityItem> activity = new ArrayList<ActivityItem>();

        @SerializedName("after_id")
        @Expose
        private String afterId = null;

        public  List<ActivityItem> getActivity() {
            return activity;
        }

        public  String getAfterId() {
            return afterId;
        }
    }
}
