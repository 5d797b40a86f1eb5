/*
 * Renders one comment row: author name, relative time, like count, text or sticker animation, and
 * an optional audio player. setContent binds a Comment and its BlogPost and must run before any
 * click handler fires, since the handlers read the stored post, sticker and tags. Tapping the
 * likes area sends a like request and updates the count at once. LikeCommentListener then puts the
 * server's state back on screen, or undoes the change on error, but only while this view still
 * shows that comment. Sticker playback goes through a shared AnimationViewManager, and finishing
 * is reported back through onPlaybackFinish.
 */
package com.garvelin.main.home.posts;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.post.CommentGenericParser;
import com.garvelin.api.post.LikeCommentRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.BubblyTextUtils;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.home.search.SearchFragment;
import com.garvelin.main.login.urlparser.BubblyLinkMovement;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.Comment;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.user.User;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.stickers.AnimationView;
import com.garvelin.stickers.AnimationViewManager;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

/**
 * Displays a single comment
 * 
 */
public class CommentItemView extends RelativeLayout implements AnimationView.StickerPlaybackFinish {

	/**
	 * The inflater is taken from this view's own context when the layout is inflated.
	 */
	private LayoutInflater mLayoutInflater;
	/**
	 * Shared manager that registers this row's AnimationView in init and starts sticker playback
	 * in togglePlayback.
	 */
	private AnimationViewManager mManager;
	private TextView tvUserName;
	private TextView tvCreatedTime;
	private FrameLayout flCreatedTimeLayout;
	private LinearLayout tvUserNameLayout;
	private TextView tvText;
	private TextView tvLikes;
	private FrameLayout flLikesLayout;
	private ProfileImageView rivProfileImage;
	private RelativeLayout rlTextLayout;
	private CommentPlayerView cpvMediaPlayer;
	private View mPlayerPlaceholder;
	private AnimationView mAnimationView;
	private ImageButton mBtnPlay;
	/**
	 * Sticker of the currently bound comment; togglePlayback passes it to the manager, so it must
	 * be set by setContent first.
	 */
	private Sticker mSticker;
	/**
	 * Post of the currently bound comment; the likes listener uses its subscription and paywall
	 * flags to choose what a tap does.
	 */
	private BlogPost mPost;

	/**
	 * A tap on the likes area takes one of three paths. A subscribed post likes or unlikes the
	 * comment. A celebrity-paywalled post opens its author's profile. Anything else, including no
	 * bound post, opens the premium purchase screen.
	 */
	private OnClickListener likesListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPost != null && mPost.isSubscribed()) {

				// The comment id comes from the tag setContent put on the likes layout, and the
				// comment itself is looked up in the in-memory cache.
				String commentId = (String) v.getTag();
				Comment comment = ObjectLruCache.getCommentFromMemCache(commentId);
				// The request is sent before the local toggle. The count and colour change at
				// once, and LikeCommentListener later confirms or reverts them.
				RequestBuilder.request(new LikeCommentRequest(comment, mPost.getId()))
						.parsedBy(new CommentGenericParser()).notifying(new LikeCommentListener(comment)).within(CommentItemView.this)
						.go();
				// Example: 5 likes, not liked. The count becomes 6, the view is selected and the
				// text turns white. toggleLiked then marks the comment liked.
				if (comment.isLiked()) {
					comment.setLikeCount(comment.getLikeCount() - 1);
					tvLikes.setText(String.valueOf(comment.getLikeCount()));
					tvLikes.setSelected(false);
					tvLikes.setTextColor(getResources().getColor(R.color.orange));
				} else {
					comment.setLikeCount(comment.getLikeCount() + 1);
					tvLikes.setText(String.valueOf(comment.getLikeCount()));
					tvLikes.setSelected(true);
					tvLikes.setTextColor(getResources().getColor(android.R.color.white));
				}
				comment.toggleLiked();
			} else if (mPost != null && mPost.isCelebrityPaywalled()) {
				Context context = getContext();
				if (context instanceof BubblyActivity) {
					ProfileFragment.startByUser((BubblyActivity) context, mPost.getUser());
				} else {
					Logger.w(this, "View is not displayed inside a BubblyActivity: Can't show Celebrity Profile");
				}
			} else {
				PremiumPurchaseActivity.start(getContext());
			}
		};
	};

	public CommentItemView(Context context) {
		super(context);
	}

	public CommentItemView(Context context, AttributeSet attribs) {
		super(context, attribs);
	}

	/**
	 * Only this constructor inflates the layout and wires the views; the other two leave every
	 * view field unset.
	 */
	public CommentItemView(Context context, AnimationViewManager pManager) {
		super(context);
		mManager = pManager;
		init(context);
	}

	private void init(Context context) {
		if (mLayoutInflater == null) {
			mLayoutInflater = LayoutInflater.from(context);
		}
		mLayoutInflater.inflate(R.layout.list_item_comment, this);
		tvUserNameLayout = (LinearLayout) findViewById(R.id.comment_user_name_layout);
		tvUserName = (TextView) findViewById(R.id.comment_user_name);
		tvCreatedTime = (TextView) findViewById(R.id.comment_created_time);
		flCreatedTimeLayout = (FrameLayout) findViewById(R.id.comment_created_time_layout);
		tvText = (TextView) findViewById(R.id.comment_text);
		tvLikes = (TextView) findViewById(R.id.comment_likes);
		flLikesLayout = (FrameLayout) findViewById(R.id.comment_likes_layout);
		rivProfileImage = (ProfileImageView) findViewById(R.id.comment_profile_image);
		rlTextLayout = (RelativeLayout) findViewById(R.id.comment_rl_text);

		cpvMediaPlayer = (CommentPlayerView) findViewById(R.id.comment_media_player);
		mPlayerPlaceholder = findViewById(R.id.comment_player_placeholder);
		mAnimationView = (AnimationView) findViewById(R.id.animationView);
		// Registering the view with the manager lets the manager control this sticker's playback
		// along with the others it holds.
		mManager.addAnimationView(mAnimationView);
		mAnimationView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePlayback();

			}
		});
		mBtnPlay = (ImageButton) findViewById(R.id.animationPlay);
		mBtnPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePlayback();
			}
		});
	}

	/**
	 * Stops the sticker if it is playing and shows the play icon. Otherwise the manager plays the
	 * current sticker and the stop icon is shown.
	 */
	public void togglePlayback() {

		if (mAnimationView.ifPlaying()) {
			mAnimationView.stopRendering();
			mBtnPlay.setImageResource(R.drawable.button_small_play);
		} else {
			mManager.playAnimationView(mAnimationView, mSticker);
			mBtnPlay.setImageResource(R.drawable.button_small_stop);

		}
	}

	public void setContent(final Comment comment, BlogPost pPost) {

		// A null comment is logged, and the likes, text and audio parts are hidden. The name, time
		// and image keep whatever an earlier binding set.
		if (comment == null) {
			Logger.logException(new NullPointerException("Null comment passed to CommentItemView"));

			mPlayerPlaceholder.setVisibility(GONE);
			cpvMediaPlayer.setVisibility(GONE);
			cpvMediaPlayer.stopAnimation();
			tvLikes.setVisibility(GONE);
			rlTextLayout.setVisibility(GONE);

		} else {
			this.mPost = pPost;
			if (!Utils.isNullOrEmpty(comment.getUser().getDisplayName())) {
				tvUserName.setText(comment.getUser().getDisplayName());
			} else {
				tvUserName.setText(comment.getUser().getUserName());
			}
			tvLikes.setText(String.valueOf(comment.getLikeCount()));
			// The id tag serves two purposes: the likes listener reads it to find the comment, and
			// LikeCommentListener compares against it to check that the row was not rebound
			// meanwhile.
			flLikesLayout.setTag(comment.getId());
			flLikesLayout.setOnClickListener(likesListener);

			tvLikes.setVisibility(VISIBLE);
			if (comment.isLiked()) {
				tvLikes.setSelected(true);
				tvLikes.setTextColor(getResources().getColor(android.R.color.white));
			} else {
				tvLikes.setSelected(false);
				tvLikes.setTextColor(getResources().getColor(R.color.orange));
			}
			tvCreatedTime.setText(ContextUtils.getBetterTime(comment.getCreateTime()));

			String text = comment.getText();
			mSticker = comment.getSticker();
			// The text area is hidden only when there is neither text nor a sticker.
			if (Utils.isNullOrEmpty(text) && mSticker == null) {
				rlTextLayout.setVisibility(GONE);
			} else {
				rlTextLayout.setVisibility(VISIBLE);
				tvText.setTag(text);

				// Only a complete sticker is animated. An incomplete one falls through and shows
				// its name as text while it downloads.
				if (mSticker != null && mSticker.isComplete()) {
					// The visibility checks switch between sticker and text mode only when the
					// mode actually changes, so a reused row keeps the right set of views.
					if (mAnimationView.getVisibility() != VISIBLE) {
						mAnimationView.setVisibility(VISIBLE);
						mAnimationView.setOnStickFinishListener(this);
						mBtnPlay.setVisibility(VISIBLE);
						mBtnPlay.setFocusable(false);
						tvText.setVisibility(GONE);
					}
					mAnimationView.setupSticker(mSticker);
				} else {
					if (mAnimationView.getVisibility() == VISIBLE) {
						mAnimationView.setVisibility(GONE);
						mBtnPlay.setVisibility(GONE);
						mBtnPlay.setFocusable(false);
						tvText.setVisibility(VISIBLE);
					}

					// Plain text is styled with a hashtag search intent scoped to the post id, and
					// link taps are handled by the custom movement method.
					if (mSticker == null) {
						Intent hashIntent = SearchFragment.getHashIntent(getContext(), null, mPost.getId());

						BubblyTextUtils.getStyledString(getContext(), tvText, text, hashIntent);
						tvText.setMovementMethod(BubblyLinkMovement.getInstance());

					} else {
						tvText.setText(mSticker.getName());
						// Queues the incomplete sticker for download; the row shows only its name
						// until a later bind finds it complete.
						StickerManager.getInstance().addDownload(mSticker);
					}
				}
			}

			// Without audio the player is hidden, and the time and name areas share the row with
			// weights 3 and 4. With audio both take weight 2, which leaves room for the player.
			// The player is rebound in both cases.
			if (comment.getAudioUrl() == null) {
				mPlayerPlaceholder.setVisibility(GONE);
				cpvMediaPlayer.setVisibility(GONE);
				LinearLayout.LayoutParams createdTimeParams = (LinearLayout.LayoutParams) flCreatedTimeLayout.getLayoutParams();
				createdTimeParams.weight = 3f;
				flCreatedTimeLayout.setLayoutParams(createdTimeParams);
				LinearLayout.LayoutParams userNameParams = (LinearLayout.LayoutParams) tvUserNameLayout.getLayoutParams();
				userNameParams.weight = 4f;
				tvUserNameLayout.setLayoutParams(userNameParams);
				cpvMediaPlayer.stopAnimation();
				cpvMediaPlayer.setContent(comment);
			} else {
				mPlayerPlaceholder.setVisibility(VISIBLE);
				cpvMediaPlayer.setVisibility(VISIBLE);
				LinearLayout.LayoutParams createdTimeParams = (LinearLayout.LayoutParams) flCreatedTimeLayout.getLayoutParams();
				createdTimeParams.weight = 2f;
				flCreatedTimeLayout.setLayoutParams(createdTimeParams);
				LinearLayout.LayoutParams userNameParams = (LinearLayout.LayoutParams) tvUserNameLayout.getLayoutParams();
				userNameParams.weight = 2f;
				tvUserNameLayout.setLayoutParams(userNameParams);
				cpvMediaPlayer.startAnimation();
				cpvMediaPlayer.setContent(comment);
			}

			User commentUser = comment.getUser();
			rivProfileImage.setProfileImages(commentUser);

			// Both the profile image and the user name open the author's profile. Only the image
			// tap also logs the PROFILE_TAP analytics event.
			rivProfileImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					BubblyApplication.getInstance().logAnalyticEvent("PROFILE_TAP");
					startProfileActivity(comment.getUser().getId());
				}
			});
			tvUserName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					startProfileActivity(comment.getUser().getId());
				}
			});
		}
	}

	private void startProfileActivity(String userId) {
		ProfileFragment.startByUserId((BubblyActivity) getContext(), userId);
	}

	/**
	 * Called when sticker playback finishes. Posting to the button queues the icon reset onto the
	 * view's UI thread.
	 */
	@Override
	public void onPlaybackFinish() {
		if (mBtnPlay != null) {
			mBtnPlay.post(new Runnable() {

				@Override
				public void run() {
					mBtnPlay.setImageResource(R.drawable.button_small_play);
				}
			});
		}

	}

	/**
	 * Handles the like request's result. Because rows are reused, it changes the like views only
	 * when the likes layout's tag still equals this comment's id.
	 */
	private class LikeCommentListener extends SingleObjectParseCompletedListener<String> {

		private Comment mComment;

		/**
		 * The string passed to the superclass names the field the parser reads the result from.
		 */
		LikeCommentListener() {
			super("comment");
		}

		LikeCommentListener(Comment comment) {
			this();
			mComment = comment;
		}

		@Override
		public void onError(Context context, int error) {
			// The change shown at tap time is undone when the server refuses it.
			if (mComment != null) {
				// Undoes the tap-time change. Example: a comment liked at 6 goes back to 5 and
				// unliked, and the view turns orange and unselected again.
				if (mComment.isLiked()) {
					mComment.setLikeCount(mComment.getLikeCount() - 1);
				} else {
					mComment.setLikeCount(mComment.getLikeCount() + 1);
				}
				mComment.toggleLiked();
				if (mComment.getId() != null && mComment.getId().equals(flLikesLayout.getTag())) {
					tvLikes.setText(String.valueOf(mComment.getLikeCount()));
					tvLikes.setSelected(mComment.isLiked());
					tvLikes.setTextColor(mComment.isLiked() ? getResources().getColor(android.R.color.white)
							: getResources().getColor(R.color.orange));
				}
			}
			// A block by the comment's author and an invalid id get their own messages. Any other
			// error code goes to the superclass handling.
			if (error == ErrorCodes.SERVER_577_BLOCKED_BY_USER) {
				Toaster.toast(R.string.action_blocked_message);
			} else if (error == ErrorCodes.SERVER_518_INVALID_ID) {
				Toaster.toastLong(R.string.like_the_comment_failed);
			} else {
				super.onError(context, error);
			}
		}

		@Override
		public void onReceived(Context context, String commentId) {
			// The server returns only the comment id. The count and liked state are read from the
			// cached comment, which the tap already changed.
			Comment comment = ObjectLruCache.getCommentFromMemCache(commentId);
			if (comment == null || commentId == null || !commentId.equals(flLikesLayout.getTag())) {
				return;
			}
			tvLikes.setText(String.valueOf(comment.getLikeCount()));
			if (comment.isLiked()) {
				tvLikes.setSelected(true);
			} else {
				tvLikes.setSelected(false);
			}
		}
	};

}
