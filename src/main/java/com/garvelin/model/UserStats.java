/*
 * Holds a user's post and comment counts as Gson reads them, stored as strings and converted to
 * Integer on every getter call; a null or non-numeric value makes that getter throw
 * NumberFormatException.
 */
package com.garvelin.model;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserStats {
	@Expose
	@SerializedName("comment_count")
	private String commentCount;

    @Expose
	@SerializedName("comment_likes")
	private String commentLikes;

    @Expose
	@SerializedName("post_count")
	private String postCount;

    @Expose
	@SerializedName("post_likes")
	private String postLikes;

	/**
	 * Also logs the raw string at info level on each call.
	 */
	public Integer getPostLikes() {
		Log.i("PARSER TEST", "Post Likes String: " + this.postLikes) ;
		return Integer.parseInt(this.postLikes);
	}

    public Integer getCommentLikes() {
        return Integer.parseInt(this.commentLikes);
    }

    public Integer getPostCount() {
        return Integer.parseInt(this.postCount);
    }

    public Integer getCommentCount() { return Integer.parseInt(this.commentCount); }
}
