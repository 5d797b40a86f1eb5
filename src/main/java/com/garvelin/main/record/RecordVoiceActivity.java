/*
 * Records a voice clip for a post or a comment. startRecord turns postId and isPrivate into one of
 * four recording types and launches the screen. onResume opens the shared Recorder and a pool
 * player for sound effects, then runs a three-beat countdown. When the countdown ends, or the
 * record button is tapped, a pop sound plays and recording starts. While recording,
 * RecordAnimation scales a ring by the input level and shows the seconds, and the effect buttons
 * play sounds and count taps. A stop that was not cancelled hands the WAV path, duration, type and
 * effect counts to AudioFilterActivity and closes this screen, and onPause tears down the
 * animations, the recorder and the pool player.
 */
package com.garvelin.main.record;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.actionbarsherlock.app.ActionBar;
import com.garvelin.R;
import com.garvelin.audio.FilterMapping;
import com.garvelin.audio.Player;
import com.garvelin.audio.RTAudioPoolPlayer;
import com.garvelin.audio.Recorder;
import com.garvelin.audio.RecorderStateListener;
import com.garvelin.audio.SpectrumWorx;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.TimeAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordVoiceActivity extends BubblyActivity {
	/**
	 * These values travel in the "recording.type.option" extra, and only the two comment types
	 * also pass the post id on to the filter screen.
	 */
	public static final int PRIVATE_POST = 1;
	public static final int PUBLIC_POST = 2;
	public static final int PUBLIC_COMMENT = 3;
	public static final int PRIVATE_COMMENT = 4;
	/**
	 * The array index is used both as the pool player's sound index and as the index into
	 * FilterMapping.EFFECTS_TRACKING_NAME, so the order of the entries matters.
	 */
	public static final int[] EFFECTS = {
		R.id.btn_clapping,
		R.id.btn_rimshot,
		R.id.btn_laughter,
		R.id.btn_game_show_win,
		R.id.btn_ta_da,
		R.id.btn_whistle
	};
	
	@InjectView(R.id.btn_record)
	View btnRecord;
	@InjectView(R.id.record_state)
	TextView mTextRecordState;
	
	/**
	 * When true, the pop-then-start step does nothing and a stopped recording is not handed on. It
	 * is set on back press and cleared when recording starts or the back dialog is dismissed.
	 */
	private boolean mCancelRecord = false;
	private boolean canFilter = false;
	private Recorder mRecorder;
	private String mWAVFilePath;
	private int mRecordingType; // private/public post or comment
	private String mPostId;
	private ArrayList<String> mPPRecipients;
	/**
	 * Counts taps per effect name; it is cleared when recording starts and copied into the filter
	 * intent.
	 */
	private final HashMap<String, Integer> mEffectsTracking = new HashMap<String, Integer>();
	private RTAudioPoolPlayer mAudioPoolPlayer;
	/**
	 * Holds the recorder's sample length when it stops, or the typed seconds in debug mode, and is
	 * sent on as "recorded_duration".
	 */
	private float mAudioRecordedTime;
	
	private CountdownAnimation countdownAnimation = new CountdownAnimation();
	private RecordAnimation mRecordAnimation;
	
	/**
	 * A null postId means a post and any other value means a comment, so postId "x" with isPrivate
	 * false gives PUBLIC_COMMENT. With a fragment, the launch uses request code 3 so the result
	 * comes back to that fragment.
	 */
	public static void startRecord(Context c, Fragment frag, String postId, String backUrl, ArrayList<String> userNames, boolean isPrivate) {
		File dir = FileUtils.getAudioCacheDir();
		// at least 24 MB of free space is needed
		if (FileUtils.getUseableSpace(dir) < 25165824L) {
			// Below the 25165824-byte threshold, only a toast is shown and nothing is launched.
			Toaster.toastLong(R.string.record_insufficient_free_space);
		} else {
			int type;
			if (postId == null) {
				if (isPrivate) {
					type = PRIVATE_POST;
				} else {
					type = PUBLIC_POST;
				}
			} else {
				if (isPrivate) {
					type = PRIVATE_COMMENT;
				} else {
					type = PUBLIC_COMMENT;
				}
			}
			Intent intent = new Intent(c, RecordVoiceActivity.class);
			intent.putExtra("recording.type.option", type);
			intent.putExtra("private.posts.recipients", userNames);
			intent.putExtra("post_id", postId);
			intent.putExtra("back_url", backUrl);
			if (frag != null) {
				frag.startActivityForResult(intent, 3);
			} else {
				c.startActivity(intent);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_voice);
		
		theme.setTheme(this);
		// Injection must run before btnRecord is used on the next line and before mTextRecordState
		// is used anywhere.
		ButterKnife.inject(this);
		theme.setFeedBackRingColor(btnRecord, this);

		// The name contains the current time in milliseconds, so each screen instance writes its
		// own file in the audio cache dir.
		mWAVFilePath = generateWavFileName();
		// A missing extra defaults to PUBLIC_POST.
		mRecordingType = getIntent().getIntExtra("recording.type.option", PUBLIC_POST);
		mPostId = getIntent().getStringExtra("post_id");		
		mPPRecipients = getIntent().getStringArrayListExtra("private.posts.recipients");
		canFilter = SpectrumWorx.isSupported(this);
		
		// Init effects button
		for (int i = 0; i < EFFECTS.length; i++) {
			// Copying the index into a final local gives each listener its own fixed index.
			final int index = i;
			Button btn = (Button) findViewById(EFFECTS[index]);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playEffects(index);
				}
			});
		}
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null && actionBar.isShowing()) {
			actionBar.hide();
		}
		
		logAnalyticEvent("RECORD_SCREEN1_VIEW");

		if(mBubblyApplication.isDebug()) {
			configureDebug();
		}
	}
	
	@OnClick(R.id.record_quit)
	void quit() {
		onBackPressed();
	}

	@OnClick(R.id.btn_record)
	void record() {
		// A tap during the countdown skips the rest of it and starts recording now. A tap while a
		// recorder exists stops it, which leads to the stopped callback. In any other case the tap
		// does nothing.
		if (countdownAnimation.isRunning()) {
			countdownAnimation.cancel();
			playPopAndStartRecording();
		} else if (mRecorder != null) {
			mRecorder.stop();
		}
	}
	
	private String generateWavFileName() {
		String fileName = "post_audio_" + System.currentTimeMillis();
		fileName += ".wav";
		return new File(FileUtils.getAudioCacheDir(), fileName).getAbsolutePath();
	}
		
	@Override
	public void onResume() {
		super.onResume(); // always call super
		// Because onPause tears everything down, each resume stops shared playback, reopens the
		// recorder, disables the effects until recording starts, and restarts the countdown.
		Player.getInstance().stop();
		openAudioResources();
		toggleEffects(false);
		mTextRecordState.setText("");
		countdownAnimation.start();
	}
	
	@Override
	public void onBackPressed() {
		logAnalyticEvent("RECORD_SCREEN1_CANCEL_TAP");
		// The flag is set before the dialog appears, so a stop that happens meanwhile does not
		// open the filter screen.
		mCancelRecord = true;
		final String backUrl = getIntent().getStringExtra("back_url");
		if (Utils.isNullOrEmpty(backUrl)) {
			// back url does not exist, go back
			finish();
		} else {
			// Yes finishes the screen. No opens backUrl with a view intent and then finishes.
			// Dismissing the dialog keeps the screen open.
			new AlertDialog.Builder(this).setMessage(R.string.redirect_dialog_button)
				.setPositiveButton(R.string.alert_dialog_button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						 finish();
					}
				})
				.setNegativeButton(R.string.alert_dialog_button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						final Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Utils.getBuilderFromString(backUrl, true).build());
						startActivity(i);
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Staying on this screen, so recording may go on as before.
						mCancelRecord = false;
					}
				}).create().show();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause(); // always call super
		// Each part is checked for null or running first, so a pause after a failed resume or a
		// finished countdown is harmless.
		if (countdownAnimation != null && countdownAnimation.isRunning()) {
			countdownAnimation.cancel();
		}
		if (mRecordAnimation != null) {
			if (mRecordAnimation.isRunning()) {
				mRecordAnimation.stop();
			}
			mRecordAnimation = null;
		}
		// The recorder is cancelled and dropped, and the next onResume gets and initializes it
		// again.
		if (mRecorder != null) {
			Logger.d(this, "Cancelled recording");
			mRecorder.cancel();
			mRecorder = null;
		}
		// The pool player is muted and destroyed here, and openAudioResources builds a new one on
		// the next resume.
		if (mAudioPoolPlayer != null) {
			Logger.d(this, "Cleaning up audio pool player");
			mAudioPoolPlayer.setVolume(0);
			mAudioPoolPlayer.destroy();
			mAudioPoolPlayer = null;
		}		
	}
	
	/**
	 * Runs one 1000 ms animation repeated twice, three passes in all, each growing the text size
	 * from 10 to 300 while alpha falls from 1 to 0. The text reads 3, 2 and 1 across the passes,
	 * and a natural end starts recording.
	 */
	class CountdownAnimation implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
		private TextView mTextCountdown;
		private ValueAnimator mTranslationAnimator;
		private AnimatorProxy mTextAnimator;
		private boolean mRunning = false;
		
		public boolean isRunning() {
			return mRunning;
		}

		public void start() {
			mTextCountdown = (TextView) findViewById(R.id.recording_countdown_text);
			mTextCountdown.setVisibility(View.VISIBLE);
			mTextAnimator = AnimatorProxy.wrap(mTextCountdown);
			
			PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("textSize", 10, 300);
			PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("alpha", 1, 0);

			mTranslationAnimator = ValueAnimator.ofPropertyValuesHolder(p1, p2);
			mTranslationAnimator.addUpdateListener(this);
			mTranslationAnimator.addListener(this);
			mTranslationAnimator.setDuration(1000);
			mTranslationAnimator.setRepeatCount(2);
			mTranslationAnimator.start();
			mRunning = true;
		}
		
		public void cancel() {
			mRunning = false;
			// mTextAnimator serves as the started flag, so calling cancel before start, or calling
			// it twice, changes only mRunning.
			if (mTextAnimator != null) {
				mTextCountdown.setVisibility(View.GONE);
				mTextAnimator.setAlpha(0f);
				// The field is nulled before the cancel so that onAnimationUpdate, which checks
				// it, stops touching the view.
				AnimatorProxy tmp = mTextAnimator;
				mTextAnimator = null;
				tmp.cancel();
				// Listeners are removed before end() so that onAnimationEnd, which would start
				// recording, is not called. Callers that need recording start it themselves.
				mTranslationAnimator.removeAllListeners();
				mTranslationAnimator.removeAllUpdateListeners();
				mTranslationAnimator.end();
				mTranslationAnimator = null;
			}
		}
		
		@Override
		public void onAnimationStart(Animator animation) {
			mTextCountdown.setText("3");
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if (mTextAnimator != null) {
				// Both values come from the property holders named in start().
				float textSize = (Float) animation.getAnimatedValue("textSize");
				float transparency = (Float) animation.getAnimatedValue("alpha");
				mTextAnimator.setAlpha(transparency);
				mTextCountdown.setTextSize(textSize);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
			Logger.d(this, "onAnimationRepeat");
			// The next number is derived from the text now shown: the first repeat turns 3 into 2
			// and the second turns 2 into 1. With a repeat count of 2 there is no third repeat.
			String animatedText = mTextCountdown.getText().toString();
			if (animatedText.equals("3")) {
				mTextCountdown.setText("2");
			} else if (animatedText.equals("2")) {
				mTextCountdown.setText("1");
			}
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			// This is reached only on a natural end, because cancel() detaches this listener
			// first.
			mRunning = false;
			playPopAndStartRecording();
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	}
	
	/**
	 * On each frame while the recorder is in state 1, sets the ring scale from a smoothed level
	 * and updates the seconds label. The level eases from its old value toward the last peak and
	 * fades with time, and any reading above it becomes the new peak.
	 */
	class RecordAnimation implements TimeAnimator.TimeListener {
		/**
		 * A new peak starts to show 25 ms after it is read and is shown in full at 100 ms, since
		 * (100 - 25) / (50 + 25) = 1. Decay takes away 0.001 per ms, so the level reaches zero
		 * 1000 ms after the peak.
		 */
		private static final long MS_BUMP = 25l;
		private static final float MS_TO_FULL_VALUE = 50f;
		private static final float DECAY_PER_MS = 0.001f;
		
		private int previousRecordingTime = 0;
		private float lastReading = 0;
		/**
		 * This is the level shown when the last peak was taken, and the transition starts from it.
		 */
		private float actualAtLastReading = 0;
		private long lastReadingTime = 0;
		private String mDurationFormat;
		private TimeAnimator animator;
		private View volumeFeedback;
		private View preFeedback;
		private TextView textRecordingTime;
		private View microphoneGlow;
		private Animation animRecordThrobber;
		
		/**
		 * The ratio of the outer size to the inner size, so a level of 1 grows the ring to the
		 * outer size; outer 200 over inner 100 gives 2.
		 */
		private float maxScale;
		private float sizeInner;
		
		RecordAnimation() {
			mDurationFormat = getResources().getString(R.string.media_time_seconds);
			volumeFeedback = findViewById(R.id.volume_feedback_ring);
			theme.setFeedBackRingColor(btnRecord, RecordVoiceActivity.this);
			preFeedback = findViewById(R.id.volume_pre_feedback_ring);
			textRecordingTime = (TextView) findViewById(R.id.text_recording_time);
			textRecordingTime.setVisibility(View.INVISIBLE);
			sizeInner = getResources().getDimension(R.dimen.record_button_orange_center);
			float sizeOuter = getResources().getDimension(R.dimen.record_button_white_background);
			// make it big as the outer one
			maxScale = sizeOuter / sizeInner;
			Logger.d(this, "Max scale: " + maxScale);
			animRecordThrobber = AnimationUtils.loadAnimation(RecordVoiceActivity.this, R.anim.record_throb);
			microphoneGlow = findViewById(R.id.record_mic_glow);
			animator = new TimeAnimator();
			animator.setTimeListener(this);
		}
		
		public void start() {
			textRecordingTime.setVisibility(View.VISIBLE);
			previousRecordingTime = 0;
			microphoneGlow.setVisibility(View.VISIBLE);
			preFeedback.setVisibility(View.INVISIBLE);
			animRecordThrobber.reset();
			microphoneGlow.startAnimation(animRecordThrobber);
			animator.start();
		}
		
		public void stop() {
			microphoneGlow.setVisibility(View.INVISIBLE);
			animRecordThrobber.cancel();
			animator.removeAllListeners();
			animator.end();
		}

		public boolean isRunning() {
			return animator.isRunning();
		}
		
		@Override
		public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
			// state 1 means the recorder is recording
			if(mRecorder != null && mRecorder.getState() == 1) {
				long now = System.currentTimeMillis();
				
				// update LPF with decay
				float decay = calculateDecay(now, lastReadingTime);

				// update LPF with transition
				float transition = calculateTransition(lastReadingTime, actualAtLastReading, now, lastReading);
				
				// Example: 50 ms after a peak of 0.8 taken while 0.2 was shown, bump is (50 - 25)
				// / 75 ≈ 0.333. The transition is then 0.2 + 0.6 × 0.333 = 0.4, the decay is 0.95,
				// and the level is 0.38.
				float currentLevel = transition * decay;
				// The amplitude is divided by 32768 to give a fraction.
				float maxVol = (float) mRecorder.getMaxAmplitude() / 32768f;
				
				// The old smoothed level is kept as the start of the transition, so the rise is
				// eased over the next 100 ms.
				if(maxVol > currentLevel) {
					actualAtLastReading = currentLevel;
					lastReading = maxVol;
					lastReadingTime = now;

					// I read a big spike. Show it as the current level.
					if (deltaTime > 150) {
						currentLevel = lastReading;
					}
				}

				// scale by the square root of the level
				float scaleV = 1f + (float) Math.sqrt(currentLevel) * (maxScale - 1f);
				ViewHelper.setScaleX(volumeFeedback, scaleV);
				ViewHelper.setScaleY(volumeFeedback, scaleV);

				// Record duration
				int time = (int) Math.ceil(mRecorder.getRecordingLength());
				if(time != previousRecordingTime) {
					previousRecordingTime = time;
					String text = String.format(mDurationFormat, time);
					textRecordingTime.setText(text);
				}				
			}
		}
		
		/**
		 * While lastReadingTime is still 0 the gap is huge and the result is 0, so the first
		 * frames show nothing until a reading exceeds it.
		 */
		private float calculateDecay(long now, long time) {
			// calculate the decayed previous value
			return Math.max(0, 1f - (now - time) * DECAY_PER_MS);
		}
		
		private float calculateTransition(long previousTime, float previousLevel, long now, float currentReading) {
			// calculate the transition to the current reading
			float bump = Math.max(0f, (float) (now - previousTime - MS_BUMP) / (MS_TO_FULL_VALUE + MS_BUMP));
			if (bump > 1) {
				return currentReading;
			} else {
				return previousLevel + (currentReading - previousLevel) * bump;
			}
			
		}
	};

	class RecorderListener implements RecorderStateListener {
		@Override
		public void started(Recorder recorder) {
			// The WAV file is expected to exist once recording has started; if it does not, the
			// screen shows a toast and closes.
			if(!new File(mWAVFilePath).exists()) {
				Logger.logException(new IOException("Failed to create WAV file for recording: " + mWAVFilePath));
				Toaster.toastLong(R.string.cannot_create_file);
				finish();
			}
			
			Logger.i(this, "Starting record");
			// Counts start over here, so they cover only taps made during this recording.
			mEffectsTracking.clear();
			mTextRecordState.setText(R.string.done);
			btnRecord.setEnabled(true);
			toggleEffects(true);
			mCancelRecord = false;
			mRecordAnimation = new RecordAnimation();
			mRecordAnimation.start();
		}
		
		@Override
		public void updateProgress(Recorder recorder, float percent) {
			
		}
		
		@Override
		public void updateTime(Recorder recorder, String txt) {
			// Do nothing
		}
		
		@Override
		public void stopped(Recorder recorder) {
			// The length is read before the reference is dropped, and the filter screen opens only
			// if the user has not backed out.
			mAudioRecordedTime = recorder.getSampleLength();
			mRecorder = null;
			
			if(!mCancelRecord) {
				startAudioFilterActivity();
			}
		}
		
		@Override
		public void cancelled(Recorder recorder) {
			
		}
		
		@Override
		public void disconnect(Recorder recorder) {
			
		}
	}
	
	/**
	 * On an IOException (the toast asks for an SD card) or an IllegalStateException, mRecorder is
	 * nulled and the screen finishes. The countdown that onResume still starts then ends in
	 * playPopAndStartRecording, which does nothing.
	 */
	private void openAudioResources() {
		RecorderListener recorderListener = new RecorderListener();		
		mRecorder = Recorder.getInstance();
		try {
			mRecorder.initialize(mWAVFilePath, recorderListener);
		} catch(IOException e) {
			mRecorder = null;
			Toaster.toastLong(R.string.insert_sdcard);
			finish();
			return;
		} catch(IllegalStateException e) {
			mRecorder = null;
			Logger.analyseException(e);
			Toaster.toastLong(R.string.cannot_initialize_recorder);
			finish();
			return;
		}
		
		Logger.d(this, "WAV file for recording will be " + mWAVFilePath);

		mAudioPoolPlayer = new RTAudioPoolPlayer(getApplicationContext());
		
		// state 1 means a recording is still in progress
		if(mRecorder.getState() == 1) {
			Logger.d(this, "Cancelling existing recording");
			mRecorder.cancel();
		}
	}

	private void playEffects(int pIndex) {
		// Taps are ignored when the pool player is gone or that effect is already playing, so they
		// are neither counted nor replayed.
		if(mAudioPoolPlayer != null && !mAudioPoolPlayer.isPlaying(pIndex)) {
			// tracking number of each effect each time play
			if(mEffectsTracking.containsKey(FilterMapping.EFFECTS_TRACKING_NAME[pIndex])) {
				int oriValue = mEffectsTracking.get(FilterMapping.EFFECTS_TRACKING_NAME[pIndex]);
				mEffectsTracking.put(FilterMapping.EFFECTS_TRACKING_NAME[pIndex], ++oriValue);
			} else {
				mEffectsTracking.put(FilterMapping.EFFECTS_TRACKING_NAME[pIndex], 1);
			}
			
			mAudioPoolPlayer.play(pIndex);

		}
	}

	/**
	 * Each effect button is enabled or disabled; onResume disables them and the started callback
	 * enables them.
	 */
	private void toggleEffects(boolean pEnable) {
		for(int effect : EFFECTS) {
			Button button = (Button) findViewById(effect);
			button.setEnabled(pEnable);
		}
	}
	
	/**
	 * Plays the sound double effect and then signal the recorder to start recording
	 */
	private void playPopAndStartRecording() {
		// If the pop sound cannot be created, recording starts at once. Otherwise it starts when
		// the sound completes, after mRecorder is checked again since onPause may have cleared it
		// meanwhile.
		if(mRecorder != null && !mCancelRecord) {
			logAnalyticEvent("MAIN_RECORD_BUTTON_TAP");
			MediaPlayer mp = MediaPlayer.create(this, R.raw.sound_double_final);
			if (mp == null) {
				mRecorder.start();
			} else {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						if (mRecorder != null) {
							mRecorder.start();
						}
					}
				});
				mp.start();
			}
		}
	}
	
	/**
	 * The effect map is passed as a copy, so clearing mEffectsTracking later does not change what
	 * was sent.
	 */
	private void startAudioFilterActivity() {
		Intent intent = new Intent(this, AudioFilterActivity.class);
		intent.putExtra("recorded_file", mWAVFilePath);
		intent.putExtra("recorded_duration", mAudioRecordedTime);
		intent.putExtra("recording.type.option", mRecordingType);
		intent.putExtra("private.posts.recipients", mPPRecipients);
		intent.putExtra("back_url", getIntent().getStringExtra("back_url"));
		intent.putExtra("can_filter", canFilter);
		intent.putExtra("EFFECT_TRACK", new HashMap<String, Integer>(mEffectsTracking));
		
		if(mRecordingType == PUBLIC_COMMENT || mRecordingType == PRIVATE_COMMENT) {
			intent.putExtra("post_id", mPostId);
		}
		
		// Finishing right after the launch takes this screen out of the back stack.
		startActivity(intent);	
		finish();
	}

	/**
	 * The result from the started activity is passed straight back to this screen's caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}
	
	/**
	 * Shows a button and a number field that replace live recording with a generated WAV. The file
	 * gets a 44-byte PCM header for 44100 Hz, mono, 16-bit audio, followed by whole seconds copied
	 * from the clapping asset, and then the filter screen opens.
	 */
	private void configureDebug() {
		Button mBtnRecordGen = (Button)findViewById(R.id.recording_button);
		final EditText mEditSeconds = (EditText)findViewById(R.id.recording_seconds);
		
		mBtnRecordGen.setVisibility(View.VISIBLE);
		mEditSeconds.setVisibility(View.VISIBLE);
		mEditSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		mBtnRecordGen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The live recording is cancelled first, and its file is then overwritten.
				mRecorder.cancel();
				
				final int time;
				
				// An empty field falls back to the hint text as the number of seconds.
				if(mEditSeconds.getText().toString().equals("")) {
					time = Integer.parseInt(mEditSeconds.getHint().toString());
				} else {
					time = Integer.parseInt(mEditSeconds.getText().toString());
				}
				
				mAudioRecordedTime = time;
				
				FileOutputStream recordFile = null;
				DataOutputStream outStream = null;
				InputStream mInput = null;
				try { 
					recordFile = new FileOutputStream(mWAVFilePath);
					outStream = new DataOutputStream(recordFile);
					
					// DataOutputStream writes big-endian, so each int and short is byte-reversed
					// to make the little-endian header. For 3 s, the data size is 3 × 88200 − 2048
					// = 262552 and the RIFF size is 262588.
					outStream.writeBytes("RIFF");					
					// Data size is one 88,200-byte buffer per second, less the 2048 bytes trimmed from the last.
					int dataSize = time > 0 ? time * 88200 - 2048 : 0;
					// RIFF chunk size: the 36 header bytes after this field plus the data
					outStream.writeInt(Integer.reverseBytes(36 + dataSize));
					outStream.writeBytes("WAVE");
					outStream.writeBytes("fmt ");
					outStream.writeInt(Integer.reverseBytes(16));		// Sub-chunk size, 16 for PCM  
					outStream.writeShort(Short.reverseBytes((short) 1));// AudioFormat, 1 for PCM  
					outStream.writeShort(Short.reverseBytes((short) 1));// Number of channels, 1 for mono, 2 for stereo  
					outStream.writeInt(Integer.reverseBytes(44100));	// Sample rate  
					outStream.writeInt(Integer.reverseBytes(88200));	// Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8  
					outStream.writeShort(Short.reverseBytes((short) 2));// Block align, NumberOfChannels*BitsPerSample/8  
					outStream.writeShort(Short.reverseBytes((short) 16));// Bits per sample  
					outStream.writeBytes("data");
					outStream.writeInt(Integer.reverseBytes(dataSize));	// Data chunk size
					
					AssetManager assets = getAssets();
					// One buffer holds one second at 88200 bytes per second.
					byte[] buffer = new byte[88200];
					mInput = assets.open("clapping.wav");
					// Skipping the asset's 44-byte header means only sample data is copied.
					mInput.skip(44);
					
					// i counts only full buffers written, and a short read rewinds and retries, so
					// the loop writes exactly time seconds.
					for(int i = 0; i < time; ) { 
						int remaining = mInput.read(buffer);
						// Make sure we have a full buffer, if not restart from start
						if(remaining < buffer.length) {
							mInput.reset();
							mInput.skip(44);
						} else {
							// Remove the end part of last buffer to prevent a noise in sound
							if(i == time - 1) {
								// This trim matches the 2048 bytes subtracted from dataSize in the
								// header.
								recordFile.write(buffer, 0, buffer.length - 2048);
							} else { 
								recordFile.write(buffer);
							}
							i++;
						}
					}	
				} catch(FileNotFoundException fnfe) {
					Logger.logException(fnfe);
				} catch(IOException ioe) {
					Logger.logException(ioe);
				} finally {
					// The streams are closed whether or not writing failed.
					FileUtils.closeSafely(outStream);
					FileUtils.closeSafely(recordFile);
					FileUtils.closeSafely(mInput);
				}
				
				// This runs after the finally block whether or not the write succeeded, with
				// mAudioRecordedTime set to the typed seconds.
				startAudioFilterActivity();
			}
		});
	}
}
