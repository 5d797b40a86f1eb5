/*
 * Recorder is a singleton that runs one WavAudioRecorder session, capped at 150 seconds, and
 * reports state changes, progress and elapsed time to one RecorderStateListener. The call order is
 * initialize, then start, then stop or cancel. initialize builds the recorder and two
 * CountDownTimers. setState starts the recorder and both timers, or stops and releases the
 * recorder, keeps its length, drops it and cancels the timers. Going idle also swaps in a no-op
 * listener, so every new recording needs a fresh initialize.
 */
package com.garvelin.audio;

import android.os.CountDownTimer;

import com.garvelin.utils.Logger;

import java.io.IOException;
import java.text.DecimalFormat;

public class Recorder {
	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	private static final int TOTAL_RECORDING_INTERVAL_IN_SEC = 150;
	/**
	 * The cap in milliseconds: 150 * 1000 = 150000.
	 */
	private static final int RECORDING_TIME = TOTAL_RECORDING_INTERVAL_IN_SEC * 1000; 
	private final static Recorder instance = new Recorder(); 
	private int mState  = IDLE_STATE;
	private String audioSource;
	private long mRecorderTimeStart = 0;
	private WavAudioRecorder mAudioRecorder = null;
	/**
	 * The length in seconds, saved when the recording goes idle so that it outlives the recorder
	 * being set to null.
	 */
	private float mPostingFileLength = 0; 
	private ProgressBarTimer mProgressbarTimer;
	private AudioRecordTimer mAudioRecordTimer;

	/**
	 * A no-op listener, so calls on recorderStateListener never need a null check.
	 */
	static class NullRecorderStateListener implements RecorderStateListener {
		public void started(Recorder recorder) {
		}
		public void updateProgress(Recorder recorder, float percentComplete) {
		}
		public void updateTime(Recorder recorder, String recorderTimeString) {
		}
		public void cancelled(Recorder recorder) {
		}
		public void stopped(Recorder recorder) {
		}
		public void disconnect(Recorder recorder) {
		}
	}

	/**
	 * Reports the elapsed recording time and stops the recording once the
	 * maximum length is reached.
	 */
	class AudioRecordTimer extends CountDownTimer 
	{
		/**
		 * The pattern pads to at least two integer digits, so 6.4f is shown as "06".
		 */
		DecimalFormat formatter = new DecimalFormat("##00"); //format to prevent 0:6 instead of 0:06
		public AudioRecordTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			// due to delay in timer it might not get executed perfectly on TOTAL_RECORDING_INTERVAL_IN_SEC
			Logger.d(this, "AudioRecordTimer onFinish");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (Recorder.this.mAudioRecorder != null) {
				// The byte count is divided by 2 bytes per 16-bit sample and by 44100 samples per
				// second, so 882000 bytes gives 10.0 seconds.
				float recordedTimeInSecond = Recorder.this.mAudioRecorder.getRecordedBytes() / 2f / 44100f;

				// Make it see two digits at a time to appear like a counter
				recorderStateListener.updateTime(Recorder.this, formatter.format(recordedTimeInSecond));
				// Roughly also need to consider half second since we'll be updating 
				// after the second elapses if we use it as it is
				if (0.5f + recordedTimeInSecond >= TOTAL_RECORDING_INTERVAL_IN_SEC) {
					Logger.d(this, "AudioRecordTimer onTick ");
					// Because of the half-second margin, this fires from 149.5 recorded seconds
					// on. The shown time is pinned at "150" before stop() notifies the listener
					// and clears it.
					recorderStateListener.updateTime(Recorder.this, formatter.format(TOTAL_RECORDING_INTERVAL_IN_SEC));
					stop();
					// Ends further ticks of this timer; stop() has already cancelled it through
					// setState.
					cancel();
				}
			}
		}
	}

	/**
	 *  Reports the recording progress as a percentage of the
	 *  maximum recording length.
	 */
	class ProgressBarTimer extends CountDownTimer
	{
		public ProgressBarTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Reached only if the 155-second countdown runs out without being cancelled.
			recorderStateListener.updateProgress(Recorder.this, 100);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (Recorder.this.mAudioRecorder != null) {	
				float recordedTimeInSecond = Recorder.this.mAudioRecorder.getRecordedBytes() / 2f / 44100f;
				// The percentage of the 150-second cap; for example, 75 recorded seconds gives 50.
				float progressPercentage = (recordedTimeInSecond / TOTAL_RECORDING_INTERVAL_IN_SEC) * 100;

				recorderStateListener.updateProgress(Recorder.this, progressPercentage);
				// Roughly also need to consider half second since we'll be updating 
				// after the second elapses if we use it as it is
				if (0.5f + recordedTimeInSecond >= TOTAL_RECORDING_INTERVAL_IN_SEC) {
					// After cancel, CountDownTimer does not call onFinish, so the 100 from
					// onFinish is not sent on this path.
					cancel();
				}
			}
		}
	}

	private RecorderStateListener recorderStateListener = new NullRecorderStateListener();
	private NullRecorderStateListener nullRecorderStateListener = new NullRecorderStateListener();

	private Recorder() {
	}

	public static Recorder getInstance() {
		return instance;
	}

	public WavAudioRecorder getWavRecorder () {
		return mAudioRecorder ;
	}

	public int getMaxAmplitude() {
		// Returns 0 unless a recording is in progress.
		return mState == RECORDING_STATE ? (int) mAudioRecorder.getMaxAmplitude() : 0;
	}

	public int getState() {
		return mState;
	}

	public String getFileLocation() {
	    return audioSource;
	}

	public int getProgress() {
		// Measured by the wall clock since setState started recording, not by recorded bytes, so
		// it can differ from getRecordingLength.
		return mState == RECORDING_STATE ? 
				(int) ((System.currentTimeMillis() - mRecorderTimeStart ) / 1000) : 0;
	}

	public float getSampleLength() {
		return mPostingFileLength;
	}

	public float getRecordingLength() { 
		// Divide by 2 as each 16 bit sample
		return (mAudioRecorder == null) ?  0f : mAudioRecorder.getRecordedBytes() / 2f / 44100f;
	}

	public void delete() {
		if (mAudioRecorder != null) {
		    mAudioRecorder.delete();
		}

		// cancel also detaches the current listener.
		if (mState == RECORDING_STATE) {
        	this.cancel();	
        }

		mPostingFileLength = 0;
	}

	public void initialize(String fileLocation, RecorderStateListener recorderStateListener) throws IOException {
		// Ends any running session, and disconnects its listener, before the new listener and
		// recorder replace it.
		if (mState == RECORDING_STATE) {
			this.cancel();
		}

		setRecorderStateListener(recorderStateListener);
		audioSource  = fileLocation;
		// Setting in seconds
		mAudioRecorder = WavAudioRecorder.newInstance(audioSource, TOTAL_RECORDING_INTERVAL_IN_SEC);

		// 5 secs more than the recording interval to make sure progress updates
		mProgressbarTimer = new ProgressBarTimer(RECORDING_TIME + 5000L, 10);
		// Both timers run 5 seconds past the cap, so the cap checks in onTick fire before the
		// countdown ends. Progress ticks every 10 ms and the time display every 500 ms.
		mAudioRecordTimer = new AudioRecordTimer(RECORDING_TIME + 5000L, 500);
	}

	public void clearRecorderStateListener() {
		Logger.d(this, "Removing listeners");
	    setRecorderStateListener(nullRecorderStateListener);
	}

	private void setRecorderStateListener(RecorderStateListener recorderStateListener) {
	    // A null listener is replaced by the no-op one.
	    final RecorderStateListener current_recorderStateListener = (recorderStateListener == null ? nullRecorderStateListener : recorderStateListener);

		// The old listener gets disconnect only when the listener actually changes.
		if (this.recorderStateListener != current_recorderStateListener) {
			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(this, "disconnect -> " + this.recorderStateListener);
			}
			this.recorderStateListener.disconnect(this);
			this.recorderStateListener = current_recorderStateListener;
		}
	}

	public void start() {
		if (mState == RECORDING_STATE) {
			this.cancel();
		}

		setState(RECORDING_STATE);
		if (Logger.DETAILED_FRAMEWORK) {
			Logger.d(this, "started -> " + recorderStateListener);
		}
		recorderStateListener.started(this);
	}

	public void cancel() {
		// Read before setState overwrites mState, so cancelled is sent only when leaving a
		// non-idle state.
		boolean flag = (mState != IDLE_STATE);
		setState(IDLE_STATE);
		if (flag) {
			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(this, "cancelled -> " + recorderStateListener);
			}
			recorderStateListener.cancelled(this);
		}
		clearRecorderStateListener();
	}

	public void stop() {
		setState(IDLE_STATE);
		if (Logger.DETAILED_FRAMEWORK) {
			Logger.d(this, "stopped -> " + recorderStateListener);
		}
		recorderStateListener.stopped(this);
		clearRecorderStateListener();
	}

	private void setState(int state) {
		if (Logger.DETAILED_FRAMEWORK) {
			Logger.i(this, "Changing state from " + mState + " -> " + state);
		}
		// Nothing starts if initialize has not created a recorder, but mState still becomes
		// RECORDING_STATE.
		if (state == RECORDING_STATE) {
			if (mAudioRecorder != null) {
				mAudioRecorder.prepare();
				mAudioRecorder.start();

				mRecorderTimeStart = System.currentTimeMillis();
				// Start the loop to track count down
				mProgressbarTimer.start();
				mAudioRecordTimer.start();
			}
		} else {
			if (mAudioRecorder != null) {
				mAudioRecorder.stop();
				mAudioRecorder.release();
				// Read before mAudioRecorder is set to null, because getRecordingLength depends on
				// it.
				mPostingFileLength = getRecordingLength();
				mAudioRecorder = null;
				mAudioRecordTimer.cancel();
				mProgressbarTimer.cancel();
			}
		}
		mState = state;
	}
}
