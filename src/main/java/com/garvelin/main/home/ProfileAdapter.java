/*
 * Feeds a profile screen's list from a list of strings, where the sentinel PROFILE item becomes a
 * user header, EMPTY becomes an empty-state row, and every other string becomes a post row drawn
 * by the base adapter's getPostView. setUser and setUserProfileListener supply the state that the
 * header and empty row read on each bind, so they belong before the list draws. The header's
 * holder is kept in a field so recordIntroAudio can reach the bound header later.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.UserProfileListener;
import com.garvelin.main.record.RecordVoiceActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.BitmapUtils;

import java.util.ArrayList;

public class ProfileAdapter extends GenericPostAdapter {
    /**
     * Sentinel item values: getItemViewType compares each data string against these with equals,
     * so a post id equal to either would be drawn as that special row.
     */
    public static final String PROFILE_VIEW = "PROFILE";
    public static final String EMPTY_VIEW = "EMPTY";

    /**
     * View type ids returned by getItemViewType and switched on in getView.
     */
    public static final int PROFILE_VIEW_TYPE = 0;
    public static final int POST_VIEW_TYPE = 1;
    public static final int EMPTY_VIEW_TYPE = 2;


    private UserProfileListener mUserProfileListener;
    private final LayoutInflater mLayoutInflater;
    private String userId;
    private String userName;
    /**
     * Holder of the header most recently bound by getUserView; recordIntroAudio reads it, so it is
     * null until a header row has been drawn.
     */
    UserViewHolder userViewHolder;

    /**
     * Chooses the empty row's variant: true gives a record button, false a plain message.
     */
    private boolean isCurrentUser = false;
    Context context;

    public ProfileAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case PROFILE_VIEW_TYPE:
                convertView = getUserView(position, convertView, parent);
                break;
            case POST_VIEW_TYPE:
                convertView = getPostView(position, convertView, parent, PostItemView.PostFeature.NORMAL, false);
                break;
            case EMPTY_VIEW_TYPE:
                convertView = getEmptyView(position, convertView, parent);
                break;
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Only PROFILE and EMPTY are special; any other string, such as a post id, maps to
        // POST_VIEW_TYPE.
        final String s = mDataItems.get(position);
        if (s.equals(PROFILE_VIEW))
            return PROFILE_VIEW_TYPE;
        else if (s.equals(EMPTY_VIEW))
            return EMPTY_VIEW_TYPE;
        else
            return POST_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        // One type until setUser has given a non-null id or name, four after that.
        return (userId == null && userName == null) ? 1 : 4;
    }

    private View getUserView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            userViewHolder = new UserViewHolder();
            userViewHolder.userProfileNew = (UserProfileView) mLayoutInflater.inflate(R.layout.view_user_profile_wrapper, parent, false);
            ImageView startBg = (ImageView) userViewHolder.userProfileNew
                    .findViewById(R.id.profile_top_bg);

            // The default header background is decoded through BitmapUtils against the
            // application's current activity rather than the adapter context, then stretched with
            // FIT_XY to fill the image view.
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResource(BubblyApplication.getInstance().getCurrentActivity(),
                    R.drawable.profile_top_default_bg);

            startBg.setScaleType(ImageView.ScaleType.FIT_XY);
            startBg.setImageBitmap(bitmap);
            convertView = userViewHolder.userProfileNew;

            // The tag carries the holder so a recycled header view skips both inflation and the
            // background decode.
            convertView.setTag(userViewHolder);
        } else {
            // Reused view: recover the holder stored by the inflate branch and make it the current
            // one for recordIntroAudio.
            userViewHolder = (UserViewHolder) convertView.getTag();
        }
        // We now have the view and the ViewHolder, draw
        setUserViewContent(userViewHolder.userProfileNew);

        return convertView;
    }

    private UserProfileView setUserViewContent(UserProfileView userView) {
        // Runs on every bind, reused or not, so the header always reflects the latest setUser
        // values and listener.
        userView.setContent(getContext(), userId, userName, mUserProfileListener);
        userView.setupView();
        return userView;
    }

    public void recordIntroAudio() {
        // Waits 1000 ms on a Handler bound to the calling thread's looper, then toggles recording
        // on whichever header holder is current at that moment; a header must have been bound by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                userViewHolder.userProfileNew.toggleRecording();
            }
        }, 1000);

    }

    static class UserViewHolder {
        private UserProfileView userProfileNew;
    }

    private View getEmptyView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            EmptyViewHolder emptyViewHolder = new EmptyViewHolder();
            // The empty row keeps no child references; its holder serves only as a tag, and
            // children are looked up by id on each bind.
            emptyViewHolder.emptyView = mLayoutInflater.inflate(R.layout.list_item_empty_view, null);
            convertView = emptyViewHolder.emptyView;

            convertView.setTag(emptyViewHolder);
        }
        // We now have the view and the ViewHolder, draw
        setEmptyViewContent(convertView);

        return convertView;
    }

    private View setEmptyViewContent(View emptyView) {
        TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyText);
        ImageView recordHint = (ImageView) emptyView.findViewById(R.id.emptyImg);
        Button actionBtn = (Button) emptyView.findViewById(R.id.actionBtn);

        // Content is reapplied on every bind because isCurrentUser can change through setUser
        // after the view was created; the hint image is hidden in both branches.
        if (isCurrentUser) {
            emptyText.setText(R.string.empty_message_profile_message1);
            recordHint.setVisibility(View.GONE);
            theme.setEmptyViewButton(actionBtn, context);
            actionBtn.setVisibility(View.VISIBLE);
            //Button click action for when user posts
            actionBtn.setText(R.string.record_post);
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts recording a new post with every optional argument null and the final
                    // flag false.
                    RecordVoiceActivity.startRecord(context, null, null, null, null, false);
                }
            });
        } else {
            recordHint.setVisibility(View.GONE);
            emptyText.setText(R.string.empty_message_profile_message2);
            actionBtn.setVisibility(View.GONE);
        }
        return emptyView;
    }

    static class EmptyViewHolder {
        private View emptyView;
    }

    public void setUserProfileListener(UserProfileListener pListener) {
        mUserProfileListener = pListener;
    }

    /**
     * Only stores the values; nothing here notifies the list, so they appear on its next redraw.
     */
    public void setUser(final String pUserId, final String pUserName, boolean isCurrentUser) {
        userId = pUserId;
        userName = pUserName;
        this.isCurrentUser = isCurrentUser;
    }
}
