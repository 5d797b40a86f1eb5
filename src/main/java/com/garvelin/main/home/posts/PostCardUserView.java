/*
 * Builds the list-row view for a user card, showing the name, profile image and follower count of
 * one cached user, plus a line naming the author of a cached post. The child views are found once
 * in init and refilled on each setContent call.
 */
package com.garvelin.main.home.posts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.user.User;
import com.garvelin.utils.Utils;

public class PostCardUserView extends LinearLayout {

    private TextView nameView;
    private TextView followersView;
    private TextView relatedView;
    private ProfileImageView imageView;

    public PostCardUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostCardUserView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(android.R.color.white);
        setOrientation(VERTICAL);
        // Children cannot take focus, so focusable widgets inside the layout do not steal clicks
        // from the list row.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        LayoutInflater.from(getContext()).inflate(R.layout.list_item_card_user, this);
        imageView = (ProfileImageView) findViewById(R.id.image);
        nameView = (TextView) findViewById(R.id.name);
        followersView = (TextView) findViewById(R.id.followers);
        relatedView = (TextView) findViewById(R.id.related);
    }

    public void setContent(String pPostID, String pUserID) {
        // Both the user and the post must already be in the memory cache.
        User user = ObjectLruCache.getUserByIdFromMemCache(pUserID);
        BlogPost post = ObjectLruCache.getPostFromMemCache(pPostID);
        String name = user.getDisplayName();
        // Falls back to the user name when the display name is null or empty.
        if (Utils.isNullOrEmpty(name)) {
            name = user.getUserName();
        }
        nameView.setText(name);
        imageView.setProfileImages(user, ProfileImage.ImageType.PROFILE_IMAGE_SIZE);
        followersView.setText(getResources().getString(R.string.number_count_followers,user.getFollowerCount()));
        // This line formats the post author's user name into the similar_to string, not the shown
        // user's name.
        relatedView.setText(getResources().getString(R.string.similar_to,post.getUser().getUserName()));
    }
}
