package com.garvelin.audio;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reader for Wave audio data, reading whole frames from an existing file.
 * 
 * @see WavAudioRecorder
 * @hide
 */
class SimpleWavReader implements Closeable {

	private RandomAccessFile input;

	private AudioFormat format;

	private long frames;

	private int frameSize;

	private long framePos;

	private int duration;

	private byte[] pushBackBuffer = null;

	private int pushBackLen = 0;

	/**
	 * Creates a new WAV audio stream capable of reading an already existing WAV
	 * file. This is a non-destructive operation: no data is written to the file.
	 * 
	 * @param inputFile The file to read for read operations.
	 * 
	 * @param format The audio format assumed for the WAV data in the file.
	 * 
	 * @param frames the number of frames of audio data in the file
	 * 
	 * @throws FileNotFoundException if the specified file does not exist
	 */
	public SimpleWavReader(File inputFile, AudioFormat format, long frames)
			throws FileNotFoundException {

		input = new RandomAccessFile(inputFile, "r");

		this.format = format;
		this.frames = frames;

		frameSize = format.getFrameSize();

		// Guards the divisions and remainders below against a zero or negative frame size.
		if (frameSize <= 0)
			frameSize = 1;

		framePos = 0;

		// E.g. 441000 frames at 44100 frames per second gives 10 s. With -1 frames this rounds to
		// 0.
		duration = Math.round(frames / format.getFrameRate());
	}

	/**
	 * Returns the audio format of this reader.
	 */
	public AudioFormat getFormat() {

		return format;
	}

	/**
	 * Returns the total number of frames of audio data in the file read by this
	 * reader. This may be a value of -1 indicating that the total number of
	 * frames in the file cannot be determined.
	 * 
	 */
	public long getFrames() {

		return frames;
	}

	/**
	 * Returns the duration of this file in seconds.
	 */
	public int getDuration() {

		return duration;
	}

	/**
	 * Reads audio data from this reader's file and copies it into the given
	 * buffer.
	 * 
	 * @param audioData the buffer into which the audio read data must be
	 *            stored.
	 * 
	 * @return the number of bytes read from the file and stored into the
	 *         buffer, or -1 if the end of the stream is reached
	 * 
	 * @throws IOException if this reader is closed or some I/O error occurs.
	 */
	public int read(byte[] audioData) throws IOException {

		int len = audioData.length;

		// Only whole frames are read. 1001 bytes with 4-byte frames become 1000, and a buffer
		// smaller than one frame reads nothing.
		if ((len % frameSize) != 0) {
			len -= (len % frameSize);

			if (len == 0)
				return 0;
		}

		// -1 means the frame count is unknown, so reads are not clamped.
		if (frames != -1) {
			if (framePos >= frames)
				return -1;
			else if (((len / frameSize) > (frames - framePos)))
				len = ((int) (frames - framePos)) * frameSize;
		}

		int thisOff = 0;

		int bytesRead = 0;

		// A partial frame left by the previous read goes first, but only if it fits.
		if (pushBackLen > 0) {
			if (len >= pushBackLen) {
				System.arraycopy(pushBackBuffer, 0, audioData, 0, pushBackLen);
				thisOff += pushBackLen;
				len -= pushBackLen;
				bytesRead += pushBackLen;
				pushBackLen = 0;
			}
		}

		int thisBytesRead = input.read(audioData, thisOff, len);

		if (thisBytesRead == -1)
			bytesRead = -1;
		else if (thisBytesRead > 0)
			bytesRead += thisBytesRead;

		if (bytesRead > 0) {

			// A trailing partial frame is held back for the next call, so callers and framePos
			// only ever see whole frames.
			pushBackLen = bytesRead % frameSize;

			if (pushBackLen > 0) {
				if (pushBackBuffer == null)
					pushBackBuffer = new byte[frameSize];

				System.arraycopy(audioData, (bytesRead - pushBackLen),
						pushBackBuffer, 0, pushBackLen);
				bytesRead -= pushBackLen;
			}

			framePos += (bytesRead / frameSize);
		}

		return bytesRead;
	}

	/**
	 * Skips a number of bytes of audio data in the stream, rounded down to
	 * whole frames and limited to the remaining frames if their number is known.
	 * 
	 * @param bytesToSkip bytes to skip
	 * 
	 * @see #getFrames
	 */
	public long skip(long bytesToSkip) throws IOException {
		if ((bytesToSkip % frameSize) != 0)
			bytesToSkip -= (bytesToSkip % frameSize);

		long actualBytesToSkip = ((frames == -1) || (((bytesToSkip / frameSize) <= (frames - framePos))) ? bytesToSkip
				: ((frames - framePos) * frameSize));

		// skipBytes may skip fewer bytes than asked.
		long temp = input.skipBytes((int) actualBytesToSkip);

		if ((temp % frameSize) != 0)
			throw new IOException("Could not skip an integer number of frames.");

		if (temp >= 0)
			framePos += (temp / frameSize);

		return temp;
	}

	/**
	 * Closes this reder's file-stream, no further IO is allowed on this reader
	 * after a call to this method.
	 * 
	 */
	public void close() throws IOException {

		input.close();
	}
}
