/*
 * Builds the list-row view for a post card and fills it from a cached post, showing the post's
 * text and its author's profile image. The layout is inflated into the view itself once in init,
 * and setContent can be called again on each rebind.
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

/**
 * LinearLayout that displays the post information
 */
public class PostCardPostView extends LinearLayout {

    private TextView textView;
    private ProfileImageView imageView;

    public PostCardPostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostCardPostView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // AbsListView.LayoutParams because the view is used directly as a list row, stretched to
        // the list width.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(android.R.color.white);
        setOrientation(VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.list_item_card_post, this);
        imageView = (ProfileImageView) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.text);
    }

    public void setContent(String pPostID) {
        // The post must already be in the memory cache; its text and author are read from it.
        BlogPost post = ObjectLruCache.getPostFromMemCache(pPostID);
        textView.setText(post.getText());
        imageView.setProfileImages(post.getUser(), ProfileImage.ImageType.PROFILE_IMAGE_SIZE);
    }
}
