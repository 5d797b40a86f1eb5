/*
 * Renders one post in a feed or detail screen as a FrameLayout and reports taps on it to a
 * PostItemListener. init inflates the row layout and binds its views. setContent then fills every
 * view from a BlogPost through the setup helpers, storing the post or its id in view tags that the
 * click handlers read back. mExpanded is shared by those helpers: setupPlayer may set it from the
 * player bar, so it runs before setupPhoto and before the choice between the compact and expanded
 * action bar. Callers toggle it through animateExpandCollapse or animatePlayerStart, and
 * ExpandAnimation then resizes the photo and player between mDefaultHeight and twice that height.
 */
package com.garvelin.main.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.garvelin.R;
import com.garvelin.audio.Player;
import com.garvelin.c2dm.BubblyNotifications;
import com.garvelin.c2dm.NotificationCloseRunnable;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.main.home.posts.PostPlayerBarView;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.home.search.SearchFragment;
import com.garvelin.main.login.urlparser.BubblyLinkMovement;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.social.FacebookAuthenticationActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.model.user.User;
import com.garvelin.utils.BitmapUtils;
import com.garvelin.utils.Constants;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Instances are reused across posts. mExpanded and celebId keep their previous values whenever a
 * setContent call skips the branch that would overwrite them.
 */
public class PostItemView extends FrameLayout {

    /**
     * Animates one child's layout height between mDefaultHeight and twice that value. It also
     * switches sibling views at construction time, not when the animation ends.
     */
    public class ExpandAnimation extends Animation {
        private final int initialHeight;
        private final View view;
        private final int changeInHeight;

        /**
         * expanded is the state before the toggle. true collapses: with mDefaultHeight 300 and a
         * current height of 600, changeInHeight is -300. false expands: from 300 the change is
         * 2*300-300 = 300, ending at 600. The post must be in the memory cache because its audio
         * URL is read right away.
         */
        public ExpandAnimation(View view, String postId, boolean expanded) {
            this.view = view;
            BlogPost post = ObjectLruCache.getPostFromMemCache(postId);
            // initialHeight is whatever setupPhoto or an earlier animation left in the layout
            // params. The cast requires the view's params to be FrameLayout.LayoutParams.
            FrameLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
            initialHeight = lp.height;
            if (expanded) {
                changeInHeight = mDefaultHeight - initialHeight;
                if (!Utils.isNullOrEmpty(post.getAudioUrl())) {
                    ivStartPlay.setVisibility(View.VISIBLE);
                }
                llPostComment.setVisibility(View.GONE);
                // Collapsing restores the compact action bar; expanding swaps in the expanded bar
                // through setupExpendedView.
                setupPostActionBar(post);
            } else {
                changeInHeight = mDefaultHeight * 2 - initialHeight;
                ivStartPlay.setVisibility(View.GONE);
                setupExpendedView(post);
            }
            // 300 ms, accelerating toward the end.
            setDuration(300);
            setInterpolator(new AccelerateInterpolator());
        }

        /**
         * Grows linearly in interpolated time. Example: initial 300, change 300, interpolatedTime
         * 0.5 gives a height of 450. requestLayout on the parent is what makes each intermediate
         * height appear on screen.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            view.getLayoutParams().height = (int) (initialHeight + changeInHeight * interpolatedTime);
            view.getParent().requestLayout();
        }
    }

    /**
     * Carries the arguments of createPlayNotification onto the UI thread, where Picasso must be
     * called. That call reads mExpanded when it runs, not when the tap happened.
     */
    private class NotificationRunnable implements Runnable {

        BlogPost post;
        /**
         * Boxed, so createPlayNotification's !forceStop would throw on a null value; photoClick
         * always passes a primitive.
         */
        Boolean forceStop = false;

        NotificationRunnable(BlogPost post, Boolean forceStop) {
            this.post = post;
            this.forceStop = forceStop;

        }

        @Override
        public void run() {
            createPlayNotification(post, forceStop);
        }

    }


    /**
     * Every field below is assigned by ButterKnife.inject in init and stays null until then.
     */
    @InjectView(R.id.post_user_name) TextView tvUserName;
    @InjectView(R.id.post_created_time) TextView tvCreatedTime;
    @InjectView(R.id.post_listens) TextView tvListens;
    @InjectView(R.id.post_seen) TextView tvSeen;
    @InjectView(R.id.post_profile_image) ProfileImageView rivProfileImage;
    @InjectView(R.id.post_iv) ImageView ivPhoto; // photo for a post.
    @InjectView(R.id.post_likes) TextView tvLikes;
    @InjectView(R.id.post_comments) TextView tvComments;
    @InjectView(R.id.post_shares) TextView tvShares;
    @InjectView(R.id.post_EditDelete) TextView tvEditDelete;
    @InjectView(R.id.post_text) TextView tvText;
    @InjectView(R.id.post_shared_by) TextView tvSharedBy;
    @InjectView(R.id.post_voice_start) ImageView ivStartPlay;
    @InjectView(R.id.post_image_only) ImageView ivImageOnly;
    @InjectView(R.id.post_lock) TextView tvPostLock;
    @InjectView(R.id.attached_file) ImageView ivAttachedFile;
    @InjectView(R.id.share) ImageView ivShare;
    @InjectView(R.id.post_photo_layout) View photoLayout;
    @InjectView(R.id.post_media_player) PostPlayerBarView ppvMediaPlayer;
    @InjectView(R.id.ll_post_action) LinearLayout llPostAction;
    @InjectView(R.id.ll_post_comment) LinearLayout llPostComment;
    @InjectView(R.id.post_voice) TextView tvVoice;
    @InjectView(R.id.post_keyboard) TextView tvKeyboard;
    @InjectView(R.id.post_sticker) TextView tvSticker;
    @InjectView(R.id.post_distance) TextView tvDistance;
    @InjectView(R.id.post_fbshare)TextView fbshare;

    /**
     * Set by setContent. Most click handlers null-check it, but the attached-file listener and
     * animateExpandCollapse call it directly, so setContent must run before those paths.
     */
    private PostItemListener mPostItemListener;
    /**
     * Null when the view comes from one of the AttributeSet or plain constructors; every check
     * here compares against DETAILS, so null behaves like NORMAL.
     */
    private PostFeature mPostFeature;
    /**
     * True while the photo area is at double height. It is written by setupPlayer for audio posts
     * and by the two animate methods.
     */
    private boolean mExpanded = false;
    /**
     * Collapsed photo and player height in pixels, from R.dimen.photo_height; the expanded height
     * is always twice this.
     */
    private int mDefaultHeight;
    /**
     * Set by likesClick while expanded, passed to the player bar by the next setupPlayer call on
     * an audio post, and cleared there.
     */
    private boolean actionBarPressed = false;
    /**
     * One-shot flag: setContent consumes it on the first bind and resets it, so rebinding the same
     * view does not start playback again.
     */
    private boolean autoplay = false;
    /**
     * User id of a post author whose user has a product; lockClick opens that profile instead of
     * the purchase screen.
     */
    private String celebId = null;

    /**
     * Only DETAILS changes behaviour in this class; NORMAL and NEARBY are handled alike here.
     */
    public enum PostFeature {
        NORMAL, DETAILS, NEARBY
    }

    /**
     * Copies the post text on long press. The tag holds the post id written by setupText, and the
     * post is looked up in the memory cache. Returning false when no tag is set lets the long
     * press be handled elsewhere.
     */
    private OnLongClickListener textListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getTag() == null) {
                return false;
            }
            BlogPost post = ObjectLruCache.getPostFromMemCache(v.getTag().toString());
            ContextUtils.copyContent(post.getText());
            return true;
        }
    };

    /**
     * Purpose : To initialize a PostItem.
     */
    public PostItemView(Context context, PostFeature postFeature) {
        super(context);
        this.mPostFeature = postFeature;
        init();
    }

    /**
     * Purpose : To initialize a PostItem with autoplay.
     */
    public PostItemView(Context context, PostFeature postFeature, Boolean autoplay) {
        // autoplay is unboxed on assignment, so it must not be null.
        super(context);
        this.mPostFeature = postFeature;
        this.autoplay = autoplay;
        init();
    }

    /**
     * The layout-inflation constructors leave mPostFeature null and autoplay false.
     */
    public PostItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PostItemView(Context context) {
        super(context);
        init();
    }

    /**
     * Purpose : To initate butterknife, and set profilemodeis always viewmode.
     */
    private void init() {
        // Attaches the layout to this view; inject must come after, since it searches this view
        // for the ids.
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_post_2, this);
        ButterKnife.inject(this, this);
        theme.setVoicePost(fbshare);

        rivProfileImage.setMode(ProfileImageView.ProfileMode.VIEW);

        // getDimension returns pixels as a float; the cast truncates, for example 300.7 becomes
        // 300.
        mDefaultHeight = (int) getResources().getDimension(R.dimen.photo_height);
    }

    /**
     * Purpose : To layout the posts for the feed.
     */
    public void setContent(BlogPost post, boolean showDistance, PostItemListener listener) {
        this.mPostItemListener = listener; // callbacks for clicks on this post
        ivShare.setTag(post);

        // Setting up profiles.
        User postUser = post.getUser();
        // With no user the name and its tag are both empty, so userNameClick reports an empty id.
        // Otherwise the display name wins and the user name is the fallback.
        if (postUser == null) {
            tvUserName.setText("");
            tvUserName.setTag("");
        } else {
            if (!Utils.isNullOrEmpty(post.getUser().getDisplayName())) {
                tvUserName.setText(post.getUser().getDisplayName());
            } else {
                tvUserName.setText(post.getUser().getUserName());
            }
            tvUserName.setTag(post.getUser().getUserId());
        }

        // Setting up post last modified time.
        String ts = post.getSharedTime();
        if (Utils.isNullOrEmpty(ts)) {
            ts = post.getCreateTime();
        }
        tvCreatedTime.setText(ContextUtils.getBetterTime(ts));

        // Setting up like, comment, share,
        setupPostActionBar(post);
        setupText(post);
        setupSharedBy(post);

        // Must run before setupPhoto and the expanded check below, because it can change mExpanded
        // for audio posts.
        setupPlayer(post); // uses photoLayout....
        setupListenCount(post);
        setupProfilePhoto(post);
        setupDistance(post, showDistance);

        setupPhoto(post);
        if (theme.getCloseGroup()) {
            setupFileAttached(post);
            sutUpView(post); // Set the photolayout to gone or visible.
            setUpSeenView(post);
        }

        // Collapsed feed rows hide the comment bar; expanded rows and the DETAILS screen get the
        // expanded action bar instead.
        if (!mExpanded && mPostFeature != PostFeature.DETAILS) {
            llPostComment.setVisibility(View.GONE);
        } else {
            setupExpendedView(post);
        }

        // If auto play this post
        if (autoplay == true) {
            autoplay(post);
            autoplay = false;
        }
        // Locked posts hide the actions and text and show the lock. Subscribed upload posts still
        // hide the action bar, matching setupPlayer.
        if(!post.isSubscribed()){
            llPostAction.setVisibility(GONE);
            tvText.setVisibility(GONE);
            tvPostLock.setVisibility(VISIBLE);
        } else {
            llPostAction.setVisibility(VISIBLE);

            if(post instanceof UploadBlogPost){
                llPostAction.setVisibility(GONE);
            }

            tvPostLock.setVisibility(GONE);
        }

        // When the post has no user, celebId and the comment bar keep their state from the
        // previous post shown in this view.
        User user = post.getUser();
        if (user != null) {
            if (user.getProduct() != null) {
                celebId = user.getUserId();
            } else {
                celebId = null;
            }
            // Status 1 only fills the voice, keyboard and sticker labels and tags; whether the bar
            // is visible was already decided above.
            if (post.getPostCommentStatus() == 1) {
                setupPostCommentBar(post);
            } else {
                setupPostCommentBarHide(post);
            }
        }
    }

    /**
     * Only subscribed posts with an audio URL reach the player bar's autoplay.
     */
    public void autoplay(BlogPost post) {
        if (post.isSubscribed() && !Utils.isNullOrEmpty(post.getAudioUrl())) {
            ppvMediaPlayer.autoplay();
        }
    }

    /**
     * Called only when theme.getCloseGroup() is true, so otherwise tvSeen keeps the visibility
     * from the layout or a previous bind.
     */
    private void setUpSeenView(BlogPost post) {
        tvSeen.setVisibility(View.VISIBLE);
        tvSeen.setText(Integer.toString(post.getSeenCount()));
    }

    /**
     * A distance of -1 counts as no distance. When no distance is shown, a 4 dp bottom padding is
     * added in its place.
     */
    private void setupDistance(BlogPost post, boolean showDistance) {
        if (post.getDistance() != -1 && showDistance) {
            setPadding(0, 0, 0, 0);
            tvDistance.setVisibility(View.VISIBLE);
            tvDistance.setText(Utils.getBetterDistance(post.getDistance()));
        } else {
            setPadding(0, 0, 0, ContextUtils.convertDpToPixel(getContext(), 4));
            tvDistance.setVisibility(GONE);
        }
    }

    private void setupExpendedView(BlogPost post) {
        setupExpendingPostActionBar(post);
    }

    /**
     * One label is reused: each setSpan adds another ImageSpan over the first character before the
     * next setText. The three tags hold the post id that voiceClick, keyboardClick and
     * stickerClick pass to the listener.
     */
    private void setupPostCommentBar(BlogPost post) {
        Spannable label = new SpannableString("i  ");

        label.setSpan(new ImageSpan(getContext(), R.drawable.extended_ico_mic_normal, ImageSpan.ALIGN_BASELINE), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvVoice.setTag(post.getId());
        tvVoice.setText(label);

        label.setSpan(new ImageSpan(getContext(), R.drawable.extended_ico_keyboard_normal, ImageSpan.ALIGN_BASELINE),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvKeyboard.setTag(post.getId());
        tvKeyboard.setText(label);

        label.setSpan(new ImageSpan(getContext(), R.drawable.extended_ico_sticker_normal, ImageSpan.ALIGN_BASELINE), 0,
                1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSticker.setTag(post.getId());
        tvSticker.setText(label);

        // tvText also gets the id here so textClick works for posts whose text setupText did not
        // tag.
        tvText.setTag(post.getId());
    }

    private void setupPostCommentBarHide(BlogPost post) {
        llPostComment.setVisibility(View.GONE);
    }

    /**
     * Purpose : To setup the post player.
     * - if audio post, then show playstart and player.
     * - otherwise hide them, and show the image-only icon when no file is attached.
     */
    private void setupPlayer(BlogPost post) {
        String audioUrl = post.getAudioUrl(); // get the voice memo.
        String fileUrl = post.getFileUrl(); // get the attached file.
        // The whole post goes in the tag because photoClick needs its audio and image URLs, not
        // just the id.
        photoLayout.setTag(post);
        ppvMediaPlayer.setClickable(true);
        // Clickability is restored on every bind because the upload branch below turns photoLayout
        // off for a reused view.
        photoLayout.setClickable(true);

        tvLikes.setClickable(true);
        tvComments.setClickable(true);
        tvShares.setClickable(true);
        if (Utils.isNullOrEmpty(audioUrl)) {
            ivStartPlay.setVisibility(View.GONE);

            if (Utils.isNullOrEmpty(fileUrl)) {
                ivImageOnly.setVisibility(View.VISIBLE);
            } else {
                ivImageOnly.setVisibility(View.GONE);
            }

            ppvMediaPlayer.setVisibility(View.GONE);

            // Upload posts without audio still show the player bar, with no photo layout passed,
            // and keep their action bar hidden.
            if(post instanceof UploadBlogPost){
                photoLayout.setClickable(false);
                llPostAction.setVisibility(View.GONE);
                ppvMediaPlayer.setVisibility(View.VISIBLE);
                ppvMediaPlayer.setContent(post, null, actionBarPressed);
            }
        } else {
            ivStartPlay.setVisibility(View.VISIBLE);
            ivImageOnly.setVisibility(View.GONE);

            ppvMediaPlayer.setVisibility(View.VISIBLE);
            // The player bar decides the expanded state for audio posts; actionBarPressed is
            // handed over once and then cleared.
            mExpanded = ppvMediaPlayer.setContent(post, photoLayout, actionBarPressed);

            actionBarPressed = false;
        }
    }

    /**
     * With no user, the tag and images from the previous post stay on the reused view.
     */
    private void setupProfilePhoto(BlogPost post) {
        User postUser = post.getUser();
        if (postUser != null) {
            rivProfileImage.setTag(postUser.getUserId());
            rivProfileImage.setProfileImages(postUser, ProfileImage.ImageType.COMMENT_IMAGE_SIZE);
        }
    }

    // If just like, comment, share.
    private void setupPostActionBar(BlogPost post) {
        // The negative top margin pulls the bar 37 dp up over the bottom of the photo; at density
        // 2.0 that is -74 px. Semi-transparent backgrounds with white text keep it readable on the
        // image.
        float scale = this.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (-37 * scale);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parms.setMargins(0, dpAsPixels, 0, 0);
        llPostAction.setLayoutParams(parms);
        tvLikes.setBackgroundColor(getResources().getColor(R.color.black30));
        tvComments.setBackgroundColor(getResources().getColor(R.color.black30));
        tvShares.setBackgroundColor(getResources().getColor(R.color.black30));

        tvLikes.setTextColor(Color.WHITE);
        tvComments.setTextColor(Color.WHITE);
        tvShares.setTextColor(Color.WHITE);

        // Likes and shares are tagged with the post and comments with its id; the handlers cast to
        // exactly these types.
        tvLikes.setTag(post);
        setupPostActionBar(post.getLikeCount(), post.isLiked() ? R.drawable.extended_ico_like_selected
                : R.drawable.white_ico_like_normal, tvLikes, post.isLiked() ? R.color.like_color : R.color.white);
        tvComments.setTag(post.getId());
        setupPostActionBar(post.getCommentCount(), R.drawable.white_ico_comments_normal, tvComments, R.color.white);
        tvShares.setTag(post);
        setupPostActionBar(post.getShareCount(),
                post.isShared() ? R.drawable.extended_ico_rebubble_selected : R.drawable.white_ico_rebubble_normal,
                tvShares, post.isShared() ? R.color.rebubble_color : R.color.white);

        // Only the post's original owner sees the edit/delete option.
        if (post.isOriginalOwner()) {
            tvEditDelete.setVisibility(View.VISIBLE);
            tvEditDelete.setTag(post);
            setupEditDeleteOption(tvEditDelete);
        } else {
            tvEditDelete.setVisibility(View.GONE);
        }

            setupFbShareOption(fbshare);
            fbshare.setTag(post);
    }

    /**
     * The first of three spaces is replaced by the edit icon; the other two give spacing.
     */
    private void setupEditDeleteOption(TextView tv){
        Spannable label = new SpannableString("   ");
        label.setSpan(new ImageSpan(getContext(), R.drawable.white_ico_edit_normal, ImageSpan.ALIGN_BASELINE), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(label);
    }

    private void setupFbShareOption(TextView tv){
        Spannable label = new SpannableString("   ");
        label.setSpan(new ImageSpan(getContext(), R.drawable.white_ico_fb_normal, ImageSpan.ALIGN_BASELINE), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(label);
    }

    /**
     * The expanded bar sits below the photo with no overlap, on gray backgrounds with dark text.
     */
    private void setupExpendingPostActionBar(BlogPost post) {
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parms.setMargins(0, 0, 0, 0);
        llPostAction.setLayoutParams(parms);
        tvLikes.setBackgroundColor(getResources().getColor(R.color.premium_celeb_gray));
        tvComments.setBackgroundColor(getResources().getColor(R.color.premium_celeb_gray));
        tvShares.setBackgroundColor(getResources().getColor(R.color.premium_celeb_gray));

        tvLikes.setTextColor(getResources().getColor(R.color.dark_gray));
        tvComments.setTextColor(getResources().getColor(R.color.dark_gray));
        tvShares.setTextColor(getResources().getColor(R.color.dark_gray));

        tvLikes.setTag(post);
        tvComments.setTag(post.getId());
        tvShares.setTag(post);

        // In DETAILS the like button shows only its icon (count 0), and the comments slot shows
        // the like count as plural text with no icon. commentsClick in DETAILS then opens the list
        // of users who liked the post.
        if (mPostFeature == PostFeature.DETAILS) {
            setupPostActionBar(0, post.isLiked() ? R.drawable.extended_ico_like_selected
                    : R.drawable.extended_ico_like_normal, tvLikes, post.isLiked() ? R.color.like_color
                    : R.color.dark_gray);
            setupPostActionBar(post.getLikeCount(), -1, tvComments, R.color.dark_gray);
            llPostComment.setVisibility(View.GONE);
            if (mExpanded) {
                ivStartPlay.setVisibility(View.GONE);
            }
        } else {
            setupPostActionBar(post.getLikeCount(), post.isLiked() ? R.drawable.extended_ico_like_selected
                    : R.drawable.extended_ico_like_normal, tvLikes, post.isLiked() ? R.color.like_color
                    : R.color.dark_gray);
            setupPostActionBar(post.getCommentCount(), R.drawable.extended_ico_comment_normal, tvComments,
                    R.color.dark_gray);
            // show the comment box only when the post comment status is get enabled
            if (post.getPostCommentStatus() == 1) {
                llPostComment.setVisibility(View.VISIBLE);
            }
            ivStartPlay.setVisibility(View.GONE);
        }
        setupPostActionBar(post.getShareCount(),
                post.isShared() ? R.drawable.extended_ico_rebubble_selected : R.drawable.extended_ico_rebubble_normal,
                tvShares, post.isShared() ? R.color.rebubble_color : R.color.dark_gray);
    }

    /**
     * A count of 0 shows the icon alone. Otherwise the icon replaces the first of three leading
     * spaces, so 12 renders as the icon, two spaces and "12". resId -1 drops the icon and uses
     * plural text instead, such as three spaces plus the like_number plural for 3.
     */
    private void setupPostActionBar(int count, int resId, TextView tv, int colorRes) {

        Spannable label;
        if (count == 0)
            label = new SpannableString("i  ");
        else
            label = new SpannableString("   " + String.valueOf(count));

        if (resId == -1) {
            label = new SpannableString("   "
                    + getResources().getQuantityString(R.plurals.like_number, count, count));
        } else {
            label.setSpan(new ImageSpan(getContext(), resId, ImageSpan.ALIGN_BASELINE), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(label);
        tv.setTextColor(getResources().getColor(colorRes));
    }

    /**
     * Purpose : To setup text for the post.
     */
    private void setupText(BlogPost post) {

        // Trimming only decides visibility; the untrimmed text is what gets styled and shown.
        String text = Utils.safetrim(post.getText());
        if (!Utils.isNullOrEmpty(text)) { // Checks if string contains empty content or not "" or ''.
            tvText.setVisibility(View.VISIBLE);
            Context context = getContext();
            Intent intent = SearchFragment.getHashIntent(context, null, post.getId()); // allows you to go to search fragment.
            // getStyledString receives the search intent built for this post id.
            BubblyTextUtils.getStyledString(context, tvText, post.getText(), intent);
            // The id tag serves both textClick and the long-press copy listener.
            tvText.setTag(post.getId());
            tvText.setOnLongClickListener(textListener);
            tvText.setMovementMethod(BubblyLinkMovement.getInstance());
        } else {
            tvText.setVisibility(View.GONE);
        }
    }

    private void setupSharedBy(BlogPost post) {
        if (post.getSharedBy() != null) {
            tvSharedBy.setVisibility(View.VISIBLE);
            // Two leading spaces before the label; the first is replaced by the rebubble icon
            // below.
            String preString = "  " + getContext().getResources().getString(R.string.shared_by_person) + " ";
            SpannableString ss;
            if (Utils.isNullOrEmpty(post.getSharedBy().getDisplayName())) {
                ss = new SpannableString(preString + post.getSharedBy().getUserName());

            } else {
                ss = new SpannableString(preString + post.getSharedBy().getDisplayName());
            }

            // Only the name part after preString is clickable. The host context must be a
            // BubblyActivity, or this cast throws.
            UsernameClickableTextSpan textSpan = new UsernameClickableTextSpan((BubblyActivity) getContext(), post
                    .getSharedBy().getId());
            ss.setSpan(textSpan, preString.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ImageSpan(getContext(), R.drawable.ico_rebubble_bottom_normal, ImageSpan.ALIGN_BASELINE), 0,
                    1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvSharedBy.setText(ss, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod is what lets the clickable span receive taps.
            tvSharedBy.setMovementMethod(LinkMovementMethod.getInstance());

        } else {
            tvSharedBy.setVisibility(View.GONE);
        }
    }

    private void sutUpView(BlogPost post) {
        String audioUrl = post.getAudioUrl();
        String photoUrl = post.getImageUrl();
        String text = post.getText();
        String fileurl = post.getFileUrl();

        // Without an image the photo area is hidden and the action bar's margin reset to 0,
        // undoing the -37 dp overlap set by setupPostActionBar.
        if (Utils.isNullOrEmpty(photoUrl)) {
            photoLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            parms.setMargins(0, 0, 0, 0);
            llPostAction.setLayoutParams(parms);
            llPostAction.invalidate();
        } else {
            photoLayout.setVisibility(View.VISIBLE);
        }

        // Upload posts always keep the photo area visible, since their player bar lives inside it.
        if(post instanceof UploadBlogPost){
            photoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new click listener is installed on every bind so it captures the current post.
     */
    private void setupFileAttached(final BlogPost post) {

        ivAttachedFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPostItemListener.fileClick(post.getFileUrl());
            }
        });
        String FileUrl = post.getFileUrl();
        // A null URL hides the icon, but an empty one reaches the checks below and shows the
        // generic icon.
        if (FileUrl == null) {
            ivAttachedFile.setVisibility(View.GONE);
        } else {
            // Pick the icon from the file extension.
            if (FileUrl.lastIndexOf('.') < 0) {
                ivAttachedFile.setImageResource(R.drawable.other);
            } else if (FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("pdf")) {
                ivAttachedFile.setImageResource(R.drawable.pdf);
            } else if (FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("doc")) {
                ivAttachedFile.setImageResource(R.drawable.doc);
            } else if (FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("xls")) {
                ivAttachedFile.setImageResource(R.drawable.xls);
            } else if (FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("jpg")
                    | FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("jpeg")
                    | FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("png")) {
                ivAttachedFile.setImageResource(R.drawable.image);
            } else if (FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("txt")) {
                ivAttachedFile.setImageResource(R.drawable.text_file);
            } else if (FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("zip")) {
                ivAttachedFile.setImageResource(R.drawable.zip);
            } else if (FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("ppt")) {
                ivAttachedFile.setImageResource(R.drawable.ppt);
            } else if (FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("vlc")
                    | FileUrl.substring(FileUrl.lastIndexOf('.')).substring(1).toLowerCase().contains("mp4")) {
                ivAttachedFile.setImageResource(R.drawable.video);
            } else {
                ivAttachedFile.setImageResource(R.drawable.other);
            }
            ivAttachedFile.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Purpose : To only crop of the image.
     */
    void CropImage(BlogPost post) {

        String photoUrl = post.getImageUrl();
        if (post.getUser() == null) {// If user is null
            // No user: a bundled background chosen from the post id, cropped to fill.
            NuImageDownloadManager.setImage(null, ivPhoto, chooseDefaultPhoto(post),
                    NuImageDownloadManager.Transform.CENTER_CROP);
        } else if (photoUrl == null) { // If there is no image.
            // No post image: the author's background URL with a loading drawable, or the bundled
            // default when that is null too.
            String backUrl = post.getUser().getBackgroundUrl();
            if (backUrl == null) {
                NuImageDownloadManager.setImage(null, ivPhoto, chooseDefaultPhoto(post),
                        NuImageDownloadManager.Transform.CENTER_CROP);
            } else {
                NuImageDownloadManager.setImage(backUrl, ivPhoto, 0, R.drawable.feed_loading,
                        NuImageDownloadManager.Transform.CENTER_CROP);
            }
        } else { // We have a photo.
            NuImageDownloadManager.setImage(photoUrl, ivPhoto, 0, NuImageDownloadManager.Transform.CENTER_CROP);
        }
    }

    /**
     * Purpose : To not crop of the image and just fit it according to the screen.
     */
    void FullImage(BlogPost post) {

        String photoUrl = post.getImageUrl();
        // Same choice of source as CropImage, but the image is shown without a transform.
        if (post.getUser() == null) {// If user is null
            NuImageDownloadManager.setImage(null, ivPhoto, chooseDefaultPhoto(post),
                    NuImageDownloadManager.Transform.NONE);
        } else if (photoUrl == null) { // If there is no image.
            String backUrl = post.getUser().getBackgroundUrl();
            if (backUrl == null) {
                NuImageDownloadManager.setImage(null, ivPhoto, chooseDefaultPhoto(post),
                        NuImageDownloadManager.Transform.NONE);
            } else {
                NuImageDownloadManager.setImage(backUrl, ivPhoto, 0, R.drawable.feed_loading,
                        NuImageDownloadManager.Transform.NONE);
            }
        } else { // We have a photo.
            NuImageDownloadManager.setImage(photoUrl, ivPhoto, 0, NuImageDownloadManager.Transform.NONE);
        }
    }

    /**
     * Sets the height in the layout params before layout, which is the value ExpandAnimation later
     * reads as its start. Collapsed feed rows also hide the share icon.
     */
    private void setupPhoto(BlogPost post) {
        if (!mExpanded && mPostFeature != PostFeature.DETAILS) {
            FullImage(post);
            ivShare.setVisibility(View.GONE);
            ivPhoto.getLayoutParams().height = mDefaultHeight;
            ppvMediaPlayer.getLayoutParams().height = mDefaultHeight;
        } else {
            // Expanded rows and DETAILS use double height, such as 600 px for a default of 300.
            ivPhoto.getLayoutParams().height = mDefaultHeight * 2;
            ppvMediaPlayer.getLayoutParams().height = mDefaultHeight * 2;

            FullImage(post);
        }
    }

    /**
     * Picks a default background picture for a post without a photo.
     */
    private int chooseDefaultPhoto(BlogPost post) {

        int defaultPhoto = R.drawable.bubbly_bg1;
        int defaultPhotoNumber = 0;
        try {
            // Java's % keeps the sign, so a negative hash gives -1 to -4, which matches no case
            // and leaves bubbly_bg1. Example: a hash of 12 gives 2, so bubbly_bg2; a hash of -7
            // gives -2, so bubbly_bg1.
            defaultPhotoNumber = Integer.valueOf(post.getId().hashCode()) % 5;
        } catch (NullPointerException ex) {
            defaultPhotoNumber = Integer.valueOf(post.hashCode()) % 5;
        }
        switch (defaultPhotoNumber) {
            case 0:
                defaultPhoto = R.drawable.bubbly_bg5;
                break;
            case 1:
                defaultPhoto = R.drawable.bubbly_bg1;
                break;
            case 2:
                defaultPhoto = R.drawable.bubbly_bg2;
                break;
            case 3:
                defaultPhoto = R.drawable.bubbly_bg3;
                break;
            case 4:
                defaultPhoto = R.drawable.bubbly_bg4;
                break;
        }
        return defaultPhoto;

    }

    /**
     * The listen count only shows for posts that have audio.
     */
    private void setupListenCount(BlogPost post) {
        if (!Utils.isNullOrEmpty(post.getAudioUrl())) {
            tvListens.setText(String.valueOf(post.getListenCount()));
            tvListens.setVisibility(View.VISIBLE);
        } else {
            tvListens.setVisibility(View.GONE);
        }
    }

    /**
     * Purpose : What will happen if someone clicks on it.
     */
    @OnClick(R.id.post_lock)
    public void lockClick(View view) {

        Context context = getContext();

        // celebId is set in setContent only when the author has a product. Without it the purchase
        // screen opens; with it, the author's profile opens.
        if (celebId == null) {
            PremiumPurchaseActivity.start(context);
        } else {
            if (context instanceof BubblyActivity) {
                ProfileFragment.startByUserId((BubblyActivity) context, celebId);
            } else {
                Logger.w(this, "View is not being hosted inside a BubblyActivity - cannot show Celebrity profile");
            }
        }

    }

    @OnClick(R.id.post_likes)
    public void likesClick(View view) {
        // The tag is the post stored at bind time, so its liked flag reflects the last setContent
        // call.
        BlogPost post = (BlogPost) view.getTag();
        if (mPostItemListener != null && post.isSubscribed()) {

            // Marks the press so the next setupPlayer for an audio post passes true to the player
            // bar.
            if(mExpanded){
                actionBarPressed = true;
            }

            mPostItemListener.likesClick(post.getId(), post.isLiked());

        }
    }

    @OnClick(R.id.post_comments)
    public void commentsClick(View view) {
        if (mPostItemListener != null) {
            if (mPostFeature == PostFeature.DETAILS) {
                BubblyApplication.getInstance().logAnalyticEvent("EXPAND_LIKECOUNT");
                // In DETAILS this slot shows the like count, so the tap opens the list of users
                // who liked the post. The host must be a BubblyActivity.
                String postid = (String) view.getTag();
                UserListFragment.startLiked((BubblyActivity) getContext(), postid);
            } else {
                mPostItemListener.postClick((String) view.getTag(), PostItemListener.CommentType.NONE);
            }
        }
    }

    @OnClick(R.id.post_shares)
    public void rebubbleClick(View view) {
        // The current shared flag is passed so the listener knows whether to share or unshare.
        BlogPost post = (BlogPost) view.getTag();
        if (post.getId() != null && mPostItemListener != null && post.isSubscribed()) {
            mPostItemListener.rebubbleClick(post.getId(), post.isShared());
        }
    }

    @OnClick(R.id.post_EditDelete)
    public void EditDeleteClick(View view) {
        BlogPost post = (BlogPost) view.getTag();
        if (post.getId() != null && mPostItemListener != null) {
            mPostItemListener.editDeleteClick(post.getId());
        }
    }

    // share on fb button click.
    @OnClick(R.id.post_fbshare)
    public void FbClick(View view){

        // While Facebook publish permission still needs a step, only the authentication screen
        // starts and nothing is shared; the user has to tap again. The host must be an Activity.
        if(FacebookAuthenticationActivity.getNextFBStep(Constants.PUBLISH_PERMISSIONS) != FacebookAuthenticationActivity.FBSteps.NONE){
            FacebookAuthenticationActivity.start((Activity) getContext(), Constants.PUBLISH_PERMISSIONS);
        } else{
            BlogPost post = (BlogPost) view.getTag();
            if(post.getId() != null && mPostItemListener != null && post.isSubscribed()){
                mPostItemListener.fbbuttonclk(post.getId(), false);
            }
        }
    }

    @OnClick(R.id.post_voice)
    public void voiceClick(View view) {
        if (mPostItemListener != null) {
            // The tag is the post id set by setupPostCommentBar.
            mPostItemListener.postClick((String) view.getTag(), PostItemListener.CommentType.VOICE);
        }
    }

    @OnClick(R.id.post_keyboard)
    public void keyboardClick(View view) {
        if (mPostItemListener != null) {
            mPostItemListener.postClick((String) view.getTag(), PostItemListener.CommentType.TEXT);
        }
    }

    @OnClick(R.id.post_sticker)
    public void stickerClick(View view) {
        if (mPostItemListener != null) {
            mPostItemListener.postClick((String) view.getTag(), PostItemListener.CommentType.STICKER);
        }
    }

    @OnClick(R.id.post_text)
    public void textClick(View view) {
        if (mPostItemListener != null) {
            mPostItemListener.postClick((String) view.getTag(), PostItemListener.CommentType.NONE);
        }
    }

    @OnClick(R.id.post_profile_image)
    public void profileImageClick(View view) {
        if (mPostItemListener != null) {
            // The tag is the author's user id from setupProfilePhoto.
            mPostItemListener.profileClick((String) view.getTag());
        }
    }

    @OnClick(R.id.post_user_name)
    public void userNameClick(View view) {
        if (mPostItemListener != null) {
            // The tag is the author's user id, or an empty string when the post had no user.
            mPostItemListener.profileClick((String) view.getTag());
        }
    }

    @OnClick(R.id.share)
    public void SharePicClick(View view) {

        if (mPostItemListener != null) {
            // The tag is the post set at the start of setContent; only posts with an image URL are
            // shared.
            BlogPost post = (BlogPost) view.getTag();
              if (post.getImageUrl() != null) {
                  mPostItemListener.SharePic(post.getImageUrl());
            }
        }
    }

    @OnClick(R.id.post_photo_layout)
    public void photoClick(View view) {
        if (mPostItemListener != null) {
            BlogPost post = (BlogPost) view.getTag();
            String currentAudio = post.getAudioUrl();
            // lastAudio is the last URL the shared player played. Cases: a post without audio
            // always expands. A post whose audio matches lastAudio expands and keeps its
            // notification. A post with different audio skips the expand and closes the
            // notification.
            String lastAudio = Player.getInstance().getLastPlayedAudio();
            boolean sameAudio = false;
            boolean isPlayingSth = false;
            boolean isCurrentAudio = false;

            if (Utils.isNullOrEmpty(currentAudio) == false) {
                isCurrentAudio = true;
            }
            if (Utils.isNullOrEmpty(lastAudio) == false) {
                isPlayingSth = true;
            }
            if (isCurrentAudio == true && Utils.isStringEqual(currentAudio, lastAudio)) {
                sameAudio = true;
            }

            // Only when there is no currently-playing audio or is playing the same audio, expands/contracts.
            if (isCurrentAudio == false || sameAudio == true) {
                // A post without an id stops here, before any notification work.
                if (post.getId() == null)
                    return;
                mPostItemListener.photoClick(post.getId(), isCurrentAudio, this);
            }

            // Also, create a status capsule at the notification bar to indicate the current-playing audio.
            if (isCurrentAudio == true || isPlayingSth == true) {
                boolean forceStop = false;
                if (isCurrentAudio == false || sameAudio == false) {
                    // Close the notification unless this post's audio was the one already playing.
                    forceStop = true;
                }
                // post() queues the runnable, so createPlayNotification reads mExpanded after the
                // listener has handled this tap.
                post(new NotificationRunnable(post, forceStop));

            }

        }
    }

    /**
     * Purpose : To manage the player notifications.
     */
    public void createPlayNotification(BlogPost post, Boolean forceStop) {
        // Only an expanded, not force-stopped view shows the notification; it needs a non-null
        // post user.
        if (mExpanded && !forceStop) {
            String photoUrl = post.getImageUrl();
            String backUrl = post.getUser().getBackgroundUrl();
            final String username = post.getUser().getUserName();
            final String uuid = post.getUuID();
            // Picasso calls back on success only. A failed load leaves no notification, since both
            // other callbacks are empty.
            final Target target = new Target() {

                public Bitmap bmp;

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom arg1) {
                    bmp = bitmap;

                    Bitmap stopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_noti_stop);
                    BubblyNotifications.createPlayerNotification(getContext(), uuid, username, bmp, stopBitmap);
                }

                @Override
                public void onBitmapFailed(Drawable arg0) {

                }

                @Override
                public void onPrepareLoad(Drawable arg0) {

                }

            };

            // Load the post photo, else the user's background, else a default picture for the notification.
            if (photoUrl != null) {
                Picasso.with(getContext()).load(photoUrl).into(target);
            } else if (backUrl != null) {
                Picasso.with(getContext()).load(backUrl).into(target);
            } else {
                Bitmap bmp = BitmapUtils.decodeSampledBitmapFromResource(getContext(), R.drawable.bubbly_bg2);
                Bitmap stopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_noti_stop);
                BubblyNotifications.createPlayerNotification(getContext(), uuid, username, bmp, stopBitmap);
            }
        } else { // Otherwise, close the player notification.
            // Closing runs on a new thread with the view's context.
            new Thread(new NotificationCloseRunnable(getContext())).start();
        }

    }

    /**
     * Purpose : Called by post fragment/adapter whenever it detects a click on a post thumbnail image.
     * Initiates the expand/collapse animation process on the thumbnail.
     */
    public void animateExpandCollapse(String postId) {
        // Both animations receive the state before the toggle. Each constructor reruns the same
        // visibility and action bar setup, so that work happens twice with the same result.
        ivPhoto.startAnimation(new ExpandAnimation(ivPhoto, postId, mExpanded));
        ppvMediaPlayer.startAnimation(new ExpandAnimation(ppvMediaPlayer, postId, mExpanded));
        mExpanded = !mExpanded;
        // Seen counts are only reported when the row expands, never on collapse.
        if(mExpanded){
            mPostItemListener.SeenCount(postId);
            BlogPost post = ObjectLruCache.getPostFromMemCache(postId);
        }

        // Runs after the toggle, so it sees the new state.
        setUpShare(postId);
    }

    /**
     * Purpose : To setup if we should share the image.
     */
    void setUpShare(String postId){
        BlogPost post = ObjectLruCache.getPostFromMemCache(postId);

        // The share icon only appears on expanding an image post without audio; collapsing always
        // hides it.
        if(mExpanded){
            if(Utils.isNullOrEmpty(post.getAudioUrl()) && !Utils.isNullOrEmpty(post.getImageUrl())){
                ivShare.setVisibility(VISIBLE);
            }
        } else {
            ivShare.setVisibility(View.GONE);
        }
    }

    /**
     * Called by post fragment/adapter whenever it detects a click on the player bar's play/pause button.
     * Shows or hides the play-start icon and toggles the expanded state.
     */
    public void animatePlayerStart(String postId) {
        BlogPost post = ObjectLruCache.getPostFromMemCache(postId);
        // Reads the state before the toggle. Expanded with audio shows the start icon; collapsed
        // hides it. No height change happens here.
        if (mExpanded) {
            if (!Utils.isNullOrEmpty(post.getAudioUrl())) {
                ivStartPlay.setVisibility(View.VISIBLE);
            }
        } else {
            ivStartPlay.setVisibility(View.GONE);
        }
        mExpanded = !mExpanded;

    }
}
