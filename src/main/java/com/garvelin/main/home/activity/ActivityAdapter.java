/*
 * Renders each row of an activity feed from a list of activity ids. getView reuses a cached view
 * holder, then setContent loads the ActivityItem from ObjectLruCache by id and picks the message
 * string, avatar mode, thumbnail and tap target from the item's type. Up to two user names are
 * formatted into that string and marked as bold, clickable spans. Taps go through three shared
 * listeners that read an id from the tapped view's tag and open a post, conversation or profile
 * screen. Those screens are opened by casting the adapter's context to BubblyActivity, so the
 * adapter must be built with one.
 */
package com.garvelin.main.home.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.ClickableSpanText;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.home.conversations.MessageFragment;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.text.ClickPreventableTextView;
import com.garvelin.model.user.ActivityItem;
import com.garvelin.model.user.User;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Utils;

import java.util.ArrayList;

/**
 * Each string is a key into ObjectLruCache, not display text; the row's content is looked up again
 * on every bind.
 */
public class ActivityAdapter extends ArrayAdapter<String> {

    /**
     * Held by reference, so items the caller adds to its own list show up here after
     * notifyDataSetChanged.
     */
    private final ArrayList<String> mActivities;
    private final LayoutInflater mLayoutInflater;

    public ActivityAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        mActivities = objects;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Expects the tag to be a user id String, set either on the avatar or on the row text for
     * follow types; logs an analytic event before opening the profile.
     */
    private View.OnClickListener profileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BubblyApplication.getInstance().logAnalyticEvent("PROFILE_TAP");
            String userId = (String) v.getTag();
            startProfileFragment(userId);
        }
    };

    private View.OnClickListener postListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String postId = (String) v.getTag();
            startPostFragment(postId, false);
        }
    };

    /**
     * The tag is the post id, or the conversation id when the item has no post id, and is passed
     * on as a conversation id.
     */
    private View.OnClickListener privatePostListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String postId = (String) v.getTag();
            startPostFragment(postId, true);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String postId = mActivities.get(position);
        ActivityViewHolder activityViewHolder;

        // A recycled view without a holder tag is inflated again rather than cast, so the cast
        // below only sees views built here.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_activity, parent, false);
            activityViewHolder = new ActivityViewHolder();
            activityViewHolder.tvTextLayout = (LinearLayout)convertView.findViewById(R.id.activity_text_layout);
            activityViewHolder.tvCreatedTime = (TextView)convertView.findViewById(R.id.activity_created_time);
            activityViewHolder.tvText = (ClickPreventableTextView)convertView.findViewById(R.id.activity_text);
            activityViewHolder.rivProfileImage = (ProfileImageView)convertView.findViewById(R.id.activity_profile_image);
            activityViewHolder.postImage = (ImageView)convertView.findViewById(R.id.post_image);
            convertView.setTag(activityViewHolder);
        } else {
            activityViewHolder = (ActivityViewHolder)convertView.getTag();
        }
        // Rows are recycled, so setContent must reset every view it touches (visibility, tags,
        // listeners), not only set new values.
        setContent(activityViewHolder, postId);
        return convertView;
    }

    private void setContent(ActivityViewHolder activityViewHolder, String postId) {

        // The item must already be in the memory cache when its row is bound; the result is used
        // without a null check.
        ActivityItem activity = ObjectLruCache.getActivityFromMemCache(postId);

        activityViewHolder.tvCreatedTime.setText(ContextUtils.getBetterTime(activity.getCreateTime()));

        int resId;
        // COMMENT is the avatar mode for every type that does not set its own, such as new private
        // posts, users added to them and mentions.
        ProfileImageView.ProfileMode mode = ProfileImageView.ProfileMode.COMMENT;
        View.OnClickListener listener = null;

        User userA = activity.getUserA();
        User userB = activity.getUserB();

        String userOne = null;
        String userTwo = null;

        // A non-empty display name wins over the user name; a missing user leaves its name null,
        // which later picks the one-argument string format.
        if (userA != null) {
            if (!Utils.isNullOrEmpty(userA.getDisplayName())) {
                userOne = userA.getDisplayName();
            } else {
                userOne = userA.getUserName();
            }
        }

        if (userB != null) {
            if (!Utils.isNullOrEmpty(userB.getDisplayName())) {
                userTwo = userB.getDisplayName();
            } else {
                userTwo = userB.getUserName();
            }
        }

        // Each branch picks the string and listener and either loads a thumbnail through
        // setupPhoto or hides postImage, so a recycled row never keeps the previous row's image.
        switch (activity.getType()) {
            case ACTIVITY_TYPE_COMMENTS_ON_USER_POST:
                resId = R.string.user_commented_on_your_post;
                listener = postListener;
                setupPhoto(activity, activityViewHolder.postImage);
                break;
            case ACTIVITY_TYPE_USER_ADDED_PP:
                resId = R.string.pp_user_added_to_private_post;
                listener = privatePostListener;
                activityViewHolder.postImage.setVisibility(View.GONE);
                break;
            case ACTIVITY_TYPE_NEW_PP_COMMENT:
                resId = R.string.pp_user_created_comment;
                mode = ProfileImageView.ProfileMode.COMMENT;
                listener = privatePostListener;
                activityViewHolder.postImage.setVisibility(View.GONE);
                break;
            case ACTIVITY_TYPE_LIKE_PP_COMMENT:
                resId = R.string.pp_user_liked_comment;
                mode = ProfileImageView.ProfileMode.LIKE;
                listener = privatePostListener;
                activityViewHolder.postImage.setVisibility(View.GONE);
                break;
            case ACTIVITY_TYPE_SYSTEM:
                resId = R.string.pp_system_warning;
                mode = ProfileImageView.ProfileMode.SYSTEM;
                listener = privatePostListener;
                activityViewHolder.postImage.setVisibility(View.GONE);
                break;
            case ACTIVITY_TYPE_NEW_PP:
                resId = R.string.pp_user_created_private_post;
                listener = privatePostListener;
                activityViewHolder.postImage.setVisibility(View.GONE);
                break;
            case ACTIVITY_TYPE_LIKE_PP:
                resId = R.string.pp_user_liked_private_post;
                mode = ProfileImageView.ProfileMode.LIKE;
                listener = privatePostListener;
                activityViewHolder.postImage.setVisibility(View.GONE);
                break;
            case ACTIVITY_TYPE_LIKES_ON_USER_POST:
                resId = R.string.user_liked_on_your_post;
                mode = ProfileImageView.ProfileMode.LIKE;
                listener = postListener;
                setupPhoto(activity, activityViewHolder.postImage);
                break;
            // The names are swapped so userB's name is the first format argument and userA's the
            // second; the avatar and its tap still use userA.
            case ACTIVITY_TYPE_FOLLOWEE_FOLLOWED_SOMEONE:
                resId = R.string.oneuser_started_following_otheruser;
                String temp = userOne;
                userOne = userTwo;
                userTwo = temp;
                mode = ProfileImageView.ProfileMode.FOLLOW;
                listener = profileListener;
                activityViewHolder.postImage.setVisibility(View.GONE);
                break;
            case ACTIVITY_TYPE_FOLLOWED:
                resId = R.string.someuser_started_following_you;
                mode = ProfileImageView.ProfileMode.FOLLOW;
                listener = profileListener;
                activityViewHolder.postImage.setVisibility(View.GONE);
                break;
            case ACTIVITY_TYPE_POST_IS_SHARED:
                resId = R.string.someone_shared_your_post;
                mode = ProfileImageView.ProfileMode.SHARE;
                listener = postListener;
                setupPhoto(activity, activityViewHolder.postImage);
                break;
            case ACTIVITY_TYPE_RELATED_LIKE:
                // Compares the resolved names, not ids, so two users with the same display name
                // also get the own-post string.
                if (Utils.isStringEqual(userOne, userTwo)) {
                    resId = R.string.user_liked_on_your_own_post;
                } else {
                    resId = R.string.someone_liked_someone_post;
                }
                mode = ProfileImageView.ProfileMode.LIKE;
                listener = postListener;
                setupPhoto(activity, activityViewHolder.postImage);
                break;
            case ACTIVITY_TYPE_RELATED_COMMENT:
                if (Utils.isStringEqual(userOne, userTwo)) {
                    resId = R.string.user_commented_on_their_own_post;
                } else {
                    resId = R.string.someone_commented_on_someone_post;
                }
                listener = postListener;
                setupPhoto(activity, activityViewHolder.postImage);
                break;
            case ACTIVITY_TYPE_MENTION:
                resId = R.string.someone_mentioned_you;
                listener = postListener;
                setupPhoto(activity, activityViewHolder.postImage);
                break;
            case ACTIVITY_TYPE_COMMENT_LIKE:
                resId = R.string.user_liked_your_comment;
                mode = ProfileImageView.ProfileMode.LIKE;
                listener = postListener;
                setupPhoto(activity, activityViewHolder.postImage);
                break;
            // userA is cleared so the avatar gets NONE mode and no tap; listener stays null, so
            // the row text has no tap target either, though the names are still formatted in.
            default:
                resId = R.string.unknown_activity_type;
                userA = null;
                activityViewHolder.postImage.setVisibility(View.GONE);
                break;
        }

        // The id falls back from post id to conversation id; both the layout and the text get the
        // same tag and listener so a tap on either does the same thing.
        if (listener != null) {
            String id = activity.getPostId();
            if (id == null) id = activity.getConversationId();
            // profileListener reads the tag as a user id: the user the avatar opens.
            if (listener == profileListener) id = userA.getId();
            activityViewHolder.tvTextLayout.setTag(id);
            activityViewHolder.tvTextLayout.setOnClickListener(listener);

            activityViewHolder.tvText.setTag(id);
            activityViewHolder.tvText.setOnClickListener(listener);
        } else {
            // Clearing here keeps a recycled row from opening the screen of whatever item it
            // showed before.
            activityViewHolder.tvTextLayout.setTag(null);
            activityViewHolder.tvTextLayout.setOnClickListener(null);
            activityViewHolder.tvText.setTag(null);
            activityViewHolder.tvText.setOnClickListener(null);
        }

        // SPANNABLE plus LinkMovementMethod lets the ClickableSpanText spans inside the text
        // receive taps.
        activityViewHolder.tvText.setText(getProfileLinkedString(resId, userOne, userTwo),
                                          TextView.BufferType.SPANNABLE);
        activityViewHolder.tvText.setMovementMethod(LinkMovementMethod.getInstance());

        if (userA != null) {
            activityViewHolder.rivProfileImage.setMode(mode);
            // The avatar always opens userA's profile, whatever listener the row text uses.
            activityViewHolder.rivProfileImage.setTag(userA.getId());
            activityViewHolder.rivProfileImage.setOnClickListener(profileListener);
        } else {
            activityViewHolder.rivProfileImage.setMode(ProfileImageView.ProfileMode.NONE);
            activityViewHolder.rivProfileImage.setOnClickListener(null);
        }

        activityViewHolder.rivProfileImage.setProfileImages(userA);

    }

    /**
     * Hides the image when the item has no post id or the post is not cached; otherwise it shows
     * the post's image, else the author's background with feed_loading as placeholder, else a
     * default drawable.
     */
    private void setupPhoto(ActivityItem activity, ImageView ivPhoto) {

        String postId = activity.getPostId();

        if (Utils.isNullOrEmpty(postId)) {
            ivPhoto.setVisibility(View.GONE);
        } else {
            BlogPost post = ObjectLruCache.getPostFromMemCache(activity.getPostId());
            if (post == null) {
                ivPhoto.setVisibility(View.GONE);
            } else {
                ivPhoto.setVisibility(View.VISIBLE);
                String photoUrl = post.getImageUrl();
                if (photoUrl == null) {
                    // Assumes every cached post has a user attached.
                    String backgroundUrl = post.getUser().getBackgroundUrl();
                    if (backgroundUrl == null) {
                        NuImageDownloadManager.setImage(null, ivPhoto, chooseDefaultPhoto(post), NuImageDownloadManager.Transform.NONE);
                    } else {
                        NuImageDownloadManager.setImage(backgroundUrl, ivPhoto, 0, R.drawable.feed_loading, NuImageDownloadManager.Transform.NONE);
                    }
                } else {
                    NuImageDownloadManager.setImage(photoUrl, ivPhoto, 0,  NuImageDownloadManager.Transform.NONE);
                }
            }
        }
    }

    /**
     * Picks one of five backgrounds from the post id's hash, so a post gets the same drawable on
     * every bind. Java's % keeps the sign of the hash, so a negative hash gives -4 to -1, matches
     * no case and keeps bg1; e.g. hash 7 gives 2 and bg2, hash -7 gives -2 and bg1.
     */
    private int chooseDefaultPhoto(BlogPost post) {
        int drawableRes = R.drawable.bubbly_bg1;
        int mod = post.getId().hashCode() % 5;
        switch (mod) {
            case 0:
                drawableRes = R.drawable.bubbly_bg5; break;
            case 1:
                break;
            case 2:
                drawableRes = R.drawable.bubbly_bg2; break;
            case 3:
                drawableRes = R.drawable.bubbly_bg3; break;
            case 4:
                drawableRes = R.drawable.bubbly_bg4; break;
        }
        return drawableRes;
    }

    /**
     * Formats the message with one argument when userTwo is null and two otherwise, then styles
     * the first occurrence of each name with a clickable colored span and a bold span.
     */
    private SpannableString getProfileLinkedString(int messageId, String userOne, String userTwo) {
        String str;
        if (userTwo == null) {
            str = getContext().getResources().getString(messageId, userOne);
        } else {
            str = getContext().getResources().getString(messageId, userOne, userTwo);
        }

        SpannableString text = new SpannableString(str);
        ClickableSpanText clickableSpanText;

        int start;
        int length;

        if (userOne != null) {
            // indexOf finds the first match only; if both names are equal, both spans cover the
            // same range.
            start = str.indexOf(userOne);

            // -1 when the formatted text does not contain the name, for example a template that
            // omits that placeholder; no span is added then.
            if (start != -1) {
                length = userOne.length();
                clickableSpanText = new ClickableSpanText(userOne,
                        getContext().getResources().getColor(R.color.at_mention_text_color), "profile");
                text.setSpan(clickableSpanText, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                final StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                text.setSpan(styleSpan, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (userTwo != null) {
            start = str.indexOf(userTwo);

            if (start != -1) {
                length = userTwo.length();
                clickableSpanText = new ClickableSpanText(userTwo,
                        getContext().getResources().getColor(R.color.at_mention_text_color), "profile");
                text.setSpan(clickableSpanText, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                final StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                text.setSpan(styleSpan, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return text;
    }

    /**
     * true opens the message screen with the id as a conversation id, false opens the post screen;
     * both need the context to be a BubblyActivity.
     */
    private void startPostFragment(String postId, boolean pPrivate) {
        if (pPrivate) {
            MessageFragment.start((BubblyActivity) getContext(), postId); //conversation_id
        } else {
            PostFragment.start((BubblyActivity) getContext(), postId, true);
        }
    }

    private void startProfileFragment(String userId) {
        ProfileFragment.startByUserId((BubblyActivity) getContext(), userId);
    }

    /**
     * Created once per inflated row and stored as its tag, so findViewById runs only at inflation.
     */
    static class ActivityViewHolder {
        private LinearLayout tvTextLayout;
        private ClickPreventableTextView tvText;
        private TextView tvCreatedTime;
        private ProfileImageView rivProfileImage;
        private ImageView postImage;
    }
}
