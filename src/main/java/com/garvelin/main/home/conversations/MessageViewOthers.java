/*
 * Draws a message from another user as a left-aligned horizontal row with a profile image and a
 * speech-bubble background, using AbstractMessageView for the shared layout. In group
 * conversations it shows the sender's display name, or the user name when the display name is
 * empty; otherwise the name is hidden.
 */
package com.garvelin.main.home.conversations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.theme.theme;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.user.User;
import com.garvelin.stickers.AnimationViewManager;
import com.garvelin.utils.Utils;

/**
 * View for other user messages.
 */
public class MessageViewOthers extends AbstractMessageView{

    private ProfileImageView rivProfileImage;
    private boolean isGroup;

    public MessageViewOthers(Context context) {
        super(context);
    }

    public MessageViewOthers(Context context, AttributeSet attribs) {
        super(context, attribs);
    }

    public MessageViewOthers(Context context, AnimationViewManager pManager, boolean isGroup) {
        super(context, pManager);
        // Must be set before init, which passes it to the parent's layout setup.
        this.isGroup = isGroup;
        init();
    }

    private void init() {
        super.init(R.layout.list_item_message_others,isGroup);
        setBaselineAligned(false);
        this.setGravity(Gravity.LEFT);
        setOrientation(LinearLayout.HORIZONTAL);
        rivProfileImage = (ProfileImageView)findViewById(R.id.profile_image);
        theme.setTextViewTextColorActionBarColor(tvName);
    }

    public void setContent(Message message, BubblyActivity bubblyActivity) {
        super.setContent(message, R.drawable.speechbub1,bubblyActivity);
        User user = message.getUser();
        // The User also serves as the ProfileImage. When the message has no user, the name is
        // hidden and the message itself supplies the profile image below.
        ProfileImage image = user;
        if(isGroup){
            if (image != null) {
                tvName.setVisibility(View.VISIBLE);
                if (!Utils.isNullOrEmpty(user.getDisplayName()))
                    tvName.setText(user.getDisplayName());
                else
                    tvName.setText(user.getUserName());
            } else{
                tvName.setVisibility(View.GONE);
            }
        } else {
            tvName.setVisibility(View.GONE);
        }
        rivProfileImage.setProfileImages(image == null ? message : image);
    }
}
