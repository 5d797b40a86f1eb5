/*
 * Keeps six RTAudioPlayer instances, one per entry of FilterMapping.SOUND_EFFECTS, all writing to
 * the Recorder singleton's WavAudioRecorder. It tracks the index last started and resets that
 * player when a different index is requested.
 */
package com.garvelin.audio;

import android.content.Context;

import com.garvelin.utils.Logger;

public class RTAudioPoolPlayer {

	private RTAudioPlayer[] mediaPlayers;
	/**
	 * -1 means no effect has been started yet.
	 */
	private int mCurIdx = -1;

	public RTAudioPoolPlayer(Context mContext) {
		// Recorder that the effect audio is also written to
		WavAudioRecorder wavRecorder = Recorder.getInstance().getWavRecorder();
		try {
			mediaPlayers = new RTAudioPlayer[6];
			for (int i = 0; i < 6; i++) {
				RTAudioPlayer audioPlayer = new RTAudioPlayer(mContext, FilterMapping.SOUND_EFFECTS[i], wavRecorder);
				mediaPlayers[i] = audioPlayer;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	public void destroy() {
		for (int i = 0; i < 6; i++) {
			mediaPlayers[i].destroy();
		}
	}

	public boolean isPlaying(int pIndex) {
		return (pIndex == mCurIdx) ? mediaPlayers[mCurIdx].ifPlaying() : false;
	}

	public void play(int pIndex) {

		if (-1 != mCurIdx) {
			Logger.d(this, "Last effect: " + mCurIdx + ", Currently playing? " + mediaPlayers[mCurIdx].ifPlaying() + ", Requested effect: " + pIndex);
		} else {
			Logger.d(this, "Requested effect: " + pIndex);
		}

		// For example, requesting 2 while 2 still plays does nothing; requesting 3 instead resets
		// 2, then starts 3.
		if (pIndex != mCurIdx || !mediaPlayers[mCurIdx].ifPlaying()) {
			if (-1 != mCurIdx && pIndex != mCurIdx) {
				mediaPlayers[mCurIdx].reset();
			}

			try {
				synchronized (this) {
					mediaPlayers[pIndex].play();
					mCurIdx = pIndex;
				}
			} catch (IllegalStateException e) {
				Logger.logException(e);
			}
		}
	}

	public void setVolume(float volume) {
		for (int i = 0; i < 6; i++) {
			mediaPlayers[i].setVolume(volume);
		}
	}
}
