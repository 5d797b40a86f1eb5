/*
 * Helpers for little-endian 16-bit samples held in byte arrays.
 */
package com.garvelin.audio;

import com.garvelin.utils.Logger;

class AudioUtils {
  public static void fadeInOrOut(byte[] buffer, int length, boolean in) {
    Logger.d(AudioUtils.class.getSimpleName(), "Fade " + (in ? "in" : "out") + " over buffer length=" + length);

    // Each sample is scaled by i/length fading in or (length−i)/length fading out; with length 4,
    // a fade-out keeps sample 0 whole and halves sample 2.
    int divisor = in ? -length : length;
    int inverter = in ? 0 : length;
    for (int i = 0; i < length; i += 2) {
      int value = readShort(buffer, i);
      short newValue = (short)(value * (inverter - i) / divisor);
      writeShort(buffer, i, newValue);
    }
  }

  static short readShort(byte[] buffer, int index) {
    return (short) ( (( buffer[index + 1] & 0xff) << 8) | (buffer[index] & 0xff));
  }

  static void writeShort(byte[] buffer, int index, short value) {
    buffer[index] = (byte)(value & 0xff);
    buffer[index + 1] = (byte)(value >> 8);
  }
}
