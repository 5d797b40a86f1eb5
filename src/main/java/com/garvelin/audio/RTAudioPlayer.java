/*
 * Streams one asset file as 16-bit mono PCM at 44100 Hz to an AudioTrack on a background thread,
 * and copies every chunk it plays into the shared WavAudioRecorder. play() sets the flags and
 * starts a new EffectPlayback thread each time. reset() and destroy() only set volatile flags that
 * the loop checks between reads, so playback ends after the current chunk rather than at once. The
 * recorder is put in skip mode while the effect plays and is taken out of it only when playback
 * ends without reset().
 */
package com.garvelin.audio;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class RTAudioPlayer {

	private WavAudioRecorder mRecorder;
	private AudioTrack mMediaTrack;
	private AssetManager mgr;
	private String fileName;

	/**
	 * Volatile because callers write these on one thread while the playback thread reads them in
	 * its loop.
	 */
	private volatile boolean mDestroyed;
	private volatile boolean mPlaying;
	private volatile boolean mStop;

	public RTAudioPlayer(Context mContext, String pFileName, WavAudioRecorder pRecorder) { 
		this.mRecorder = pRecorder;
		this.mgr = mContext.getAssets();
		this.fileName = pFileName;
		mStop = false;
	}

	public void destroy() {
		mDestroyed = true;
	}

	public void play() {
		mPlaying = true;
		mStop = false;
		// Start a new thread
		new Thread(new EffectPlayback(), "EffectPlayback-" + fileName).start();
	}

	public boolean ifPlaying() {
		return mPlaying;
	}

	public void reset() {
		mStop = true;
	}

	/**
	 * Applies only to the track created by the latest playback thread; before any thread has
	 * created one, nothing happens.
	 */
	public void setVolume(float volume) {
		if (mMediaTrack != null) {
			mMediaTrack.setStereoVolume(volume, volume);
		}
	}

	@Override
	public String toString() {
		return "RTAudioPlayer for " + fileName + " [Playing? " + mPlaying + "]";
	}

	private class EffectPlayback implements Runnable {
		@Override
		public void run() {
			// Prepare the AudioTrack object
			int intSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is the platform minimum for this format, and MODE_STREAM lets the loop
			// feed data through write() as it reads.
			final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, intSize,
					AudioTrack.MODE_STREAM);
			mMediaTrack = track;

			track.play();

			// Prepare buffers and InputStream object
			InputStream mInput = null;
			int count = 8192;
			byte[] mByteData = new byte[count];

			try {
				mInput = mgr.open(fileName);
				Logger.d(RTAudioPlayer.this, "Starting effect playback");
				boolean first = true;

				// Put the recorder into skip mode while the effect is played
				mRecorder.setSkip(true);
				// Reads up to 8192 bytes at a time; a read that returns 0 or -1 ends the loop.
				while (!mDestroyed && !mStop) {
					int length = mInput.read(mByteData);
					if (length > 0) {
						if (first) {
							AudioUtils.fadeInOrOut(mByteData, length, true);
							first = false;
						} else if (length < mByteData.length) {
							Arrays.fill(mByteData, length, mByteData.length, (byte) 0);
							AudioUtils.fadeInOrOut(mByteData, length, false);
						}

						// Play back on speaker at volume
						track.write(mByteData, 0, length);

						// Send to recorder to record
						mRecorder.appendToAudioFile(mByteData, 0, length);
					} else {
						break;
					}
				}

				// After reset() the recorder stays in skip mode.
				if (!mStop && mRecorder != null) {
					mRecorder.setSkip(false);
				}
			} catch (IOException ex) {
				Logger.logException(ex);
			} catch (RuntimeException ex) {

				Logger.logException(ex);
			} finally {
				// Clearing mPlaying lets RTAudioPoolPlayer.isPlaying report false once the file
				// ends or a read fails.
				mStop = false;
				mPlaying = false;
				// Cleanup stuff
				FileUtils.closeSafely(mInput);
				try {
					track.release();
				} catch (RuntimeException e) {
					// Swallow the error...
				}
			}
		}
	}
}
