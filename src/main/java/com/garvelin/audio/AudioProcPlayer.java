/*
 * Plays each processed buffer live through a streaming mono 16-bit AudioTrack, serving as the
 * PostProcessor for playback runs.
 */
package com.garvelin.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

class AudioProcPlayer implements PostProcessor {
  private AudioTrack mMediaTrack;

  public AudioProcPlayer( AudioFormat format ) {
    // The track buffer is the platform minimum for this rate in mono 16-bit.
    final int intSize = AudioTrack.getMinBufferSize(
        format.getSampleRate(), android.media.AudioFormat.CHANNEL_OUT_MONO,
        android.media.AudioFormat.ENCODING_PCM_16BIT );
    // Retry a few times if playback cannot be started
    for ( int i = 0; i < 3; i++ ) {
      // Up to three attempts; if play() throws each time, mMediaTrack ends null and process and
      // finish do nothing.
      mMediaTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
                                    format.getSampleRate(),
                                    android.media.AudioFormat.CHANNEL_OUT_MONO,
                                    android.media.AudioFormat.ENCODING_PCM_16BIT,
                                    intSize, AudioTrack.MODE_STREAM );
      try {
        mMediaTrack.play();
      } catch ( IllegalStateException ex ) {
        ex.printStackTrace();
        if ( null != mMediaTrack ) {
          mMediaTrack.release();
          mMediaTrack = null;
        }
        continue;
      }
      break;
    }
  }

  @Override
  public void process( byte[] buffer, int byteStepSize ) {
    if ( null == mMediaTrack ) {
      return;
    }
    // In stream mode write blocks until the bytes are queued, which paces the dispatcher to
    // playback speed.
    mMediaTrack.write( buffer, 0, byteStepSize);
  };

  @Override
  public void finish() {
    if ( null == mMediaTrack ) {
      return;
    }
    mMediaTrack.flush();
    mMediaTrack.stop();
    mMediaTrack.release();
  }

}
