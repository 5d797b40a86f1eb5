/*
 * Shows one post and its comments in a pull-to-refresh list, with a bottom bar for adding voice,
 * text or sticker comments. The list is driven by mDataItems, a list of id strings shared with the
 * adapter: the post id first, then an optional related card id, then comment ids, which the
 * adapter resolves through the memory cache. onCreateView starts getPostAsync, whose
 * UpdateFeedListener rereads the post, may fetch a related card, and then calls getCommentsAsync,
 * whose listener rebuilds mDataItems. Post and comment deletion share deletePostAsync and
 * DeletePostListener, which branch on whether a comment id was given. Scroll gestures on the list
 * slide the bottom bar through slideAnimator.
 */
package com.garvelin.main.home.posts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.analytics.ABTestManager;
import com.garvelin.api.post.AlsoLikedGetRequest;
import com.garvelin.api.post.CommentAddRequest;
import com.garvelin.api.post.CommentGenericParser;
import com.garvelin.api.post.CommentsGenericParser;
import com.garvelin.api.post.CommentsGetRequest;
import com.garvelin.api.post.FeedGetRequest;
import com.garvelin.api.post.PostDeleteRequest;
import com.garvelin.api.post.PostGenericParser;
import com.garvelin.api.post.PostGetRequest;
import com.garvelin.api.post.PostsGenericParser;
import com.garvelin.api.post.PostsGetRequest;
import com.garvelin.api.user.AlsoFollowedGetRequest;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.audio.Player;
import com.garvelin.components.animators.BottomSliderAnimator;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.ScrollUpDownListener;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.BasePostItemListenerImpl;
import com.garvelin.main.home.GenericPostAdapter;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.PostItemListener;
import com.garvelin.main.home.PostItemView;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.home.search.SearchFragment;
import com.garvelin.main.login.urlparser.DeepLinks;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.record.RecordVoiceActivity;
import com.garvelin.main.record.TextBlogActivity;
import com.garvelin.main.record.TextCommentActivity;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.main.shared.SinglePhotoActivity;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.Comment;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.GenericParser;
import com.garvelin.net.HttpCache;
import com.garvelin.net.OnlyValidCallBackPragma;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.RequestImpl;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.stickers.AnimationViewManager;
import com.garvelin.stickers.StickerManager;
import com.garvelin.stickers.StickerWindow;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public class PostFragment extends BubblyFragment {
	private String mPostId;
	private BlogPost mBlogPost;
	private PullToRefreshListViewWithPop mPullRefreshListView;
	private PostAdapter mPostAdapter;
	/**
	 * Same instance is handed to PostAdapter, so every change here followed by
	 * notifyDataSetChanged redraws the list. Index 0 holds the post id, index 1 the card id when
	 * one is present, and the rest are comment ids.
	 */
	private ArrayList<String> mDataItems = new ArrayList<String>();
	/**
	 * One UUID is kept for a sticker comment request until its listener's onFinally clears it, so
	 * a new sticker sent while a request is pending reuses the same UUID.
	 */
	private String mUUID = null;
	private AnimationViewManager mAnimationViewManager;
	private StickerWindow mStickerWindow;
	/**
	 * Item ids for the comment context menu built in onCreateContextMenu and handled in
	 * onContextItemSelected.
	 */
	public static final int COMMENT_DELETE_ITEMID = 1231232;
    public static final int COMMENT_COPY_ITEMID = 1231234;
    private MenuItem mTrashMenuItem;
    /**
     * Id of a related post or user picked from an also-liked or also-followed response. It stays
     * null until AlsoGetListener sets it, and once set, getAlsoLiked and getAlsoFollowed send no
     * further requests.
     */
    private String mCardId;
    private Comment mComment;
    /**
     * True only when the post was cached at onCreate and its message type equals "system" ignoring
     * case; onCreateView then disables bottom bar sliding.
     */
    private boolean mSystem;

	/**
	 * Request code for the edit screen. onActivityResult treats every other request code as a
	 * posted comment.
	 */
	public static final int EDIT_POST= 123;
	public static final int Text_POST = 124;

	private LinearLayout mBottomBar;
	/**
	 * Moves the bottom bar in response to the scroll and fling callbacks in scrollHandler.
	 */
	@PersistentField
	private BottomSliderAnimator slideAnimator = new BottomSliderAnimator();

	/**
	 * Read once when the fragment is constructed. A value of 1 selects a related-post card, 2 a
	 * related-user card, and any other value shows no card.
	 */
	private int postCardValue = ABTestManager.getInstance().getPostCardValueDynamic();


    /**
     * Opens the post with auto-play requested. The flag is set on the instance rather than in the
     * Bundle, and onCreate overrides it when the post is already cached.
     */
    public static void start(FragmentActivity act, String postId, boolean addBack) {
		Bundle args = new android.os.Bundle();
		args.putString("post_id", postId);
        PostFragment postFragment = new PostFragment();
		postFragment.mAutoPlayPost = true;
		BubblyFragment.start(act, postFragment, args, PHONE_FRAGMENT_ID, addBack);

	}

    /**
     * Delegates with autoPlay true.
     */
    public static void start(FragmentActivity act, String postId, boolean addBack, PostItemListener.CommentType commentType) {
        start(act, postId, addBack, commentType, true);
    }

    /**
     * The comment type is stored on the instance and consumed once in onCreateView, which clicks
     * the matching bottom-bar button.
     */
    public static void start(FragmentActivity act, String postId, boolean addBack, PostItemListener.CommentType commentType, boolean autoPlay) {
        Bundle args = new android.os.Bundle();
        args.putString("post_id", postId);
        PostFragment postFragment = new PostFragment();
        postFragment.autoComment = commentType;
        postFragment.mAutoPlayPost = autoPlay;
        BubblyFragment.start(act, postFragment, args, PHONE_FRAGMENT_ID, addBack);
    }

	private boolean mAutoPlayPost = false;
    private PostItemListener.CommentType autoComment = PostItemListener.CommentType.NONE;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every start method puts "post_id" into the arguments, so getArguments is non-null for
		// fragments created through them.
		mPostId = this.getArguments().getString("post_id");
		if (mPostId != null) {
			// When the post is already in memory, its id is listed right away so the adapter can
			// show it before the network response arrives.
			mBlogPost = ObjectLruCache.getPostFromMemCache(mPostId);
			mSystem = (mBlogPost != null && mBlogPost.getMessageType() != null &&
                    mBlogPost.getMessageType().equalsIgnoreCase("system"));
			if (mBlogPost != null) {
				mDataItems.add(mPostId);
				// Auto-play is turned on only for someone else's post when the stored deep link
				// does not contain "comments". For example, a link whose text contains "comments"
				// turns it off even for another user's post.
				if(!mBlogPost.getUser().getUserId().equals(mBubblyApplication.getCurrentUserId())
						&& !(DeepLinks.deeplinkUri != null && DeepLinks.deeplinkUri.toString().matches("(.*)comments(.*)"))){
					mAutoPlayPost = true;
				} else {
					mAutoPlayPost = false;
				}
			}
		}
        // Created here because onCreateView, onPause, onResume and onDestroy all forward to the
        // sticker window.
        mAnimationViewManager = new AnimationViewManager();
        mStickerWindow = new StickerWindow(mBubblyActivity, mAnimationViewManager,
                windowInterface);
        
		//This is a fragment with menu inside actionbar
		setHasOptionsMenu(true);
   }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The edit screen's result triggers a refresh only when it returns RESULT_OK with a true
    	// "result" extra.
    	if(requestCode == EDIT_POST) {
    		getBubblyActivity();
			if(resultCode == BubblyActivity.RESULT_OK){
				//get all from intent
				Boolean result = data.getBooleanExtra("result", false);
				if(result){
					refreshListener.onRefresh(mPullRefreshListView);
				}
			}
    	} 
		else{
            // Reloads only the comments, with no sticker to focus.
            Logger.d(this, "Received notification that a comment has been posted");
            getCommentsAsync(false, null);
		}
    }

	@Override
	public void onPause() {
		super.onPause();
		// Detaches the back press and sticker download listeners so the activity and sticker
		// manager stop calling into a paused fragment. onResume registers both again.
		this.mBubblyActivity.setBackPressListener(null);
		mAnimationViewManager.stopAnimation();
		StickerManager.getInstance().setOnStickerDownloadedListener(null);
        mStickerWindow.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        mStickerWindow.onDestroy();
	}
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_post, container, false);

		mPullRefreshListView = (PullToRefreshListViewWithPop) v.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(refreshListener);
		mPullRefreshListView.setOnItemClickListener(itemClickListener);
		// The adapter gets mDataItems itself, not a copy, so the listeners below update it in
		// place.
		mPostAdapter = new PostAdapter(mBubblyActivity, mAnimationViewManager,mDataItems);

		mPostAdapter.setPostItemListener(new FeedPostItemListener(mPostAdapter, this));
		Logger.d(this, "mAutoPlayPost: " + mAutoPlayPost);
		mPullRefreshListView.setEnabled(false);//we take care the touch event
		// The flag is cleared after use, so a later onCreateView for this instance does not
		// auto-play again unless onCreate sets the flag again.
		if (mAutoPlayPost) {
		    mPostAdapter.setAutoPlay(true, null);
			mAutoPlayPost = false;
		}

		// Restores the card layout when the view is rebuilt after a card id was already fetched.
		if(mCardId != null){
			mPostAdapter.setPostCard(postCardValue);
		}

		mPullRefreshListView.setAdapter(mPostAdapter);
		// Always fetches the post, even when it was cached, so comments and the card are loaded
		// through UpdateFeedListener.
		getPostAsync(false, null);
		//set bottombar view
		mBottomBar = (LinearLayout) v.findViewById(R.id.post_bottom_bar);
		slideAnimator.setAnimated(mBottomBar);
		if (mBlogPost != null){
			// Status 0 hides the bar and stops sliding, and 1 shows it. Any other value, or a post
			// not yet cached, leaves the bar as the layout defines it.
			if (mBlogPost.getPostCommentStatus() == 0){
				mBottomBar.setVisibility(View.GONE);
				slideAnimator.setEnabled(false);
			} else if (mBlogPost.getPostCommentStatus() == 1){
				mBottomBar.setVisibility(View.VISIBLE);
				slideAnimator.setEnabled(true);
			}
		}
		final ImageButton mButtonStickerComment = (ImageButton) v.findViewById(R.id.post_bottom_btn_sticker);
		final ImageButton mButtonTextComment = (ImageButton) v.findViewById(R.id.post_bottom_btn_keyboard);
		// Text comments can start only while the bar is visible, so a hidden bar on posts with
		// comment status 0 blocks them.
		mButtonTextComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBottomBar.getVisibility() == View.VISIBLE){
					logAnalyticEvent("COMMENTBAR_TEXT_TAP");
					startComment();
				}
			}
		});

		final ImageButton mButtonVoice = (ImageButton) v.findViewById(R.id.post_bottom_btn_voice);
		// Applies the same three-way gate as startComment and startShare: a paywalled celebrity
		// post opens the author's profile, a subscribed user records a reply, and anyone else goes
		// to the purchase screen.
		mButtonVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBlogPost != null){
					logAnalyticEvent("COMMENTBAR_VOICE_TAP");

					if(mBlogPost.isCelebrityPaywalled()){
						ProfileFragment.startByUser(mBubblyActivity, mBlogPost.getUser());
					} else if(mBlogPost.isSubscribed()){
						RecordVoiceActivity.startRecord(mBubblyActivity, PostFragment.this, mBlogPost.getId(), null, null, false);
					} else {
						PremiumPurchaseActivity.start(mBubblyActivity);
					}
				}
			}
		});

		if (mBubblyActivity instanceof HomeActivity) {
			((HomeActivity) mBubblyActivity).setNonTopNaviActionBar();
			mBubblyActivity.invalidateOptionsMenu();
		}

		// Turns vertical drags and flings into scrollHandler calls, which move the bottom bar.
		final GestureDetectorCompat mDetector = new GestureDetectorCompat(mBubblyActivity,new ScrollUpDownListener
                (scrollHandler));
		// Up or cancel ends the drag so the animator can settle the bar. Returning false leaves
		// normal list scrolling and clicks in place.
		mPullRefreshListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        slideAnimator.finishMovement();
                        break;
                    }
                }

				mDetector.onTouchEvent(event);
				return false;
			}
		});
		// The inner ListView gets the same handling as the wrapper above.
		mPullRefreshListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case (MotionEvent.ACTION_UP) : {
						slideAnimator.finishMovement();
						break;
					}
					case (MotionEvent.ACTION_CANCEL) : {
						slideAnimator.finishMovement();
						break;
					}
				}

				mDetector.onTouchEvent(event);
				return false;
			}
		});


		// Registered on the inner ListView so long presses on rows reach onCreateContextMenu.
		registerForContextMenu(mPullRefreshListView.getRefreshableView());
        // The sticker window is attached to the bottom bar.
        mStickerWindow.onCreateView(inflater, container, mBottomBar);
        if (mSystem) {
            //remove slider from system posts.
            slideAnimator.setEnabled(false);
        }
        // A requested comment type is acted on once, after all buttons exist. performClick runs
        // the same checks as a real tap, and autoComment is reset so a rebuilt view does not
        // repeat it.
        if (autoComment == PostItemListener.CommentType.VOICE) {
            mButtonVoice.performClick();
            autoComment = PostItemListener.CommentType.NONE;
        }

        if (autoComment == PostItemListener.CommentType.TEXT) {
            mButtonTextComment.performClick();
            autoComment = PostItemListener.CommentType.NONE;
        }

        // The sticker button is clicked after a 1000 ms delay. autoComment is reset right away,
        // and the posted Runnable still clicks once.
        if (autoComment == PostItemListener.CommentType.STICKER) {
            Handler handle = new Handler();
            handle.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mButtonStickerComment.performClick();
                }
            }, 1000);
            autoComment = PostItemListener.CommentType.NONE;
        }

        return v;
	}

	
	/*
	 * Shows the edit menu item only to the owner of the post.
	 */
	private void checkIfEnableTrash() {
		// The menu item is null until onCreateOptionsMenu runs. UpdateFeedListener calls this
		// again once the post loads, because the menu may be built first.
		if (mTrashMenuItem != null)
			mTrashMenuItem.setVisible ( mBlogPost != null && mBlogPost.isOwner());
	}

	/**
     * Override Fragments method
     */
    @Override
	public void onResume() {
		super.onResume();
		//Update stickers after download
		StickerManager.getInstance().setOnStickerDownloadedListener(new StickerDownloadedListener());
		// The back key first goes to backPressListener, which gives the sticker window and the
		// back-url dialog a chance to consume it.
		this.mBubblyActivity.setBackPressListener(backPressListener);
		if (mBubblyActivity instanceof HomeActivity) {
			((HomeActivity) mBubblyActivity).setNonTopNaviActionBar();
		}
		this.mBubblyActivity.setTitleText(R.string.post);

		// Logged on every resume, including a return from a child screen.
		logAnalyticEvent("POST_VIEW");

        mStickerWindow.onResume();
	}

	/***************** ACTION BAR Menu *********************************/

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.post_fragment_menu, menu);
		// This is the post edit item; checkIfEnableTrash controls whether it shows.
		mTrashMenuItem = menu.findItem(R.id.single_post_edit);

		checkIfEnableTrash();
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Share is marked as handled even when the post is not loaded and nothing happens. The
		// edit branch leaves handled false, so the superclass also receives that item.
		if(item.getItemId() == R.id.single_post_share){
			if (mBlogPost != null)
				startShare();
			handled = true;
		} else if (item.getItemId() == R.id.single_post_edit){
			showPostEditOptions(this.getBubblyActivity());
		}
		if (!handled){
			handled = super.onOptionsItemSelected(item);
		}
        return handled;
    }

	/**
	 * Needs mBlogPost to be loaded, which checkIfEnableTrash ensures by showing the menu item only
	 * for a loaded post the user owns. Edit is offered for unshared posts or shared posts whose
	 * original owner is the user; delete for unshared posts or posts the current user shared.
	 */
	private void showPostEditOptions(final BubblyActivity mActivity){
		ArrayList<String> items = new ArrayList<String>();
		Resources res = mActivity.getResources();
		 Boolean editPostAdded = false;
		 Boolean deletePostAdded = false;
		if ((!mBlogPost.isShared()) || (mBlogPost.isShared() && mBlogPost.isOriginalOwner())){
			items.add(res.getString(R.string.edit_post));
			editPostAdded = true;
		}
		// Compares the sharer's id to the current user's id using String.matches, which takes the
		// current id as a regular expression.
		if ((!mBlogPost.isShared()) || (mBlogPost.isShared() && (mBlogPost.getSharedBy().getUserId()
				.matches(mBubblyApplication.getCurrentUserId())))) {
			items.add(res.getString(R.string.delete));
			deletePostAdded = true;
		}

		items.add(res.getString(R.string.cancel));
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String> ( mActivity, android.R.layout.select_dialog_item, items);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		final Boolean finalEditPostAdded = editPostAdded;
		final Boolean finalDeletePostAdded = deletePostAdded;
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Row indexes shift with the offered items. For example, a post the user shared
				// but did not write lists [Delete, Cancel]: row 0 deletes, and row 1 is Cancel and
				// does nothing because the edit flag is false.
				switch (item) {
					case 0: // Handle Edit Post Message
						if (finalEditPostAdded) {
							editPost();
						} else if (finalDeletePostAdded) {
							deletePostAsync(null);
						}
						break;

					case 1:
						if (finalEditPostAdded && finalDeletePostAdded) {
							deletePostAsync(null);
						}
						break;

					case 2:
						break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * The edit screen loads the post from its "post_id" extra. Playback stops before the screen
	 * opens, and its result comes back as EDIT_POST.
	 */
	private void editPost() {
		Intent intent = new Intent(getBubblyActivity(), TextBlogActivity.class);
		intent.putExtra("post_type", "post_type_edit");

		intent.putExtra("edit_post", true);
		intent.putExtra("post_id", mPostId );

		if(mBlogPost != null) {
			Player.getInstance().stop();
			startActivityForResult(intent, EDIT_POST );
		}
	}

	/**
	 * Applies the same paywall and subscription gate as the voice button, and opens the text
	 * comment screen only for subscribers.
	 */
	private void startComment(){
		if (mBlogPost != null) {
			if(mBlogPost.isCelebrityPaywalled()){
				ProfileFragment.startByUser(mBubblyActivity, mBlogPost.getUser());
			} else if(mBlogPost.isSubscribed()){
				TextCommentActivity.startPublicComment(this, mBlogPost.getId());
			} else {
				PremiumPurchaseActivity.start(mBubblyActivity);
			}
		}
	}

	/**
	 * Callers must check that mBlogPost is non-null first; onOptionsItemSelected does.
	 */
	private void startShare(){
		if(mBlogPost.isCelebrityPaywalled()){
			ProfileFragment.startByUser(mBubblyActivity, mBlogPost.getUser());
		} else if(mBlogPost.isSubscribed()){
			sendShareIntent();
		} else {
			PremiumPurchaseActivity.start(mBubblyActivity);
		}
	}

    private void sendShareIntent() {

      StringBuilder  sb = new StringBuilder();
		// The share link is the web base URL, "/", the author's user name, "/posts/", and the post
		// id. For user "u1" and post "42" it ends in "/u1/posts/42".
		String url = mBubblyApplication.getNetClient().getNetworkConfig().getWebBaseUrl() +
				"/" +
				mBlogPost.getUser().getUserName() + "/posts/" + mBlogPost.getId();
		sb.append(this.getResources().getString( R.string.share_default_text, url ));

		Logger.d ( this, "share url " + sb.toString() );

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String strSub = this.getResources().getString(R.string.share_subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSub);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
		startActivity(sharingIntent);

    }
	/**
	 *  *********************** API CALLS **************************************
	 */
	private final PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		// Pull-to-refresh stops playback and reruns the whole chain: post, then card, then
		// comments.
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			Player.getInstance().stop();
			getPostAsync( false, null );
		}
	};

	/**
	 * The sticker flag and text pass through UpdateFeedListener to GetCommentsListener, so the
	 * newly added sticker comment can be found, auto-played and scrolled to.
	 */
	public void getPostAsync(final boolean pIfStickerUpdate, final String pStickerText){
		RequestBuilder.request ( new PostGetRequest(mPostId) )
        .parsedBy ( new PostGenericParser())
        .notifying ( new UpdateFeedListener( pIfStickerUpdate, pStickerText ) )
        .within ( this )
        .go ();
	}

    private void getCommentsAsync(final boolean pIfStickerUpdate, final String pStickerText){
		RequestBuilder.request ( new CommentsGetRequest(mPostId) )
        .parsedBy ( new CommentsGenericParser())
        .notifying (new GetCommentsListener( pIfStickerUpdate, pStickerText ) )
        .within ( this )
        .go ();
	}

	/**
	 * Skipped once a card id exists, so a later refresh keeps the same card.
	 */
	private void getAlsoLiked(){
		// we do not have the cardId yet, get One.
		if(mCardId == null){

			RequestBuilder.request ( new AlsoLikedGetRequest(mPostId) )
        .parsedBy ( new PostsGenericParser())
        .notifying ( new AlsoGetListener() )
        .singleThreaded ( mPostId )
		.within ( this )
		.go ();
		}
	}

	/**
	 * Needs the loaded post for its author's id; with no post, no request is sent.
	 */
	private void getAlsoFollowed(){
		// we do not have the cardID yet, get One.
		if(mCardId == null){
			if(mBlogPost != null) {
				RequestBuilder.request ( new AlsoFollowedGetRequest(mBlogPost.getUser().getId()) )
        .parsedBy ( new UsersGenericParser())
        .notifying ( new AlsoGetListener() )
        .singleThreaded ( mPostId )
		.within ( this )
		.go ();
			}
		}
	}

	/**
	 * A null comment id deletes the post itself, and a non-null id deletes that comment.
	 * DeletePostListener branches the same way.
	 */
	private void deletePostAsync(String pCommentId){
		Player.getInstance().stop();
		RequestBuilder.request ( new PostDeleteRequest( mBlogPost.getId(), pCommentId ) )
        .parsedBy ( new GenericParser() )
        .notifying ( new DeletePostListener( pCommentId ) )
       .within ( this )
		.go();
	}

	/**
	 * Handles the sticker comment request from windowInterface. Any outcome dismisses the progress
	 * dialog and clears mUUID so the next sticker gets a new UUID. Success reloads the post with
	 * the sticker name so the new comment can be played.
	 */
	private class AddCommentOrShareListener extends
	SimpleParseCompletedListener implements
	OnlyValidCallBackPragma {

		boolean isSticker = false;
        String stickerText;

		AddCommentOrShareListener( boolean pIfSticker, String pStickerText) {
			super();
			this.isSticker = pIfSticker;
            this.stickerText = pStickerText;
		}

		@Override
		public void onError(Context context, int errorCode) {
			// Error 577 shows an upload error toast; every other code goes to the default
			// handling.
			if (errorCode == ErrorCodes.SERVER_577_BLOCKED_BY_USER){
				Toaster.toast(R.string.upload_error_toast);
			} else {
				super.onError(context, errorCode);
			}

		}
		@Override
		public void onFinally(Context context) {
			dismissProcessDialog();
			mUUID = null;
		}

		@Override
		public void onSuccess(Context context) {
			//reload posts.
			getPostAsync( isSticker, stickerText );

			BlogPost post = ObjectLruCache.getPostFromMemCache(mPostId);
			if (post != null && !post.getUser().getUserId().matches(BubblyApplication
					.getInstance().getCurrentUserId())){
			}
		}
	}

	private class DeletePostListener extends SimpleParseCompletedListener {
		String commentId;

		public DeletePostListener( String pCommentId ){
			super();

			commentId = pCommentId;

		}


		@Override
		public void onSuccess(Context context) {

			// After the post is deleted, the cached feed and own-posts HTTP responses are dropped
			// and the profile, feed and search screens are told the post id is invalid. Then the
			// fragment leaves via a back press.
			if ( commentId == null){
				HttpCache cache = HttpCache.getInstance();
				RequestImpl request = new FeedGetRequest( null, null );
				cache.removeFromHttpCache( request.getURL(), request.getRequestParams() );
				request = new PostsGetRequest( mBubblyApplication.getCurrentUserId() );
				cache.removeFromHttpCache(request.getURL(), request.getRequestParams());
				ProfileFragment.setFeedCacheInvalid( mBlogPost.getId() );
				FeedFragment.setFeedCacheInvalid( mBlogPost.getId() );
				SearchFragment.setFeedCacheInvalid( mBlogPost.getId() );

				mBubblyActivity.onBackPressed();

			} else {
				// After a comment is deleted, it is removed from the memory cache and the post and
				// comments are reloaded.
				ObjectLruCache.removeCommentFromMemoryCache( commentId );
				Player.getInstance().stop();
				getPostAsync( false, null );
			}

			if (!ObjectLruCache.getPostFromMemCache(mPostId).getUser().getUserId().matches(BubblyApplication
					.getInstance().getCurrentUserId())){
			}

		}

		@Override
		public boolean isHTTPResponseSuccessful( int HTTPResponseCode ){
			// Code 518 counts as success, so a post or comment that is already gone on the server
			// still runs the cleanup in onSuccess.
			if ( HTTPResponseCode == 200 || HTTPResponseCode == ErrorCodes.SERVER_518_INVALID_ID ){
				return true;
			}
			return false;
		}
	}

	/**
	 * Parses the "post" key into the post id and starts loading the card and comments.
	 */
	private class UpdateFeedListener extends SingleObjectParseCompletedListener<String> {
		boolean stickerUpdate = false;
        String stickerText;

		UpdateFeedListener( boolean pIfStickerUpdate, String pStickerText) {
			super( "post" );
			this.stickerUpdate = pIfStickerUpdate;
            this.stickerText = pStickerText;
		}

        @Override
        public void onError(Context context, int errorCode) {
			// Error 577 shows a blocked toast. Error 518 means the post is gone: when a back-url
			// dialog can be shown, that dialog handles navigation; otherwise a toast is shown and
			// the fragment goes back.
			if (errorCode == ErrorCodes.SERVER_577_BLOCKED_BY_USER) {
				Toaster.toast(R.string.action_blocked_message);
			} else if (errorCode == ErrorCodes.SERVER_518_INVALID_ID) {
				if (getBubblyActivity().isValid()) {
					if (!showBackUrlDialog(getString(R.string.post_deleted) + " " + getString(R.string.redirect_dialog_button))) {
						Toaster.toastLong(R.string.post_deleted);
						getActivity().onBackPressed();
					}
				}
			} else {
				super.onError(context, errorCode);
			}
        }

        @Override
		public void onFinally(Context context) {
			// Ends the pull-to-refresh spinner on success and on error.
			mPullRefreshListView.onRefreshComplete();	
		}
		
		@Override
		public void onReceived(Context context, String postId) {
			// Takes the id from the response and reads the post back from the memory cache, so
			// later code, the menu and the bottom-bar buttons see the loaded post.
			mPostId = postId;
			mBlogPost = ObjectLruCache.getPostFromMemCache(mPostId);

			checkIfEnableTrash();
			// Picks the card type by postCardValue; both fetches do nothing once mCardId is set.
			switch(postCardValue){
				case 1:
					getAlsoLiked();
					break;
				case 2:
					getAlsoFollowed();
					break;
				default:
					break;
			}
			// Comments load only after the post succeeds, and the deep-link chain advances
			// afterwards.
			getCommentsAsync( stickerUpdate, stickerText );
			DeepLinks.moveDeeper(mBubblyActivity);
		}
	}

	/**
	 * Rebuilds mDataItems from scratch in the order post id, optional card id, then comments, and
	 * updates the cached post's comment count.
	 */
	private class GetCommentsListener extends SingleObjectParseCompletedListener<ArrayList<String>> {
		boolean stickerUpdate = false;
        String stickerText;

		GetCommentsListener( boolean pIfStickerUpdate, String pStickerText ) {
			super( "items" );
			this.stickerUpdate = pIfStickerUpdate;
            this.stickerText = pStickerText;
		}

		@Override
		public void onFinally(Context context) {
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public void onReceived(Context context, ArrayList<String> comments) {
			mDataItems.clear();
			mDataItems.add(mPostId);
		    if(!Utils.isNullOrEmpty(mCardId)){
        		mDataItems.add( mCardId );
        		mPostAdapter.setPostCard(postCardValue);
        	}
            String stickerCommentKey = null;
			// When a sticker was just added, each comment's sticker name is checked against the
			// sent name, and the last match wins. For example, if comments c2 and c3 both use
			// sticker "wave", stickerCommentKey becomes c3.
			for (String comment : comments) {
                if (stickerUpdate && (stickerText != null)) {
                    Comment cachedComment = ObjectLruCache.getCommentFromMemCache(comment);
                    Sticker sticker = cachedComment.getSticker();
                    if (sticker != null && stickerText.equals(sticker.getName())) {
                        stickerCommentKey = comment;
                    }
                }
				mDataItems.add(comment);
			}
			BlogPost post = ObjectLruCache.getPostFromMemCache(mPostId);
            if (post != null) {
                post.setCommentCount(comments.size());
            }
            // Auto-play is set only when refreshing after a sticker post; otherwise it is turned
            // off with a null key.
            mPostAdapter.setAutoPlay(stickerUpdate, stickerCommentKey);
			mPostAdapter.notifyDataSetChanged();

			// After a sticker post, the list jumps to its end 50 ms later, once the adapter has
			// redrawn, so the new comment is visible.
			if ( stickerUpdate == true ){
				mPullRefreshListView.postDelayed(new Runnable() {
					@Override
					public void run(){
						ListView listView = mPullRefreshListView.getRefreshableView();
						listView.setSelection(mPostAdapter.getCount());
					}
				}, 50);
			};

		}
	}

	/**
	 * Adjusts the shared post item handling for this screen.
	 */
	private class FeedPostItemListener extends BasePostItemListenerImpl {

		public FeedPostItemListener(GenericPostAdapter adapter, BubblyFragment fragment) {
			super(adapter, fragment);
		}

        @Override
        public void postClick(String postId, PostItemListener.CommentType type) {
            //Does nothing when a post is clicked from the feed.
        }

        @Override
		public void photoClick(String postId, boolean hasAudio, PostItemView view) {
			BlogPost blogPost = ObjectLruCache.getPostFromMemCache(postId);
			if (hasAudio) {
				view.animatePlayerStart(postId);
			} else if (blogPost != null){
				if (blogPost.getImageUrl() != null) {
					BubblyApplication.getInstance().logAnalyticEvent("EXPAND_POSTPHOTO");
					SinglePhotoActivity.start(blogPost.getImageUrl(), mBubblyActivity);
				} else if (blogPost.getUser().getBackgroundUrl() != null) {
					BubblyApplication.getInstance().logAnalyticEvent("EXPAND_POSTPHOTO");
					SinglePhotoActivity.start(blogPost.getUser().getBackgroundUrl(), mBubblyActivity);
				}
			}
		}
	}

	/**
	 * Picks one related item at random from the response. Errors are ignored, so no card appears.
	 */
	private class AlsoGetListener extends SingleObjectParseCompletedListener<ArrayList<String>> {

		AlsoGetListener() {
			super( "items" );
		}

		@Override
		public void onError(Context context, int errorCode) {
		}

		@Override
		public void onReceived(Context context, ArrayList<String> posts) {
			if(posts != null && posts.size() > 0 ) {
				Random rand = new Random();
				mCardId = posts.get( rand.nextInt( posts.size() ) );
				switch(postCardValue){
					case 1:
						logAnalyticEvent("RELATED POST CARD VIEW");
						break;
					case 2:
						logAnalyticEvent("RELATED USER CARD VIEW");
						break;
					default:
						break;
				}
			    // The card goes in at index 1, right after the post id. When the list is still
			    // empty, only mCardId is set, and GetCommentsListener adds the card on its next
			    // rebuild.
			    if ( mDataItems.size() > 0 ){
			        mDataItems.add( 1, mCardId );
                    mPostAdapter.setPostCard(postCardValue);
                    mPostAdapter.notifyDataSetChanged();
                }
			}

		}
	}

	/**
	 * When a sticker finishes downloading, the list is redrawn on the UI thread through post. Pack
	 * events and failures are ignored.
	 */
	private class StickerDownloadedListener implements StickerManager.OnStickerDownloadedListener {
		@Override
		public void onSuccess(final Sticker sticker) {
			if (mPullRefreshListView != null) {
				mPullRefreshListView .post(new Runnable() {
					@Override
					public void run() {
						mPostAdapter.notifyDataSetChanged();					}
				});
			}
		}
		
		@Override
		public void onSuccess(StickerPack pack) {
			
		}
		
		@Override
		public void onFailure(Sticker sticker) {
			
		}
	}

	/**
	 * The sticker window gets the back key first, then the back-url dialog. Returning false lets
	 * the activity handle it normally.
	 */
	private final BubblyActivity.BackPressListener backPressListener = new BubblyActivity.BackPressListener() {
		@Override
		public boolean onBackKeyPressed() {
            if (mStickerWindow.onBackKeyPressed()) {
                return true;
            } else if (showBackUrlDialog(getString(R.string.redirect_dialog_button))) {
                return true;
            } else {
                return false;
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Position minus one indexes mDataItems, so position 1 is the post itself and gets no
		// menu.
		if ( (info.position ) == 1){
			return;
		}
		// Ids that are not comments, such as the card id, find nothing in the comment cache and
		// get no menu. The chosen comment is kept in mComment for the item handler and the delete
		// dialog.
		mComment = ObjectLruCache.getCommentFromMemCache(mDataItems.get(info.position - 1));
		if (mComment == null) {
			return;
		}
		// The comment's author or the post's owner may delete it. Copy is offered only for
		// comments with text and no sticker.
		boolean canDelete = mBlogPost != null && mBlogPost.isOwner();
		if ( mComment.isOwner() || canDelete) {
			menu.add(0, COMMENT_DELETE_ITEMID, 0, R.string.delete);
		}
		if( !Utils.isNullOrEmpty(mComment.getText()) && mComment.getSticker() == null){
			menu.add(0, COMMENT_COPY_ITEMID, 0, R.string.copy_text);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case COMMENT_DELETE_ITEMID:
			Logger.d ( this, "delete comment " + info.position );
			askConfirmDeleteComment();
			return true;
		case COMMENT_COPY_ITEMID:
			Logger.d ( this, "copy comment text" );
			ContextUtils.copyContent(mComment.getText());
			return true;
		default:
			return false;
		}
	}

	/**
	 * Sends the comment delete only after the user confirms.
	 */
	private void askConfirmDeleteComment() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.delete)
		.setMessage(R.string.delete_comment_text_msg)
		.setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deletePostAsync(mComment.getId());
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create().show();
	}

    /**
     * Posts a sticker comment: it shows a progress dialog, logs a publish event and a COMMENT
     * event, then sends the add request with the sticker name and the pending UUID. The request
     * runs within the activity, and the listener reloads the post.
     */
    private StickerWindow.StickerWindowInterface windowInterface = new StickerWindow.StickerWindowInterface() {

        @Override
        public void addSticker(Sticker sticker) {
        	PostFragment.this.getProcessDialog()
                    .setMessage(R.string.posting_the_comment, false).show();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("STICKER", sticker.getStickerName());
            PostFragment.this.mBubblyActivity.logAnalyticEvent("STICKERCOMMENT_" + sticker.getPackName() + "_PUBLISH",
                    params);
            params.clear();
            params.put("STICKER", sticker.getName());
            params.put("CANCELED", "NO");
            params.put("TEXT", "NO");
        	PostFragment.this.logAnalyticEvent("COMMENT", params);
            CommentAddRequest addComment = new CommentAddRequest(
                    PostFragment.this.mPostId);
            addComment.setStickerText(sticker.getName());
            if (PostFragment.this.mUUID == null) {
            	PostFragment.this.mUUID = UUID.randomUUID().toString();
            }
            addComment.setUUID(PostFragment.this.mUUID);
            Logger.d(this, "UUID is " + PostFragment.this.mUUID);
            RequestBuilder
                    .request(addComment)
                    .parsedBy(new CommentGenericParser())
                    .notifying(
							new AddCommentOrShareListener(true, sticker.getName()))
                    .within(PostFragment.this.mBubblyActivity).go();
        }
    };

	private boolean showBackUrlDialog(String message){
		// A dialog is shown only when the stored deep link has a non-empty "back_url" query
		// parameter. Yes just goes back; No opens the back URL and then goes back.
		Uri uri = DeepLinks.getUri();
		if(uri != null) {
			final String backUrl = uri.getQueryParameter("back_url");
			if(!Utils.isNullOrEmpty(backUrl)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(message)
						.setPositiveButton(R.string.alert_dialog_button_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getActivity().onBackPressed();
							}
						})
						.setNegativeButton(R.string.alert_dialog_button_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Utils.getBuilderFromString(backUrl, true).build());
								startActivity(intent);
								getActivity().onBackPressed();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				// The stored link is cleared after showing, so the dialog appears once per deep
				// link. The return value tells callers whether the dialog took over navigation.
				DeepLinks.storeUri(null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Both scroll directions pass the distance straight to the animator. A downward fling calls
	 * flingUp and an upward one calls flingDown.
	 */
	private final ScrollUpDownListener.ScrollActionHandler scrollHandler = new  ScrollUpDownListener.ScrollActionHandler(){
		@Override
		public void onScrollDown(float pDistanceY) {
			slideAnimator.moveTo( pDistanceY);
		}
		@Override
		public void onScrollUp(float pDistanceY) {
			slideAnimator.moveTo(pDistanceY);
		}
		@Override
		public void onFling( boolean down ){
			if (down){
				slideAnimator.flingUp();
			} else {
				slideAnimator.flingDown();
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 2 maps to mDataItems index 1, which holds the card only when mCardId is
			// set. Value 1 opens the related post on the back stack, and value 2 opens the related
			// user's profile.
			if (position == 2 && mCardId != null) {
				switch(postCardValue){
					case 1:
						logAnalyticEvent("RELATED POST CARD TAP");
						PostFragment.start(mBubblyActivity, mCardId, true);
						break;
					case 2:
						logAnalyticEvent("RELATED USER CARD TAP");
						ProfileFragment.startByUserId(mBubblyActivity, mCardId);
						break;
					default:
						break;
				}
			}

		}
	};
}
