/*
 * Pushes mono 16-bit PCM from a WAV reader through an optional spectrumWorx stage and optional
 * background-music decoding into a PostProcessor. openFile builds the reader, the constructor
 * picks the buffer size and which stages are active, and setPostProcessor must be called before
 * run. run reads buffer after buffer until end of input or stop(), then calls finish, which tears
 * down each stage and reports completion.
 */
package com.garvelin.audio;

import android.content.Context;

import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

import java.io.File;
import java.io.IOException;

final class AudioDispatcher implements Runnable {

  // Basic functionality without filters or anything fun
  private SimpleWavReader  audioInputFile;         // Very simple implementation of WAV file reading
  /**
   * Read from the reader and multiplied by the remaining fraction to give the time-left value sent
   * to the progress listener.
   */
  private int              duration;
  private PostProcessor    postProcessor;

  // More complex and effective filters
  private SpectrumWorx     spectrumWorx;
  /**
   * Measured in frames, not bytes: 2048 without the filter stage, otherwise whatever that stage
   * asks for; run multiplies it by the frame size.
   */
  private int              mAudioBufferSize;

  // Progress and controls
  private FilterProgressListener    progressListener;
  /**
   * Set by stop() from another thread and checked at the top of each loop pass, so a stop takes
   * effect after the buffer in progress.
   */
  private volatile boolean          stopped;
  private long                      bytesToSkip;
  private long                      mBytesDispatched;

  // Background music
  private SimpleAudioDecoder        backgroundMusic;

  /**
   * Convenience overload taking a path.
   *
   * @param audioFile Filename of the audio file
   * @return A wav-file reader
   * @throws IOException If the file cannot be read.
   */
  public static SimpleWavReader openFile(String audioFile) throws IOException {
    return openFile(new File(audioFile));
  }

  public static SimpleWavReader openFile(File audioFile) throws IOException {
    // The format is fixed here, not read from the file, and frames is the whole file length,
    // header included, divided by the 2-byte frame size.
    AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 1, 2, 44100, false);
    // Frame count is kept in an int, so files beyond 2GB are not supported
    int frames = (int) (audioFile.length() / format.getFrameSize());
    try {
      return new SimpleWavReader(audioFile, format, frames );
    } catch (IOException e) {
      String errorMessage;
      // exists() can itself throw, so the message is built in its own try; either way the original
      // error text is appended and an IOException is rethrown.
      try {
        if (audioFile.exists())
          errorMessage = "Failed to open file " + audioFile + " - file exists";
        else
          errorMessage = "Failed to open file " + audioFile + " - file does not exist";
      } catch (Exception inner) {
        errorMessage = "Failed to open file three times - error (" + inner + ") while composing message";
      }
      throw new IOException(errorMessage + ": " + e.getMessage());
    }
  }

  public AudioDispatcher(Context context, SimpleWavReader pFile, int pFilter, String bgMusicFileName, int blend) {
    audioInputFile = pFile;
    duration = audioInputFile.getDuration();
    AudioFormat format = pFile.getFormat();
    if ( format.getChannels() != 1 )
      throw  new IllegalStateException( "Audio dispatcher only supports one channel" );
    if ( format.getFrameSize() != 2 )
      throw  new IllegalStateException( "Audio dispatcher only supports 16-bits per sample" );

    // The filter stage is left out when there is neither a filter nor background music, or when
    // the device does not support it.
    if ((pFilter == FilterMapping.NO_FILTER && Utils.isNullOrEmpty(bgMusicFileName))
        || !SpectrumWorx.isSupported(context)) {
      spectrumWorx = null;
      mAudioBufferSize = 2048; // Just a somewhat arbitrary buffer size
    } else {
      Logger.d(this, "About to instantiate SpectrumWorx");
      spectrumWorx = new SpectrumWorx(context, format.getSampleRate(), pFilter, FilterMapping.FILTER_GAIN_FACTOR[pFilter], blend);
      mAudioBufferSize = spectrumWorx.getBufferSize();
    }

    if (!Utils.isNullOrEmpty(bgMusicFileName) && SpectrumWorx.isSupported(context)) {
      try {
        // A failed open only logs a warning; backgroundMusic stays null and dispatch goes on
        // without music.
        backgroundMusic = new SimpleAudioDecoder(context, bgMusicFileName, mAudioBufferSize);
      } catch (IOException e) {
        Logger.w(this, "Cannot open background music file " + bgMusicFileName + ": " + e);
      }
    }

    stopped = false;
    bytesToSkip = 0;
    mBytesDispatched = 0;
  }

  /**
   * Sets the progress listener, which is called once per processed buffer.
   *
   * @param progressListener  The handler for progress indication, if desired.
   */
  public void setProgressListener(FilterProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  public void setPostProcessor(PostProcessor postProcessor) {
    this.postProcessor = postProcessor;
  }

  /**
   * Sets the number of bytes to skip when processing.
   *
   * @param pBytes    Number of bytes to skip
   */
  public void skip(int pBytes) {
    // Only stored; run skips these bytes before its first read and counts them as dispatched.
    bytesToSkip = pBytes;
  }

  @Override
  public void run() {
    int frameSize = audioInputFile.getFormat().getFrameSize();
    // With the default 2048 frames of 2 bytes each this is 4096 bytes.
    byte[] audioByteBuffer = new byte[mAudioBufferSize * frameSize];
    byte[] sideByteBuffer;
    // The filter stage receives an empty array, not null, when there is no background music.
    if (backgroundMusic == null)
      sideByteBuffer = new byte[0];
    else
      sideByteBuffer = new byte[audioByteBuffer.length];

    long frames = audioInputFile.getFrames();

    try {
      float totalFrames = frames;
      if (bytesToSkip != 0) {
        audioInputFile.skip(bytesToSkip);
        mBytesDispatched += bytesToSkip;
      }
      try {
        while (!stopped) {
          int left, progress;
          // Example: an 88,200-byte file gives 44,100 frames; after 44 skipped bytes plus one
          // 4096-byte buffer, 4140 / 2 / 44100 ≈ 0.047, reported as progress 5 with left 0.953
          // times duration, rounded.
          float progPercent = (float)mBytesDispatched / (float)frameSize / totalFrames;
          left = Math.round((1.0f - progPercent) * duration);
          progress = Math.round(progPercent * 100);
          if (progressListener != null)
            progressListener.updateFilterProgress(left, progress);

          final int bytesRead = audioInputFile.read(audioByteBuffer);
          if (bytesRead == -1)
            break;

          if (backgroundMusic != null)
            backgroundMusic.fillBuffer(sideByteBuffer);
          if (null != spectrumWorx)
            spectrumWorx.processBuffer(mAudioBufferSize, audioByteBuffer, sideByteBuffer);
          postProcessor.process(audioByteBuffer, bytesRead);
          mBytesDispatched += bytesRead;
        }
      }
      finally {
        finish();
      }
    } catch (IOException e) {
      Logger.e(this, "Error while reading data from audio stream:" + e);
    } catch(Exception e) {
      Logger.e(this, "run exception");
      Logger.logException(e);
    }

    Logger.d(this,"run stopped");
  }

  public void stop() {
    stopped = true;
  }

  /**
   * Each teardown step has its own catch, so a RuntimeException in one still lets the later steps
   * run.
   */
  private void finish() {
    Logger.d(this,"finish ");
    if (null != spectrumWorx) {
      try {
        spectrumWorx.close();
      }
      catch (RuntimeException e) {
        Logger.w(this, "Exception closing SpectrumWorx library: " + e);
        Logger.logException(e);
      }
      spectrumWorx = null;
    }

    FileUtils.closeSafely(audioInputFile);

    try {
      postProcessor.finish();
    }
    catch(RuntimeException e) {
      Logger.w(this, "Exception closing the post-processor: " + e);
      Logger.logException(e);
    }

    if (null != backgroundMusic) {
      try {
        backgroundMusic.stop();
      }
      catch (RuntimeException e) {
        Logger.w(this, "Exception closing background music decoder: " + e);
        Logger.logException(e);
      }
      backgroundMusic = null;
    }

    // The final (0, 100) update precedes finished(), even after an early stop.
    if (null != progressListener) {
      progressListener.updateFilterProgress(0, 100);
      progressListener.finished();
    }

  }

}
