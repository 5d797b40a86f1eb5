/*
 * Draws the play button bar for one post and drives it from two sources: the shared audio Player
 * for published posts, and a BackgroundUpload for posts still uploading. setContent picks the
 * source, stores the audio URL, post ID and bound uploader, and sets the display mode; later
 * callbacks read those fields and mCurrentState. PlaybackListenerImpl renders every state change,
 * and the upload listener reuses it, passing upload progress where playback progress would go.
 * Clicks on the button toggle playback only after setContent has stored a non-empty audio URL.
 */
package com.garvelin.main.home.posts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvelin.R;
import com.garvelin.api.post.PostListenRequest;
import com.garvelin.audio.PlaybackListener;
import com.garvelin.audio.Player;
import com.garvelin.audio.Recorder;
import com.garvelin.components.playbutton.ButtonMode;
import com.garvelin.components.playbutton.PlayButtonView2;
import com.garvelin.components.playbutton.ProgressState;
import com.garvelin.components.playbutton.ProgressType;
import com.garvelin.interfaces.AsyncUploadService;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.interfaces.BackgroundUploadListener;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Client;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

public class PostPlayerBarView extends FrameLayout
{
	/**
	 * Display modes set by setDisplayMode; the playback callbacks read the current one to choose
	 * between the player look and the upload look.
	 */
	public static enum PlayerState {
		NORMAL, NORMAL_MUTED, FILTER_PREVIEW, UPLOAD
	}

	private PlayButtonView2 playerControls;

	private Player mPlayer;
	private LayoutInflater mLayoutInflater;

	private String mPostId;
	private ImageView ivFilterIcon;
	private ImageView ivRetryIcon;
	private String mAudioUrl;
	private PlayerState mCurrentState = PlayerState.NORMAL;

	private int dpPlayerMarginRight, dpPlayerMarginTop, dpPlayerSize;
	private View mPhotoLayout;
	/**
	 * When false, a stop or a start at zero progress clicks mPhotoLayout. Each such callback
	 * resets it to false, and error() sets it to true.
	 */
	private boolean actionBarPressed;
	/**
	 * The upload this view currently represents; upload callbacks for any other uploader are
	 * dropped, which matters when a recycled view is rebound to another post.
	 */
	private BackgroundUpload mBoundUploader;

	public PostPlayerBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PostPlayerBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public PostPlayerBarView(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		if (mLayoutInflater == null)
		{
			mLayoutInflater = LayoutInflater.from(context);
		}

		// isInEditMode is true inside layout design tools, where the Player singleton is not
		// fetched and mPlayer stays null.
		if (!isInEditMode())
		{
			mPlayer = Player.getInstance();
		}

		mLayoutInflater.inflate(R.layout.view_post_player2, this);
        playerControls = (PlayButtonView2) findViewById(R.id.play_pause_button);

        ivFilterIcon = (ImageView) findViewById(R.id.player_filter_icon);
        ivRetryIcon = (ImageView) findViewById(R.id.player_retry_icon);

		dpPlayerMarginRight = ContextUtils.convertDpToPixel(context, 57);
        dpPlayerMarginTop = (int)ContextUtils.convertDpToPixel(context, 0.75f);
        dpPlayerSize = ContextUtils.convertDpToPixel(context, 62);
	}
	
	public void setDisplayMode (PlayerState state) {
		mCurrentState = state;
		removePlayerIndicator();
		switch (mCurrentState) {
			case FILTER_PREVIEW: {
				ivFilterIcon.setVisibility(View.GONE);
				ivRetryIcon.setVisibility(View.GONE);
				
				// Preview mode stretches the button over the whole bar and centres it with no
				// right margin.
				playerControls.setBackgroundColor(Color.TRANSPARENT);
				FrameLayout.LayoutParams playerControlsParams = (FrameLayout.LayoutParams)playerControls.getLayoutParams();
				playerControlsParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
				playerControlsParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
				playerControlsParams.gravity = Gravity.CENTER;
                playerControlsParams.rightMargin = 0;
				playerControls.setLayoutParams(playerControlsParams);
				playerControls.setButtonMode(ButtonMode.STOPPED);
                playerControls.setEnabled(true);
				break;
			}
			
			case NORMAL: {
                playerControls.setButtonMode(ButtonMode.STOPPED);
                playerControls.setEnabled(true);
				break;
            }

			case NORMAL_MUTED: {
                playerControls.setButtonMode(ButtonMode.MUTED);
                playerControls.setEnabled(false);
				break;
            }
			
			case UPLOAD: {
				playerControls.setButtonMode(ButtonMode.RETRY);
                playerControls.setEnabled(true);
				break;
            }
		}
	}

	/**
	 * Returns true only when the player reports this post's audio URL as PLAYING.
	 */
	public boolean setContent(BlogPost pBlogPost, View pPhotoLayout, boolean pActionBar) {
		boolean autoPlay = false;
        mPhotoLayout = pPhotoLayout;
        actionBarPressed = pActionBar;
		if (pBlogPost instanceof UploadBlogPost) {
			final UploadBlogPost post = (UploadBlogPost) pBlogPost;
            final BackgroundUpload mUploader = post.getBackgroundUploader();
			setDisplayMode(PlayerState.UPLOAD);
			
			playerControls.setBackgroundColor(Color.TRANSPARENT);
			
			// The delete and retry icons start hidden and unclickable; stopSetup below shows them,
			// and upload callbacks hide them again while the upload runs.
			ivFilterIcon.setVisibility(View.INVISIBLE);
			ivFilterIcon.setImageResource(R.drawable.ico_trash_error_normal);
			ivFilterIcon.setClickable(false);
			ivFilterIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Confirming deletes the upload through the application's background queue;
					// cancel just closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					final AlertDialog deleteNodeDialog = builder
			                .setMessage(R.string.alert_dialog_button_delete_description)
			                .setTitle(R.string.app_name)
			                .setPositiveButton(R.string.delete,
            			  	   new DialogInterface.OnClickListener()
            					{
        						public void onClick(DialogInterface dialog, int id)
            					{
									Client client = BubblyApplication.getInstance().getNetClient();
                                    AsyncUploadService queue = client.getBackgroundQueue();

                                    // The uploader is read from the post at click time, not taken
                                    // from the value captured at bind time.
                                    BackgroundUpload upload = post.getBackgroundUploader();
                                    queue.deleteUpload(upload);
            					}
			        	   	})
                            .setNegativeButton(R.string.cancel, null)
			        	   	.create();
					deleteNodeDialog.show();
				}
				
			});
			
			ivRetryIcon.setVisibility(View.INVISIBLE);
			ivRetryIcon.setImageResource(R.drawable.ico_refresh_error_normal);
			ivRetryIcon.setClickable(false);
			ivRetryIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BackgroundUpload upload = post.getBackgroundUploader();
					BubblyApplication.getInstance().getNetClient().getBackgroundQueue().restartUpload(upload);					
				}
			});
			playerControls.setClickable(false);
			// Order matters: mBoundUploader is set before the first stateChanged so that its
			// identity check accepts this uploader, stopSetup draws the idle retry look, and only
			// then is the listener registered for later changes.
			mBoundUploader = mUploader;
            playerListener.stopSetup();
			uploadListener.stateChanged(mUploader,mUploader.getCurrentState());
			mUploader.setBackgroundUploadListener(uploadListener);
        } else {
			// Clearing mBoundUploader makes late callbacks from an upload shown earlier in this
			// recycled view return without drawing.
			setDisplayMode(PlayerState.NORMAL);
			mBoundUploader = null;

            mAudioUrl = pBlogPost.getAudioUrl();
            mPostId = pBlogPost.getId();

			playerControls.setClickable(true);

			ivFilterIcon.setVisibility(View.GONE);
			ivRetryIcon.setVisibility(View.GONE);

            playerControls.setBackgroundColor(Color.TRANSPARENT);
			playerControls.setOnClickListener(mPlaybackListener);

			// The button is redrawn from the player's state for this URL: IDLE shows the stopped
			// look, PREPARING shows the spinner, and PLAYING only sets the return value.
			switch (mPlayer.setListenerIfPlaying(playerListener, mAudioUrl))
			{
				case IDLE:
					playerListener.stopSetup();
					break;
				case PREPARING:
					playerListener.preparing(mAudioUrl);
					break;
				case PLAYING:
					autoPlay = true;
					break;
			}
		}
        return autoPlay;
    }

    /**
     * Does nothing unless auto-play is enabled in the session store; otherwise it cancels any
     * recording and starts playback one second later.
     */
    public void autoplay () {
        if (ApplicationSessionStore.isAutoplayEnabled()) {
            Logger.i(this, "Autoplaying post");

            Recorder.getInstance().cancel();
            // The Handler posts to the calling thread's looper, and mAudioUrl is read when the
            // runnable runs, so a setContent call within that second changes which URL plays.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mPlayer.play(playerListener, mAudioUrl);
                }
            }, 1000);
        } else {
            Logger.d(this, "Autoplay feature is disabled - not autoplaying");
        }

    }


	private void removePlayerIndicator()
	{
		playerControls.setProgressState(ProgressState.NO_PROGRESS_SHOWN);
	}

	/**
	 * Renders player events, and upload events forwarded by uploadListener, onto the button and
	 * the two icons.
	 */
	private class PlaybackListenerImpl implements PlaybackListener
	{
		/**
		 * In UPLOAD mode this is the halted-upload look: retry button, clickable delete and retry
		 * icons, a black50 background and a fixed determinate progress of 33. Otherwise it shows
		 * the plain stopped button.
		 */
		public void stopSetup()
		{
			setKeepScreenOn(false);

            if (mCurrentState == PlayerState.UPLOAD) {
                playerControls.setButtonMode(ButtonMode.RETRY);
                playerControls.setClickable(false);
                ivFilterIcon.setVisibility(View.VISIBLE);
                ivFilterIcon.setClickable(true);
                ivRetryIcon.setVisibility(View.VISIBLE);
                ivRetryIcon.setClickable(true);
                playerControls.setBackgroundColor(getResources().getColor(R.color.black50));
                playerControls.setProgressType(ProgressType.RECORDING);
                playerControls.setProgress(33.f);
                playerControls.setProgressState(ProgressState.DETERMINATE);
            } else {
                playerControls.setBackgroundColor(Color.TRANSPARENT);
                playerControls.setProgressState(ProgressState.NO_PROGRESS_SHOWN);
                playerControls.setButtonMode(ButtonMode.STOPPED);
            }
        }

		@Override
		public void updateDuration(String url, int durationLeftInMilliSeconds, float progressAsPercentage) {
			playerControls.setProgress(progressAsPercentage);
		}

		@Override
		public void stopped(String url)
		{
			stopSetup();
            // A stop clicks the photo layout unless actionBarPressed was set; resetting the flag
            // means only one callback is suppressed.
            if (!actionBarPressed&&mPhotoLayout!=null) {
		        mPhotoLayout.performClick();
            }
            actionBarPressed=false;
		}

		@Override
		public void preparing(String url)
		{
			// Keeps the screen on while audio loads, and sends a listen request for the post when
			// mPostId is set.
			setKeepScreenOn(true);
			
			playerControls.setButtonMode(ButtonMode.PLAYING);
			theme.setPlayButton(playerControls);
			
			playerControls.setProgressState(ProgressState.INDETERMINATE);
			
			if (mPostId != null)
			{
				RequestBuilder.request(new PostListenRequest(mPostId)).within(PostPlayerBarView.this).go();
			}
		}

		@Override
		public void disconnect()
		{

		}

		@Override
		public void playing(String url, float progress)
		{
			// In UPLOAD mode the progress is upload progress, so the button is muted and made
			// unclickable, and the icons are hidden.
			switch (mCurrentState) {
				case FILTER_PREVIEW:
				case NORMAL:
				case NORMAL_MUTED: {
					playerControls.setButtonMode(ButtonMode.PLAYING);
					theme.setPlayButton(playerControls);
					playerControls.setProgressState(ProgressState.DETERMINATE);
					
					break;
				}
				
				case UPLOAD: {
					playerControls.setProgressType(ProgressType.UPLOAD);
					playerControls.setButtonMode(ButtonMode.MUTED);
					playerControls.setClickable(false);
					
					ivFilterIcon.setVisibility(View.INVISIBLE);
					ivFilterIcon.setClickable(false);
					
					ivRetryIcon.setVisibility(View.INVISIBLE);
					playerControls.setBackgroundColor(Color.TRANSPARENT);
					
					break;
				}
			}
					
			playerControls.setProgressState(ProgressState.DETERMINATE);
			playerControls.setProgress(progress);
            // Progress below 0.001 is taken as the start of playback, so the photo layout is
            // clicked once at the start; e.g. 0.0 clicks while 0.5 does not.
            if (!actionBarPressed&&progress<0.001 &&mPhotoLayout!=null) {
                mPhotoLayout.performClick();
            }
            actionBarPressed=false;
            if (mCurrentState != PlayerState.FILTER_PREVIEW)
            {
            	FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(dpPlayerSize, dpPlayerSize, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            	playerParams.setMargins(0, dpPlayerMarginTop, dpPlayerMarginRight, 0);
            }
            else
            {
            	FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(dpPlayerSize, dpPlayerSize, Gravity.CENTER);
            	playerParams.setMargins(0, 0, 0, 0);
            }

		}

		@Override
		public void error()
		{
            // Makes the next stopped or playing callback skip the photo layout click.
            actionBarPressed = true;
		}
	}

	private OnClickListener mPlaybackListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Ignored until setContent has stored a non-empty URL; any recording is cancelled
			// before the player toggles this URL.
			if (!Utils.isNullOrEmpty(mAudioUrl))
			{
				Recorder.getInstance().cancel();
				boolean play = mPlayer.toggle(playerListener, mAudioUrl);
				if (play)
				{
					BubblyApplication.getInstance().logAnalyticEvent("PLAY_POST");
					BubblyApplication.getInstance().logAnalyticEvent("PLAY");
					BlogPost post = ObjectLruCache.getPostFromMemCache(mPostId);
					if (!post.getUser().getUserId().matches(BubblyApplication.getInstance().getCurrentUserId()))
					{
					}
				}
			}
		}
	};

    /**
     * Upload callbacks may arrive off the UI thread, so each hops to it through the view's
     * context, which must be an Activity.
     */
    private BackgroundUploadListener uploadListener = new BackgroundUploadListener() {

        @Override
    	public void updateUploadProgress(final BackgroundUpload pUpload, final int pPercentage) {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A recycled view rebound to another post drops progress from its former
                    // uploader; the percentage is passed in the progress argument.
                    if (pUpload != mBoundUploader) return;
                    playerListener.updateDuration(mAudioUrl,0,pPercentage);
                }
            });
    	}

        @Override
    	public void stateChanged(final BackgroundUpload pUpload, final BackgroundUpload.State pState) {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pUpload != mBoundUploader) return;
                    // Running, queued and deleted uploads draw the upload look with the current
                    // progress. IDLE draws the halted look via stopped. POSTED switches to NORMAL
                    // and detaches this listener so no further upload changes reach the view.
                    switch (pState) {
        				case IN_PROGRESS:
        				case QUEUED:
        				case DELETED: {
        					playerListener.playing(mAudioUrl, pUpload.getUploadProgress());
        					break;
        				}
        				case IDLE: {
                            playerListener.stopped(mAudioUrl);
                            break;
        				}
        				case POSTED: {
        					setDisplayMode(PostPlayerBarView.PlayerState.NORMAL);
        		    		playerListener.stopped(mAudioUrl);
        		    		pUpload.setBackgroundUploadListener(null);
                            break;
        				}
        				default: break;
        			}
                }
            });
    	}
    };

    /**
     * One listener per view, handed to the Player and reused by uploadListener. The anonymous
     * listeners above only touch it inside callbacks, after construction has assigned it.
     */
    PlaybackListenerImpl playerListener = new PlaybackListenerImpl();
}
