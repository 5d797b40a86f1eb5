/*
 * Plays a comment's audio clip through the shared Player singleton and shows its state with a
 * play/pause button, a duration label and a glowing idle animation. setContent binds a comment
 * and, if that clip is already active in the player, reattaches this view's listener so the button
 * reflects it. A tap toggles playback and, when playback starts, posts a player notification.
 * CommentPlaybackListener turns the player's callbacks into button modes, progress and duration
 * text. The glow animation runs only while the clip is stopped.
 */
package com.garvelin.main.home.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.post.CommentListenRequest;
import com.garvelin.audio.PlaybackListener;
import com.garvelin.audio.Player;
import com.garvelin.c2dm.BubblyNotifications;
import com.garvelin.components.playbutton.ButtonMode;
import com.garvelin.components.playbutton.PlayButtonView;
import com.garvelin.components.playbutton.ProgressState;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.theme.theme;
import com.garvelin.model.post.Comment;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.BitmapUtils;
import com.garvelin.utils.Utils;

public class CommentPlayerView extends FrameLayout {

	private Player mPlayer;
	private Comment mComment;
	private ImageView ivGlowAnimation;
	private PlayButtonView ivPlayPauseButton;
	private TextView tvDuration;
	/**
	 * One listener instance per view, so the player can be pointed at this view through
	 * setListenerIfPlaying.
	 */
	private CommentPlaybackListener listener = new CommentPlaybackListener();
	private String mDuration;

	class CommentPlaybackListener implements PlaybackListener {

		@Override
		public void preparing(String trackName) {
			// Entering preparation reports a listen for the bound comment. setContent clears
			// mComment beforehand so that rebinding to a clip that is already preparing does not
			// report it twice.
			if (mComment != null) {
				RequestBuilder.request(new CommentListenRequest(mComment.getId())).within(CommentPlayerView.this).go();
			}

			// The screen stays on from preparation until stopped clears the flag.
			setKeepScreenOn(true);
			stopAnimation();
			ivPlayPauseButton.setProgressState(ProgressState.INDETERMINATE);
			ivPlayPauseButton.setButtonMode(ButtonMode.PLAYING);
		}

		@Override
		public void playing(String trackName, float progress) {
			stopAnimation();
			ivPlayPauseButton.setButtonMode(ButtonMode.PLAYING);
			ivPlayPauseButton.setProgressState(ProgressState.DETERMINATE);
			ivPlayPauseButton.setProgress(progress);
		}

		@Override
		public void stopped(String trackName) {
			setKeepScreenOn(false);
			// notification removed
			if (Player.getInstance().isPlaying(trackName)) {
				BubblyNotifications.clearPlayerNotifications(getContext());
			}
			ivPlayPauseButton.setButtonMode(ButtonMode.STOPPED);
			ivPlayPauseButton.setProgressState(ProgressState.NO_PROGRESS_SHOWN);
			if (mComment != null) {
				setText(mComment.getDuration(), tvDuration);
			}
			startAnimation();
		}

		@Override
		public void updateDuration(String trackName, int duration, float progress) {
			if (null != mComment) {
				// The label never exceeds the comment's stated length. Example: comment duration
				// 10 and player duration 11 shows 10, while a player duration of 7 shows 7.
				if (duration <= mComment.getDuration()) {
					setText(duration, tvDuration);
				} else {
					setText(mComment.getDuration(), tvDuration);
				}
			}
			ivPlayPauseButton.setProgress(progress);
		}

		@Override
		public void disconnect() {

		}

		@Override
		public void error() {

		}
	}

	public CommentPlayerView(Context context) {
		super(context);
		init(context);
	}

	public CommentPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CommentPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Ignores taps when the bound comment has no audio URL. When toggle reports that playback
	 * started, it logs PLAY_COMMENT and builds a notification titled with the display name, or the
	 * user name when that is empty.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String url = mComment.getAudioUrl();
			if (!Utils.isNullOrEmpty(url)) {
				boolean play = mPlayer.toggle(listener, url);
				if (play) {
					BubblyApplication.getInstance().logAnalyticEvent("PLAY_COMMENT");
					Bitmap notiPhoto = BitmapUtils.decodeSampledBitmapFromResource(getContext(), R.drawable.bubbly_bg3);
					Bitmap stopPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.ico_noti_stop);
					String name;
					if (!Utils.isNullOrEmpty(mComment.getUser().getDisplayName())) {
						name = mComment.getUser().getDisplayName();
					} else {
						name = mComment.getUser().getUserName();
					}
					BubblyNotifications.createPlayerNotification(getContext(), "comments", name,
							notiPhoto, stopPhoto);
				}
			}
		}
	};

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mPlayer = Player.getInstance();
		inflater.inflate(R.layout.view_comment_player, this);

		FrameLayout.LayoutParams l = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(l);

		tvDuration = (TextView) findViewById(R.id.player_duration);

		ivPlayPauseButton = (PlayButtonView) findViewById(R.id.player_play_pause);
		theme.setPlayButton(ivPlayPauseButton, context);
		theme.setPlayButton(ivPlayPauseButton);

		ivGlowAnimation = (ImageView) findViewById(R.id.player_glow);
		mDuration = context.getResources().getString(R.string.media_time_seconds);
	}

	public void setContent(Comment comment) {
		// Only the IDLE and PREPARING states change the button here; any other state returned
		// leaves it as it is.
		switch (mPlayer.setListenerIfPlaying(listener, comment.getAudioUrl())) {

		case IDLE:
			listener.stopped(comment.getAudioUrl());
			break;
		case PREPARING:
			mComment = null;
			listener.preparing(comment.getAudioUrl());
			break;
		}
		setText(comment.getDuration(), tvDuration);

		ivPlayPauseButton.setOnClickListener(mListener);

		// Stored last, after the PREPARING branch has cleared it, so later callbacks and taps use
		// this comment.
		mComment = comment;
	}

	/**
	 * Rounds the seconds up and left-pads single digits with two spaces before formatting into the
	 * seconds string. Example: 4.2 becomes "  5", and 12.0 becomes "12".
	 */
	private void setText(float d, TextView tv) {
		String duration = String.valueOf((int) Math.ceil(d));
		if (duration.length() < 2) {
			duration = "  " + duration;
		}

		tv.setText(String.format(mDuration, String.valueOf(duration)));
	}

	public void startAnimation() {
		ivGlowAnimation.setVisibility(View.VISIBLE);
		Animation glow = AnimationUtils.loadAnimation(getContext(), R.anim.infinitefade);
		ivGlowAnimation.startAnimation(glow);
	}

	public void stopAnimation() {
		ivGlowAnimation.setVisibility(View.INVISIBLE);
		ivGlowAnimation.clearAnimation();
	}

}
