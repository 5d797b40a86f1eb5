package com.garvelin.audio;

/**
 * Describes the layout of raw audio data: encoding, sample rate, bits per sample, channels, the
 * size of one frame (one sample of every channel) in bytes and the frame rate. For instance mono
 * 16-bit PCM at 44.1 kHz has 2-byte frames at 44100 frames per second.
 */
public class AudioFormat {

  /**
   * The encoding of the samples.
   */
  public enum Encoding {
    PCM_SIGNED,
    PCM_UNSIGNED
  }

  private Encoding encoding;
  private int sampleRate;
  private int sampleSizeInBits;
  private int channels;
  private int frameSize;
  private float frameRate;
  private boolean bigEndian;

  /**
   * Creates a format with every property given.
   *
   * @param encoding         the encoding of the samples
   * @param sampleRate       samples per second
   * @param sampleSizeInBits bits in each sample
   * @param channels         number of channels
   * @param frameSize        bytes in each frame
   * @param frameRate        frames per second
   * @param bigEndian        whether the bytes of a sample are stored big-endian
   */
  public AudioFormat(Encoding encoding, int sampleRate, int sampleSizeInBits, int channels, int frameSize,
                     float frameRate, boolean bigEndian) {
    this.encoding = encoding;
    this.sampleRate = sampleRate;
    this.sampleSizeInBits = sampleSizeInBits;
    this.channels = channels;
    this.frameSize = frameSize;
    this.frameRate = frameRate;
    this.bigEndian = bigEndian;
  }

  /**
   * Creates a PCM format with one frame per sample period, e.g. (44100, 16, 1, true, false) gives
   * signed mono 16-bit frames of 2 bytes at 44100 frames per second.
   *
   * @param sampleRate       samples per second
   * @param sampleSizeInBits bits in each sample
   * @param channels         number of channels
   * @param signed           whether the samples are signed
   * @param bigEndian        whether the bytes of a sample are stored big-endian
   */
  public AudioFormat(int sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
    this(signed ? Encoding.PCM_SIGNED : Encoding.PCM_UNSIGNED, sampleRate, sampleSizeInBits, channels,
        ((sampleSizeInBits + 7) / 8) * channels, sampleRate, bigEndian);
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public int getSampleSizeInBits() {
    return sampleSizeInBits;
  }

  public int getChannels() {
    return channels;
  }

  public int getFrameSize() {
    return frameSize;
  }

  public float getFrameRate() {
    return frameRate;
  }
}
