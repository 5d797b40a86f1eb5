/*
 * A list row that shows one user, looked up by id in the in-memory user cache. Every constructor
 * runs the same init, which sets padding, inflates the row layout into this view and binds its
 * child views. setContent then fills the name and profile image for the id.
 */
package com.garvelin.main.home.conversations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.garvelin.R;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.user.User;
import com.garvelin.utils.Utils;

public class userView extends LinearLayout {
    @InjectView(R.id.display_name)
    TextView tvDisplayName;
    @InjectView(R.id.user_name)
    TextView tvUserName;
    @InjectView(R.id.time_stamp)
    TextView tvTimeStamp;

    @InjectView(R.id.profile_image)
    ProfileImageView rivProfileImage;

    @InjectView(R.id.profileImage)
    ImageView ProfileImage;

    public userView(Context context) {
        super(context);
        init();
    }

    public userView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public userView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The layout must be inflated before ButterKnife.inject, because inject looks up the child
     * views by id and throws if any are missing.
     */
    private void init() {
        int padding = (int) getResources().getDimension(R.dimen.multipane_half_padding);
        // Vertical padding is half the horizontal padding, using integer division: a dimension of
        // 15 px gives 15 at the sides and 7 at the top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);
        // Children cannot take focus, so touches and focus go to the row itself.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_conversation, this);
        ButterKnife.inject(this);
    }

    /**
     * A null id leaves the row unchanged. Otherwise the display name is shown if it is non-empty,
     * then the user name, and the raw id when the user is not cached.
     */
    public void setContent(String UserID) {

        if (UserID != null) {
            User user = ObjectLruCache.getUserByIdFromMemCache(UserID);
            if (user != null) {
                if (!Utils.isNullOrEmpty(user.getDisplayName())) {
                    tvDisplayName.setText(user.getDisplayName());
                } else {

                    tvDisplayName.setText(user.getUserName());
                }
            } else {

                // user not cached yet, fall back to the id
                tvDisplayName.setText(UserID);
            }

            // Receives the cached user, which is null when the id was not cached.
            rivProfileImage.setProfileImages(user);


        }


    }


}
