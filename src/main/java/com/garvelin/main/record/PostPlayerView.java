/*
 * Shows a post's audio as a play button with a progress ring, a duration label, a filter or trash
 * icon and a pulsing glow, in one of four display modes. setContent binds a post. Upload posts go
 * through uploadListener, which moves upload callbacks onto the UI thread and feeds them to
 * playbackListener. Other posts bind their audio URL and take their starting look from the state
 * the shared Player returns. playbackListener turns playback and upload events into button mode,
 * progress and duration text, and its output depends on mCurrentState, so setDisplayMode runs
 * before events arrive. Clicks cancel the Recorder and then toggle playback for the bound URL.
 */
package com.garvelin.main.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.post.PostListenRequest;
import com.garvelin.audio.FilterMapping;
import com.garvelin.audio.PlaybackListener;
import com.garvelin.audio.Player;
import com.garvelin.audio.Recorder;
import com.garvelin.components.playbutton.ButtonMode;
import com.garvelin.components.playbutton.PlayButtonView;
import com.garvelin.components.playbutton.ProgressState;
import com.garvelin.components.playbutton.ProgressType;
import com.garvelin.interfaces.AsyncUploadService;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.interfaces.BackgroundUploadListener;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Client;
import com.garvelin.main.theme.theme;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Utils;

public class PostPlayerView extends FrameLayout
{
	// ------------------------------------
	// | Constants
	// ------------------------------------

	public enum PlayerState
	{
		/**
		 * NORMAL is the clickable stopped look with the glow running, NORMAL_MUTED disables the
		 * button, FILTER_PREVIEW stretches the button over the whole view and hides the rest, and
		 * UPLOAD shows a retry button with upload progress.
		 */
		NORMAL,
		NORMAL_MUTED,
		FILTER_PREVIEW,
		UPLOAD
	};

	/**
	 * Only setDisplayMode changes this, and every playbackListener callback reads it to decide how
	 * an event is drawn.
	 */
	private PlayerState mCurrentState = PlayerState.NORMAL;

	// ----------------------------------------
	// | Animation
	// ----------------------------------------

	private boolean isAnimationRunning = false;

	// ----------------------------------------
	// | Views
	// ----------------------------------------

	private TextView tvDuration;

	private PlayButtonView ivPlayPauseButton;

	private ImageView ivPlayBgExt;
	private ImageView ivFilterIcon;
	private ImageView ivGlowAnimation;

	// ----------------------------------------
	// | Layout Inflator
	// ----------------------------------------

	private LayoutInflater mLayoutInflater;

	// ----------------------------------------
	// | Player
	// ----------------------------------------

	private Player mPlayer;
	/**
	 * Set only in the non-upload branch of setContent(BlogPost), so it stays null or keeps an
	 * earlier post's URL for upload posts and for the other setContent overload.
	 */
	private String mAudioUrl;
	/**
	 * Sent in a listen request when preparing; a null value skips the request.
	 */
	private String mPostId;
	/**
	 * The uploader of the bound upload post; upload callbacks from any other uploader are dropped.
	 */
	private BackgroundUpload mUploader;
	// ----------------------------------------
	// | Duration related
	// ----------------------------------------
	
	private Integer mInitialDuration;
	/**
	 * A format string from resources, filled with whole seconds by setDurationText.
	 */
	private String mDuration = "";

	// ---------------------------------------------------------------------------
	// Margins
	// ---------------------------------------------------------------------------

	private int dpPlayerMarginRight;
	/**
	 * These pixel values are converted once from dp in init: 57 right margin, 0.75 top margin and
	 * 62 size.
	 */
	private int dpPlayerMarginTop;
	private int dpPlayerSize;

	// ---------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------

	public PostPlayerView(Context context)
	{
		super(context);
		init(context);
	}

	public PostPlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PostPlayerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * All three constructors use this; mPlayer stays null in the layout editor because Player is
	 * fetched only outside edit mode.
	 */
	private void init(Context context)
	{
		if (mLayoutInflater == null)
		{
			mLayoutInflater = LayoutInflater.from(context);
		}

		// Don't do this in edit mode
		if (!isInEditMode())
		{
			mPlayer = Player.getInstance();
		}

		mLayoutInflater.inflate(R.layout.view_post_player, this);

		tvDuration = (TextView) findViewById(R.id.player_duration);
		ivPlayPauseButton = (PlayButtonView) findViewById(R.id.play_pause_button);
		theme.setPlayButton(ivPlayPauseButton, context);
		ivPlayBgExt = (ImageView) findViewById(R.id.player_ext_bg);
		ivGlowAnimation = (ImageView) findViewById(R.id.player_glow);
		ivFilterIcon = (ImageView) findViewById(R.id.player_filter_icon);		

		// ---------------------------------------------------------------------------
		// Margins
		// ---------------------------------------------------------------------------
		dpPlayerMarginRight = ContextUtils.convertDpToPixel(context, 57);
		// The 0.75 dp conversion is cast to int, so it rounds down to whole pixels.
		dpPlayerMarginTop = (int)ContextUtils.convertDpToPixel(context, 0.75f);
		dpPlayerSize = ContextUtils.convertDpToPixel(context, 62);
		mDuration = context.getResources().getString(R.string.media_time_seconds);
	}

	/**
	 * removePlayerIndicator runs first so no progress ring is left from the last mode. The
	 * FILTER_PREVIEW visibility and layout changes are not touched by the other cases, so they
	 * stay after a later mode change.
	 */
	public void setDisplayMode(PlayerState playerState)
	{
		mCurrentState = playerState;
		removePlayerIndicator();
		switch (mCurrentState)
		{
			case NORMAL:
				startAnimation();
				ivPlayPauseButton.setButtonMode(ButtonMode.STOPPED);
				ivPlayPauseButton.setEnabled(true);
				break;

			case NORMAL_MUTED:
				stopAnimation();
				ivPlayPauseButton.setButtonMode(ButtonMode.MUTED);
				ivPlayPauseButton.setEnabled(false);
				break;

			case UPLOAD:
				stopAnimation();
				ivPlayPauseButton.setButtonMode(ButtonMode.RETRY);
				ivPlayPauseButton.setEnabled(true);
				break;
			
			case FILTER_PREVIEW:
			{
				ivFilterIcon.setVisibility(View.GONE);
				ivPlayBgExt.setVisibility(View.GONE);
				tvDuration.setVisibility(View.GONE);
				ivGlowAnimation.setVisibility(View.GONE);

				FrameLayout.LayoutParams playPauseParams = (FrameLayout.LayoutParams) ivPlayPauseButton.getLayoutParams();
				
				// The button fills the view, centred and with no right margin, while the other
				// views are gone.
				playPauseParams.width=FrameLayout.LayoutParams.MATCH_PARENT;
				playPauseParams.height=FrameLayout.LayoutParams.MATCH_PARENT;
				playPauseParams.gravity=Gravity.CENTER;
				playPauseParams.rightMargin = 0;
				ivPlayPauseButton.setLayoutParams(playPauseParams);
				ivPlayPauseButton.setShowOuterMargin(true);
				ivPlayPauseButton.setButtonMode(ButtonMode.STOPPED);
				ivPlayPauseButton.setEnabled(true);
				ivPlayPauseButton.setCenterBrush(R.drawable.play_btn_pattern);
			}
				break;

		}

	}

	public void setContent(BlogPost pPost)
	{
		// Durations are rounded up to whole seconds, and anything under 2 hides the label: 0.8
		// rounds up to 1 and gives null, while 1.3 rounds up to 2 and is shown as 2.
		if(Math.ceil(pPost.getDuration()) < 2)
		{
			mInitialDuration =null;
		}
		else
		{
			mInitialDuration = (int) Math.ceil(pPost.getDuration());
		}

		// With no current position this shows the full initial duration, or hides the label when
		// there is none.
		setDurationText(null);
		// Cleared before rebinding so callbacks from an earlier post's uploader fail the identity
		// check in uploadListener.
		mUploader = null;
		// Check for upload state
		if (pPost instanceof UploadBlogPost)
		{

			final UploadBlogPost uploadPost = (UploadBlogPost) pPost;
			BackgroundUpload uploader = uploadPost.getBackgroundUploader();
			// This must be set before the stateChanged call below, because run() returns early
			// when the uploader is not mUploader.
			mUploader = uploader;

			setDisplayMode(PlayerState.UPLOAD);
			// The trash icon stays hidden and unclickable until stopped() in UPLOAD mode reveals
			// it.
			ivFilterIcon.setVisibility(View.INVISIBLE);

			ivFilterIcon.setImageResource(R.drawable.btn_trash_can);
			ivFilterIcon.setClickable(false);
			// Confirming the dialog asks the background queue to delete this post's upload; Cancel
			// only closes it.
			ivFilterIcon.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					// Chain together various setter methods to set the dialog characteristics
					builder.setMessage(R.string.alert_dialog_button_delete_description).setTitle(R.string.app_name);
					builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							Client client = BubblyApplication.getInstance().getNetClient();
							AsyncUploadService queue = client.getBackgroundQueue();
							BackgroundUpload upload = ((UploadBlogPost) pPost).getBackgroundUploader();
							queue.deleteUpload(upload);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			// This stays unclickable until stopped() in UPLOAD mode turns it into a clickable
			// retry button that restarts the upload.
			ivPlayPauseButton.setClickable(false);
			ivPlayPauseButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					BackgroundUpload upload = ((UploadBlogPost) pPost).getBackgroundUploader();
					BubblyApplication.getInstance().getNetClient().getBackgroundQueue().restartUpload(upload);
				}
			});

			// Pushes the uploader's current state through the listener once, so the view matches
			// it before any later change is reported.
			uploadListener.stateChanged(uploader, uploader.getCurrentState());

			uploader.setBackgroundUploadListener(uploadListener);
		}
		else
		{
			setDisplayMode(PlayerState.NORMAL);
			ivFilterIcon.setOnClickListener(null);
			ivFilterIcon.setClickable(false);
			mAudioUrl = pPost.getAudioUrl();
			mPostId = pPost.getId();
			ivPlayPauseButton.setClickable(true);
			setFilterIcon(pPost.getFilterType(),pPost.getBackgroundLoopType(), pPost.getOverlayURL());


			// The returned state sets the starting look: IDLE draws the stopped look and PREPARING
			// the spinner. Any other value keeps what setDisplayMode drew, and the live callbacks
			// then come to playbackListener.
			switch (mPlayer.setListenerIfPlaying(playbackListener, mAudioUrl))
			{
				case IDLE:
					playbackListener.stopped(mAudioUrl);
					break;
				case PREPARING:
					playbackListener.preparing(mAudioUrl);
				default:
					break;
			}
			ivPlayPauseButton.setOnClickListener(mPlaybackListener);
		}
	}

	/**
	 * This preview binding attaches no audio URL or post id; the caller's listener handles clicks,
	 * and progress must be pushed through updateProgressMarker.
	 */
	public void setContent(Integer pDuration, int pFilterType, int pLoopType, View.OnClickListener pListener)
	{
		mInitialDuration = pDuration;
		setDurationText(pDuration);
		setFilterIcon(pFilterType,pLoopType, null);
		ivPlayPauseButton.setOnClickListener(pListener);
	}

	/**
	 * Without an overlay, a 28 dp icon comes from FILTER_TYPE_PLAYER_ICONS[filterType] when
	 * filterType is non-zero, else from POP_FILTER_DRAWABLES[backgroundType]. For example 3/5
	 * picks the filter table at 3 and 0/5 the background table at 5, and 0/0 hides the icon. The
	 * indices must be in range for those tables. An overlay URL instead gives a 34 dp downloaded
	 * image.
	 */
	private void setFilterIcon(int filterType, int backgroundType, String overlayURL)
	{
		if(overlayURL==null)
		{
			LayoutParams flSize = (LayoutParams) ivFilterIcon.getLayoutParams();
			flSize.height = ContextUtils.convertDpToPixel(getContext(), 28);
			flSize.width = flSize.height;
			ivFilterIcon.setLayoutParams(flSize);

			if(filterType == 0 && backgroundType == 0)
			{			
				ivFilterIcon.setVisibility(INVISIBLE);			
			}
			else
			{
				ivFilterIcon.setVisibility(INVISIBLE);
				int resId;
				if(filterType!=0)
				{
					resId = FilterMapping.FILTER_TYPE_PLAYER_ICONS[filterType];
				}
				else
				{
					resId = FilterMapping.POP_FILTER_DRAWABLES[backgroundType];
				}
				
				ivFilterIcon.setVisibility(View.VISIBLE);
				// Set the filter
				ivFilterIcon.setImageResource(resId);
			}
		}
		else
		{
			ivFilterIcon.setVisibility(View.VISIBLE);			
			LayoutParams flSize = (LayoutParams) ivFilterIcon.getLayoutParams();
			flSize.height = ContextUtils.convertDpToPixel(getContext(), 34);
			flSize.width = flSize.height ;			
			ivFilterIcon.setLayoutParams(flSize);
			
			NuImageDownloadManager.setImage(overlayURL, ivFilterIcon, 0, NuImageDownloadManager.Transform.FIT);	
		}
	}

	/**
	 * The shown value is capped at the initial duration. With an initial 12, passing 5 shows 5,
	 * passing 15 or null shows 12, and a null initial duration hides the label.
	 */
	private void setDurationText( Integer pDuration)
	{
		if(mInitialDuration==null)
		{
			tvDuration.setVisibility(GONE);
			tvDuration.setText("");		
		}
		else
		{
			int actualDuration=mInitialDuration;
			if(pDuration!=null&&pDuration<=mInitialDuration)
			{
				actualDuration=pDuration;
			}
			String text = String.format(mDuration, actualDuration);
			tvDuration.setVisibility(VISIBLE);
			tvDuration.setText(text);	
		}		
	}

	/**
	 * Does what a click does, but without the empty-URL check or the analytics events.
	 */
	public void autoplay()
	{
		Logger.i(this, "Autoplaying post");
		Recorder.getInstance().cancel();
		mPlayer.toggle(playbackListener, mAudioUrl);
	}

	/**
	 * Values above 99.99 percent, such as 100, draw the stopped look. Lower values such as 50 draw
	 * the playing look, set the ring to 50 and update the duration.
	 */
	public void updateProgressMarker(int pDuration, float pPercent)
	{
		if (pPercent > 99.99f)
		{
			playbackListener.stopped(mAudioUrl);
		}
		else
		{
			playbackListener.playing(mAudioUrl, pPercent);
			playbackListener.updateDuration(mAudioUrl, pDuration, pPercent);
		}
	}

	// -----------------------------------
	// | Play button click
	// -----------------------------------

	private OnClickListener mPlaybackListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The Recorder is cancelled before toggling, and the play events are logged only when
			// toggle returns true.
			if (!Utils.isNullOrEmpty(mAudioUrl))
			{
				Recorder.getInstance().cancel();
				boolean play = mPlayer.toggle(playbackListener, mAudioUrl);
				if (play)
				{
					BubblyApplication.getInstance().logAnalyticEvent("PLAY_POST");
					BubblyApplication.getInstance().logAnalyticEvent("PLAY");
				}
			}
		}
	};

	/**
	 * Hides the progress ring only; the button mode is left as it is.
	 */
	private void removePlayerIndicator()
	{
		ivPlayPauseButton.setProgressState(ProgressState.NO_PROGRESS_SHOWN);
	}

	/**
	 * This is the single place that turns player events, and the upload events relayed by
	 * uploadListener, into what the button shows.
	 */
	private PlaybackListener playbackListener = new PlaybackListener()
	{
		@Override
		public void updateDuration(String pTrackID, int pDuration, float pPercent)
		{
			// The duration text changes only in NORMAL and FILTER_PREVIEW, since in UPLOAD the
			// percent is upload progress and the duration is 0.
			if (mCurrentState == PlayerState.NORMAL || mCurrentState == PlayerState.FILTER_PREVIEW)
			{
				setDurationText(pDuration);	
			}

			ivPlayPauseButton.setProgress(pPercent);
		}

		@Override
		public void playing(String pTrackID, float pPercent)
		{
			stopAnimation();
			switch (mCurrentState)
			{
				case NORMAL_MUTED:
				case NORMAL:
				case FILTER_PREVIEW:
					ivPlayPauseButton.setButtonMode(ButtonMode.PLAYING);
					theme.setPlayButton(ivPlayPauseButton);					
					ivPlayPauseButton.setProgressState(ProgressState.DETERMINATE);
					break;
				// While an upload runs, the ring shows upload progress and the button and trash
				// icon are locked.
				case UPLOAD:
					ivPlayPauseButton.setProgressType(ProgressType.UPLOAD);
					ivPlayPauseButton.setButtonMode(ButtonMode.MUTED);
					ivPlayPauseButton.setClickable(false);
					ivFilterIcon.setVisibility(View.INVISIBLE);
					ivFilterIcon.setClickable(false);
					break;
			}
			ivPlayPauseButton.setProgressState(ProgressState.DETERMINATE);
			ivPlayPauseButton.setProgress(pPercent);
			if (mCurrentState != PlayerState.FILTER_PREVIEW)
			{
				// Layout params for the player
				//@formatter:off
				FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(dpPlayerSize, dpPlayerSize, Gravity.CENTER_VERTICAL
						| Gravity.RIGHT);
				playerParams.setMargins(0,dpPlayerMarginTop,dpPlayerMarginRight, 0);
				//@formatter:on
			}
			else
			{
				//@formatter:off
				FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(dpPlayerSize, dpPlayerSize, Gravity.CENTER);
				playerParams.setMargins(0,0,0, 0);
				//@formatter:on
			}
		}

		@Override
		public void disconnect()
		{

		}

		@Override
		public void stopped(String pTrackID)
		{
			// Releases the screen-on flag that preparing set.
			setKeepScreenOn(false);
			if (mCurrentState == PlayerState.UPLOAD)
			{

				// In UPLOAD mode stopping means the upload is idle, so retry and delete become
				// clickable again.
				ivPlayPauseButton.setButtonMode(ButtonMode.RETRY);
				ivPlayPauseButton.setClickable(true);
				ivFilterIcon.setVisibility(View.VISIBLE);
				ivFilterIcon.setClickable(true);

				ivPlayPauseButton.setProgressType(ProgressType.RECORDING);
				ivPlayPauseButton.setProgress(33);
				ivPlayPauseButton.setProgressState(ProgressState.DETERMINATE);
				stopAnimation();

			}
			else
			{

				ivPlayPauseButton.setProgressState(ProgressState.NO_PROGRESS_SHOWN);
				ivPlayPauseButton.setButtonMode(ButtonMode.STOPPED);
				// The glow comes back except in FILTER_PREVIEW, where its view has been removed.
				if (mCurrentState != PlayerState.FILTER_PREVIEW)
				{
					startAnimation();
				}
			}
			// Resets the label to the full initial duration.
			setDurationText( null);
		}

		@Override
		public void preparing(String pTrackID)
		{
			// The screen stays on from preparing until stopped.
			setKeepScreenOn(true);
			stopAnimation();
			// show net gray animated circle
			ivPlayPauseButton.setButtonMode(ButtonMode.PLAYING);
			theme.setPlayButton(ivPlayPauseButton);
			ivPlayPauseButton.setProgressState(ProgressState.INDETERMINATE);
			
			//Make sure the audio has been played once we're preparing rather than playing
			if(mPostId!=null)
			{
				// The listen request is sent as soon as playback starts preparing, not once it is
				// playing.
				RequestBuilder.request(new PostListenRequest(mPostId)).within(PostPlayerView.this).go();
			}
		}

		@Override
		public void error()
		{
			// Not implemented
		}
	};

	/**
	 * The flag makes repeated calls no-ops, so the fade is not restarted each time stopped() runs.
	 */
	private void startAnimation()
	{
		if (isAnimationRunning == false)
		{
			ivGlowAnimation.setVisibility(View.VISIBLE);
			ivGlowAnimation.setImageResource(R.drawable.glow_circle_orange);
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.infinitefade);
			ivGlowAnimation.startAnimation(animation);
			isAnimationRunning = true;
		}
	}

	/**
	 * This only acts while the glow runs, so it can be called from any mode without side effects.
	 */
	private void stopAnimation()
	{
		if (isAnimationRunning)
		{
			ivGlowAnimation.clearAnimation();
			ivGlowAnimation.setVisibility(View.INVISIBLE);
			isAnimationRunning = false;
		}
	}

	// -----------------------------------
	// | UPLOADING
	// -----------------------------------

	//@formatter:off 
	private BackgroundUploadListener uploadListener = new BackgroundUploadListener()
	{

		// Upload progress is drawn through updateDuration with duration 0, so only the ring moves.
		// Like stateChanged, it casts the view's context to Activity, so this view must live in
		// one.
		@Override
		public void updateUploadProgress(final BackgroundUpload pUploader, final int pProgress)
		{
			((Activity) getContext()).runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					// Skips updates from uploaders that no longer belong to this view after
					// setContent rebinds it.
					if (pUploader != mUploader)
					{
						return;
					}
					playbackListener.updateDuration(mAudioUrl, 0, pProgress);
				}
			});

		}

		@Override
		public void stateChanged(final BackgroundUpload pUploader, final BackgroundUpload.State pState)
		{
			((Activity) getContext()).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (pUploader != mUploader)
					{
						return;
					}
					switch (pState)
					{
						// DELETED, QUEUED and IN_PROGRESS all draw the locked upload-progress look
						// using the uploader's current progress.
						case DELETED:
						case QUEUED:
						case IN_PROGRESS:
							playbackListener.playing(mAudioUrl, pUploader.getUploadProgress());
							break;
	
						case IDLE:
							playbackListener.stopped(mAudioUrl);
							break;
	
						// Once posted the view goes back to NORMAL and removes itself as listener,
						// so this uploader sends no more callbacks here.
						case POSTED:
							setDisplayMode(PlayerState.NORMAL);
							playbackListener.stopped(mAudioUrl);
							pUploader.setBackgroundUploadListener(null);
							break;
					}
				}
			});
			

		}
	};
	//@formatter:on

}
