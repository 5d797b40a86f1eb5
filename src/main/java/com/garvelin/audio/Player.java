package com.garvelin.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.garvelin.framework.R;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton around one MediaPlayer that moves IDLE -> PREPARING -> PLAYING and back to IDLE. One
 * PlaybackListener is attached at a time.
 */
public class Player {

	/** Constants */
	private static final int UPDATE_POSITION = 945838753;

	/** Object used for internal synchronization */
	private final Object lock = new Object();

	/** Listener that does nothing */
	private final PlaybackListener nullListener = new NullPlaybackListener();
	/** Where to send status updates: playback position, completion, etc. */
	private PlaybackListener mListener;
	/** Current state of the player - set to IDLE in default for dummy player */
	private PlayerState mCurrentState = PlayerState.IDLE;

	/** The Android media player */
	private MediaPlayer mMediaPlayer;

	/** Handler for media event callbacks */
	private MediaListeners mediaListeners;

	/** Progress reported to the UI */
	private float mProgress;

	/** URL of the audio currently being played */
	private String mUrl;

	/** the last played audio URL, used for replay */
	private String lastPlayedAudio;
	/**
	 * Held weakly so replay does not keep a listener alive; get() may then return null and replay
	 * toggles with no listener.
	 */
	private WeakReference<PlaybackListener> lastPlayedListener;

	/** Singleton instance */
	private static Player mInstance = null;

	/**
	 * Weak references; cleared entries are pruned whenever events are sent or a listener is
	 * removed.
	 */
	private List<WeakReference<PlayerStateListener>> stateListeners;
	private AudioManager am;

	/**
	 * The current state of the internal player.
	 */
	public enum PlayerState {
		/**
		 * There is no paused state: stop() always returns to IDLE and drops the MediaPlayer.
		 */
		IDLE, PREPARING, PLAYING
	}

	/** Handler for UI refresh updates */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Polls every 100 ms while a MediaPlayer exists; stop() removes pending messages and
			// nulls the player, which ends the loop.
			case UPDATE_POSITION:

				if (mMediaPlayer != null) {
					// Update the listener with the time and track progressbar
					int totalDuration = mMediaPlayer.getDuration();
					// A zero duration would divide by zero below, so the update is skipped but
					// polling continues.
					if (totalDuration != 0) {
						int durationLeftMilis = totalDuration - mMediaPlayer.getCurrentPosition();
						// Whole seconds left, rounded up: total 5000 ms at position 3200 leaves
						// 1800 ms, shown as 2.
						int durationLeft = (int) Math.ceil(durationLeftMilis / 1000.0);
						boolean restIsShort = durationLeftMilis < 200;
						// Keeps the countdown from exceeding the total in whole seconds: total
						// 4500 at position 0 gives ceil(4.5) = 5, clamped to 4.
						if (durationLeft > totalDuration / 1000) {
							durationLeft = totalDuration / 1000;
						}
						mProgress = (float) mMediaPlayer.getCurrentPosition() * 100 / (float) totalDuration;
						// Snaps to 100 near the end so the bar completes: total 10000 at 9850 is
						// 98.5% with 150 ms left, reported as 100.
						if (mProgress >= 97 && restIsShort) {
							mProgress = 100;
						}

						mListener.updateDuration(mUrl, durationLeft, mProgress);
					}
					// Recycle
					mHandler.sendEmptyMessageDelayed(UPDATE_POSITION, 100);
				}

				break;
			}
		}
	};
	
	/**
	 * A mediaplayer listener that ignores events.
	 */
	@SuppressWarnings("unused")
	private class NullPlaybackListener implements PlaybackListener {

		@Override
		public void preparing(String url) {
		}

		@Override
		public void stopped(String url) {
		}

		@Override
		public void updateDuration(String url, int duration, float progress) {
		}

		@Override
		public void playing(String url, float progress) {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public void error() {
		}

	}

	private class MediaListeners implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnCompletionListener {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Playback set up correctly, we must synchronize
			synchronized (lock) {
				// State becomes PLAYING only after start(); the first position update follows 100
				// ms later.
				mProgress = 0;
				mMediaPlayer.start();
				mListener.playing(mUrl, mProgress);
				mHandler.sendEmptyMessageDelayed(UPDATE_POSITION, 100);

				// Transition to the PLAYING state
				mCurrentState = PlayerState.PLAYING;
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Only MEDIA_ERROR_IO in extra notifies the listener and shows a toast; other codes
			// just stop.
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				Logger.e(this, "MEDIA_ERROR_IO error: probably URL expired");
				mListener.error();
				Toaster.toast(R.string.audio_expired);
				break;
			default:
				break;
			}

			// Returning false below makes MediaPlayer also call onCompletion, so stop() runs
			// twice. The isIdle check makes the second call return at once.
			stop();

			// Swallow the event
			return false;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			stop();
		}

	}

	/**
	 * Forcibly private constructor
	 */
	private Player() {
		// mListener is never null; the null listener stands in whenever nothing is attached.
		mListener = nullListener;
		mediaListeners = new MediaListeners();
		stateListeners = new ArrayList<WeakReference<PlayerStateListener>>();

		// Manage the audio interruption/focus
		am = (AudioManager) BubblyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Gets or lazily creates the singleton player.
	 */
	public synchronized static Player getInstance() {
		if (null == mInstance) {
			mInstance = new Player();
		}
		return mInstance;
	}

	/**
	 * Queries the internal mediaplayer object, creating it if it does not exist yet.
	 * 
	 * @return the internal mediaplayer
	 */
	public MediaPlayer getMediaPlayer() {
		if (null == mMediaPlayer) {
			synchronized (Player.class) {
				if (null == mMediaPlayer) {
					mMediaPlayer = new MediaPlayer();
				}
			}
		}
		return mMediaPlayer;
	}

	/**
	 * Adds a listener that's called when player state changes occur. Listeners are tracked by weak references so that a listener not removed will not be
	 * a memory leak.
	 */
	public void addStateListener(PlayerStateListener listener) {
		stateListeners.add(new WeakReference<PlayerStateListener>(listener));
	}

	/**
	 * Removes a given listener, along with any listeners that have been garbage collected.
	 */
	public void removeStateListener(PlayerStateListener listener) {
		Iterator<WeakReference<PlayerStateListener>> listenerIterator = stateListeners.iterator();
		while (listenerIterator.hasNext()) {
			WeakReference<PlayerStateListener> ref = listenerIterator.next();
			PlayerStateListener referent = ref.get();
			if (referent == null || referent == listener) {
				listenerIterator.remove();
			}
		}
	}

	/**
	 * Stops the media player and sets itself to idle status.
	 */
	public void stop() {
		// Makes stop() idempotent when it is called repeatedly from error and completion
		// callbacks.
		if (isIdle()) {
			return;
		}

		if (Logger.DETAILED_FRAMEWORK) {
			Logger.d(this, "Stopping playback of " + mUrl);
		}
		// The listener is told before mUrl is cleared, so it still receives the stopped URL.
		mListener.stopped(mUrl);

		// Kept because mUrl is nulled below but the state listeners need the old URL.
		String oldUrl = mUrl;
		synchronized (lock) {
			mProgress = 0;
			mUrl = null;
			// Remove any scheduled messages
			mHandler.removeMessages(UPDATE_POSITION);
			// Stop the player, if it exists
			if (null != mMediaPlayer) {
				// The player is released and nulled, so the next play builds a fresh one through
				// getMediaPlayer().
				mMediaPlayer.reset();

				if (Logger.DETAILED_FRAMEWORK) {
					Logger.d(this, "mMediaPlayer.release");
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			// Abandon audio focus
			am.abandonAudioFocus(null);
			// Transition to the IDLE state
			mCurrentState = PlayerState.IDLE;
		}

		// Disconnects the playback listener and attaches the null listener.
		setListener(null);
		// State listeners hear about the stop only after the state is already IDLE.
		sendStoppedEvent(oldUrl);
	}

	public void toggleListWithPlaybackListener() {

	}

	public void toggleList() {

	}

	/**
	 * the last played audio URL.
	 * 
	 * @return lastPlayedAudioURL the last played audio URL, null if there's no previously played url
	 */
	public String getLastPlayedAudio() {
		return lastPlayedAudio;
	}

	/**
	 * record the last played audio.
	 * 
	 * @param audioUrl
	 *            the last played audio URL
	 */
	private void setLastPlayed(PlaybackListener listener, String audioUrl) {
		lastPlayedAudio = audioUrl;
		lastPlayedListener = new WeakReference<PlaybackListener>(listener);
	}

	/**
	 * toggle the last played audio with its last listener.
	 * 
	 * @return true, the audio is playing. false, error or stopped.
	 */
	public boolean replay() {
		// A null or empty last URL returns false without calling toggle.
		return Utils.isNullOrEmpty(lastPlayedAudio) ? false : toggle(lastPlayedListener.get(), lastPlayedAudio);
	}

	/**
	 * If there is another audio stream playing, it will be stopped. Then, the playback listener provided will be notified when the media is playing - or
	 * when an error has occurred. If the given listener is already playing, nothing happens.
	 * 
	 * @param listener
	 *            to notify of player status update listener
	 * @param audioUrl
	 *            URL of audio
	 * @return true if playback is being prepared or already running
	 */
	public boolean play(PlaybackListener listener, String audioUrl) {
		return toggleInternal(listener, audioUrl, true);
	}

	/**
	 * toggle the audio url play and stop.
	 * 
	 * @param audioUrl
	 *            URL of audio to play
	 * @return true if the audio is playing, false if stopped
	 */
	public boolean toggle(PlaybackListener listener, String audioUrl) {
		// Unlike play(), a second call from the listener that is playing stops playback.
		return toggleInternal(listener, audioUrl, false);
	}

	/**
	 * Stops the current audio and plays another audio.
	 * 
	 * @param audioUrl
	 *            used for both playing and replay
	 * @param isAutoPlay
	 *            sometimes we don't want to replay or toggle, just want to play it if it is not playing yet
	 * @return true, the audio is playing. false, error.
	 */
	private boolean toggleInternal(PlaybackListener listener, String audioUrl, boolean isAutoPlay) {

		// We stop the current track if the toggle request comes from the
		// listener currently attached
		if (listener != null && listener == mListener) {
			// Same listener as the attached one: autoplay leaves it playing, toggle stops it, and
			// a pending prepare is cancelled with an error.
			if (isPlaying() && isAutoPlay) {
				// If autoplay, do nothing and return
				return true;

			} else if (isPlaying() && !isAutoPlay) {

				// Else, before exit the method, disconnect the listeners
				stop();
				setListener(null);
				return false;

			} else if (isPreparing()) {

				// Lie to the currently attached player and tell them we errored
				// out
				mListener.error();
				// Terminate the call and disconnect the listener.
				stop();
				setListener(null);
				return false;

			}
		}

		// Stop the currently running stream - if audio queueing were to be
		// implemented, it would be done at the
		// point
		if (isPlaying() && !isPlaying(audioUrl)) {
			stop();

		} else if (isPreparing() && !isPlaying(audioUrl)) {

			// Lie and tell the listener of the prepared player that something
			// went wrong
			mListener.error();
			stop();

		}

		// Ready and synchronize all variables for the playback setup
		Logger.i(this, "Preparing new track: " + audioUrl);
		synchronized (lock) {
			mUrl = audioUrl;

			// Request audio focus, set the media callbacks and start preparing
			// the player
			try {
				// Transient focus; it is abandoned in stop() and on the failure path below.
				am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				mMediaPlayer = getMediaPlayer();
				// Returns a reused player to its idle state so that setDataSource is allowed.
				mMediaPlayer.reset();
				mMediaPlayer.setOnPreparedListener(mediaListeners);
				mMediaPlayer.setOnCompletionListener(mediaListeners);
				mMediaPlayer.setOnErrorListener(mediaListeners);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(mUrl);
				// Returns at once; playback starts in onPrepared, or onError reports the failure.
				mMediaPlayer.prepareAsync();

				// Transition to the preparing state
				mCurrentState = PlayerState.PREPARING;

				// Adopt the given listener as the one to send updates to
				setListener(listener);

				// Record the last played url and listener
				setLastPlayed(listener, audioUrl);
			} catch (Exception e) {
				// A setup failure releases and nulls the player so the next call creates a new
				// one, and the call returns false.
				Logger.w(this, "Cannot transition to state PREPARING for " + mUrl + ": MediaPlayer failed with " + e);
				Logger.logException(e);
				// Clean things up.
				try {
					mMediaPlayer.release();
					mMediaPlayer = null;
					am.abandonAudioFocus(null);
				} catch (Exception ex) {
					// Swallow any exception here, we've already hit an exception state so it's
					// tough to decide what else to do for code cleanup.
				}
				mUrl = null;
				return false;
			}
		}

		// Perform after preparing actions
		mListener.preparing(mUrl);
		// State listeners are notified after the playback listener.
		sendPreparingEvent();

		// Return successfully
		return true;
	}

	/**
	 * Attaches the given listener if the given url is currently playing, and reports the current state.
	 */
	public PlayerState setListenerIfPlaying(PlaybackListener listener, String url) {
		// Returns IDLE unless url is the one currently playing or preparing. When it is playing,
		// the new listener immediately receives a playing update.
		PlayerState state = PlayerState.IDLE;

		if (this.isPlaying(url)) {

			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(this, "Player.setListenerIfPlaying() with new listener");
			}
			this.setListener(listener);

			// Update the UI using the new listener
			if (this.isPlaying()) {
				mListener.playing(mUrl, mProgress);
				mHandler.sendEmptyMessageDelayed(UPDATE_POSITION, 100);
				state = PlayerState.PLAYING;

			} else if (this.isPreparing()) {
				state = PlayerState.PREPARING;
			}
		}
		return state;
	}

	/**
	 * Checks whether the caller has the given url playing
	 * 
	 * @param url
	 *            to check for
	 * @return whether it is currently playing (or preparing) to play the given url
	 */
	public boolean isPlaying(String url) {
		// True while PREPARING as well as PLAYING.
		return !isIdle() && Utils.isStringEqual(mUrl, url);
	}

	/**
	 * Checks if the player is currently playing a stream.
	 * 
	 * @return whether the MediaPlayer is in the playing state
	 */
	public boolean isPlaying() {
		return mCurrentState == PlayerState.PLAYING;
	}

	public boolean isPreparing() {
		return mCurrentState == PlayerState.PREPARING;
	}

	public boolean isIdle() {
		return mCurrentState == PlayerState.IDLE;
	}

	/**
	 * Sets a listener, disconnecting the previous one.
	 * */
	private void setListener(PlaybackListener listener) {
		// Re-setting the same listener does nothing. Otherwise the old one is disconnected first,
		// and null maps to the null listener.
		if (listener != mListener) {
			mListener.disconnect();
			mListener = (listener == null) ? nullListener : listener;
		}
	}

	private void sendPreparingEvent() {
		Iterator<WeakReference<PlayerStateListener>> listenerIterator = stateListeners.iterator();
		while (listenerIterator.hasNext()) {
			WeakReference<PlayerStateListener> ref = listenerIterator.next();
			PlayerStateListener referent = ref.get();
			if (referent == null) {
				listenerIterator.remove();
			} else {
				if (Logger.DETAILED_FRAMEWORK) {
					Logger.d(this, "Sending preparing event to: " + referent + " for " + mUrl);
				}
				referent.preparing(mUrl);
			}
		}
	}

	private void sendStoppedEvent(String oldUrl) {
		Iterator<WeakReference<PlayerStateListener>> listenerIterator = stateListeners.iterator();
		while (listenerIterator.hasNext()) {
			WeakReference<PlayerStateListener> ref = listenerIterator.next();
			PlayerStateListener referent = ref.get();
			if (referent == null) {
				listenerIterator.remove();
			} else {
				if (Logger.DETAILED_FRAMEWORK) {
					Logger.d(this, "Sending stopped event to: " + referent + " for " + oldUrl);
				}
				referent.stopped(oldUrl);
			}
		}
	}
}
