/*
 * Records microphone audio as 16-bit mono PCM at 44100 Hz into a WAV file, driven by a small state
 * machine. newInstance builds the recorder, and prepare() writes a 44-byte header with zero size
 * fields. start() moves to RECORDING, after which AudioRecord's periodic callback reads one buffer
 * per period and appends it while recording is on and skip is off. appendToAudioFile adds
 * caller-supplied bytes under the same time limit, and stop() seeks back to patch the two size
 * fields. payloadSize, state and the shared buffer are used by both the callback and the public
 * methods.
 */
package com.garvelin.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavAudioRecorder {

    /**
     * INITIALIZING follows a successful constructor or reset(), READY follows prepare(), RECORDING
     * follows start() or resume(), PAUSED follows pause() and STOPPED follows stop(); start(),
     * stop() and prepare() set ERROR when called in a state they do not accept.
     */
    public enum State {
        INITIALIZING, READY, RECORDING, PAUSED, ERROR, STOPPED
    }

    /**
     * Notification period in milliseconds; at 44100 Hz it gives 44100 * 200 / 1000 = 8820 frames
     * per callback.
     */
    private static final int TIMER_INTERVAL = 200;
    private AudioRecord audioRecorder = null;
    private RandomAccessFile randomAccessWriter;
    private short nChannels;
    private int sRate;
    private int aFormat;
    private int mPeriodInFrames;
    private int mBufferSize;
    /**
     * Holds one notification period of samples, 8820 frames * 2 bytes * 1 channel = 17640 bytes;
     * it is allocated in prepare(), so start() and the callback depend on prepare() having
     * succeeded.
     */
    private byte[] buffer;
    /**
     * Bytes of audio data written after the 44-byte header; checked against the time limit and
     * written into the header by stop().
     */
    private int payloadSize;
    private int mTimeLimitSeconds;
    private int mAudioSource;
    private String filePath = null;
    private State state;
    private short mBitsPersample;

    /**
     * Highest sample value seen since the last getMaxAmplitude() call; it starts at 0, so only
     * positive samples raise it.
     */
    private short cAmplitude = 0;

    /**
     * When skip is performed, there will be a fade in in next recorded audio. A
     * flag is used to indicate whether we should prepare for fade in. Default is true
     * in case first record buffer should be faded in
     */
    private boolean fadeInNextRecordBuffer = true;

    /**
     * Whether current skip state.
     */
    private boolean mIfSkip;

    /**
     * Method used for recording.
     */
    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        // Called every mPeriodInFrames frames while the AudioRecord is recording; each call
        // handles one buffer of samples.
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {

            // check the state
            if (State.STOPPED == state
                    || payloadSize >= mTimeLimitSeconds * sRate * 2 * nChannels) {
                // The limit in bytes is seconds * sample rate * 2 bytes per sample * channels,
                // e.g. 60 s gives 60 * 44100 * 2 * 1 = 5,292,000; once it is reached nothing more
                // is read or written.
                Logger.d(WavAudioRecorder.this, "Recorder stopped");
                return;
            }

            // Data is read in every other state too, so the recorder keeps being drained and the
            // amplitude tracked while PAUSED or skipping; only the write below depends on state.
            audioRecorder.read(buffer, 0, buffer.length); // Fill buffer

            trackAmplitude();

            if (state == State.RECORDING && !mIfSkip) {
                try {
                    if (fadeInNextRecordBuffer) {
                        // The flag starts true and is set again by setSkip(false); clearing it
                        // here means only the first written buffer after start or an unskip is
                        // faded in.
                        AudioUtils.fadeInOrOut(buffer, buffer.length, true);
                        fadeInNextRecordBuffer = false;
                    }
                    randomAccessWriter.write(buffer); // Write buffer to file
                    // The whole buffer is counted, so payloadSize grows in steps of buffer.length
                    // and can end slightly past the limit checked above.
                    payloadSize += buffer.length;
                } catch (IOException e) {
                    Logger.e(this, "Error occurred writing audio data");
                    Logger.logException(e);
                    // After ERROR, later callbacks still read but no longer match RECORDING, so
                    // nothing more is written.
                    state = State.ERROR;
                }
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
            // NOT USED
        }
    };

    /**
     * Creates the parent directory if needed, fixes the format and sizes the AudioRecord buffer.
     * state becomes INITIALIZING only when AudioRecord reports initialized; otherwise it stays
     * null, which newInstance treats as a failed attempt.
     */
    private WavAudioRecorder(String recordFile, int pLimit, int audioSource)
            throws IOException {

        File directory = new File(recordFile).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("File '" + recordFile
                    + "'could not be created.");
        }

        filePath = recordFile;
        mTimeLimitSeconds = pLimit;

        // Header fields, buffer sizes and the time-limit byte count in this class are all derived
        // from these format values.
        nChannels = 1; // Mono
        mAudioSource = audioSource;
        sRate = 44100; // Hz
        aFormat = android.media.AudioFormat.ENCODING_PCM_16BIT;
        mBitsPersample = 16; // 16 bit PCM
        mPeriodInFrames = sRate * TIMER_INTERVAL / 1000;

        // Example: 8820 * 2 * 1 * 16 / 8 = 35280 bytes, room for two notification periods of
        // 16-bit mono samples.
        mBufferSize = mPeriodInFrames * 2 * nChannels * mBitsPersample / 8;

        int minBufferSize = AudioRecord.getMinBufferSize(sRate,
                android.media.AudioFormat.CHANNEL_IN_MONO, aFormat);

        // When the platform minimum is larger, the period is recomputed as mBufferSize / 4 so the
        // buffer still holds two periods; e.g. a minimum of 40000 bytes gives 10000 frames.
        if (mBufferSize < minBufferSize) {
            mBufferSize = minBufferSize;

            // Set frame period and timer interval accordingly
            mPeriodInFrames = mBufferSize
                    / (2 * mBitsPersample * nChannels / 8);

            Logger.w(WavAudioRecorder.class.getName(),
                    "Increasing buffer size to "
                            + Integer.toString(mBufferSize));
        }

        try {

            audioRecorder = new AudioRecord(audioSource, sRate,
                    android.media.AudioFormat.CHANNEL_IN_MONO, aFormat,
                    mBufferSize);

        } catch (IllegalArgumentException iae) {
            Logger.logException(iae);
        }

        // 1 for STATE_INITIALIZED
        if (audioRecorder.getState() == 1) {
            // Once start() begins recording, onPeriodicNotification receives one period of frames
            // per call.
            audioRecorder.setRecordPositionUpdateListener(updateListener);
            audioRecorder.setPositionNotificationPeriod(mPeriodInFrames);
            state = State.INITIALIZING;
        }
    }

    /**
     * Create a WavAudioRecorder instance.
     *
     * @param recordFile
     * @param pLimit
     * @return If no exception is caught, a new instance will be returned,
     * otherwise, there is some error.
     * @throws IOException
     */
    public static WavAudioRecorder newInstance(String recordFile, int pLimit)
            throws IOException {
        // try several times if needed
        for (int i = 0; i < 4; ++i) {
            // Up to four attempts, each releasing a recorder that did not reach INITIALIZING;
            // after the fourth failure an IllegalStateException is thrown rather than an
            // IOException.
            WavAudioRecorder result = new WavAudioRecorder(recordFile, pLimit,
                    MediaRecorder.AudioSource.MIC);
            if (result.getState() == State.INITIALIZING) {
                return result;
            } else {
                result.release();
            }
        }
        throw new IllegalStateException(
                "Failed to create the a WavAudioRecorder");
    }

    /**
     * @return For a better experience, return how much sound has come after last
     * call.
     */
    public short getMaxAmplitude() {
        short result = 0;
        // Returns the peak since the previous call and resets it, but only while RECORDING; in
        // other states it returns 0 and leaves the stored peak as it is.
        if (state == State.RECORDING) {
            result = cAmplitude;
            cAmplitude = 0;
        }

        return result;
    }

    public int getRecordedBytes() {
        // Counts audio data only; the file length is this value plus the 44-byte header.
        return payloadSize;
    }

    public State getState() {
        return state;
    }

    private void trackAmplitude() {

        if (mBitsPersample == 16) {
            for (int i = 0; i < buffer.length / 2; i++) { // 16bit sample size

                // Each two-byte sample is read at offset i * 2, so a 17640-byte buffer gives 8820
                // samples.
                short curSample = AudioUtils.readShort(buffer, i * 2);

                if (curSample > cAmplitude) { // Check amplitude
                    cAmplitude = curSample;
                }
            }
        } else { // 8bit sample size
            for (byte aBuffer : buffer) {

                if (aBuffer > cAmplitude) { // Check amplitude
                    cAmplitude = aBuffer;
                }
            }
        }

    }

    public void appendToAudioFile(byte[] pData, int pOffset, int pLen) {
        // After stop() a call is only logged, with no state change; READY accepts data before
        // start(), and any other state sets ERROR.
        if (state == State.STOPPED) {
            Logger.d(this,
                    "appendToAudioFile() called after recording stopped");
        }
        else if (state == State.READY || state == State.RECORDING) {
            // Bytes past the time limit are dropped: with a 5,292,000-byte limit, 5,291,000 bytes
            // written and pLen 2000, pLen becomes 1000, and once the limit is reached later calls
            // write nothing.
            if (payloadSize < mTimeLimitSeconds * sRate * 2 * nChannels) {

                if (payloadSize + pLen >= mTimeLimitSeconds * sRate * 2
                        * nChannels) {
                    pLen = mTimeLimitSeconds * sRate * 2 * nChannels
                            - payloadSize;
                }

                try {
                    randomAccessWriter.write(pData, pOffset, pLen);
                    payloadSize += pLen;
                } catch (IOException e) {
                    Logger.e(this,
                            "Error occurred in updateListener, recording is aborted");
                    Logger.logException(e);
                    state = State.ERROR;
                }
            }
        } else {
            Logger.e(this,
                    "appendToAudioFile() called on illegal state: "
                            + getState());
            state = State.ERROR;
        }
    }

    /**
     * Set whether skip/continue audio recording.
     *
     * @param pIfSkip
     */
    public void setSkip(boolean pIfSkip) {
        // Skipping only suppresses writes in the callback; AudioRecord keeps running and the
        // amplitude is still tracked.
        mIfSkip = pIfSkip;

        if (!pIfSkip) {
            fadeInNextRecordBuffer = true;
        }
    }

    public void prepare() {
        try {
            // Accepted only right after construction or reset(); opening and truncating the file
            // discards any earlier content at filePath.
            if (state == State.INITIALIZING) {
                if ((audioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
                        & (filePath != null)) {
                    // write file header
                    randomAccessWriter = new RandomAccessFile(filePath, "rw");

                    randomAccessWriter.setLength(0); // Set file length to 0,
                    payloadSize = 0;
                    // to prevent unexpected
                    // behavior in case the
                    // file already existed
                    randomAccessWriter.writeBytes("RIFF");
                    randomAccessWriter.writeInt(0); // Final file size not known
                    // yet, write 0
                    randomAccessWriter.writeBytes("WAVE");
                    randomAccessWriter.writeBytes("fmt ");
                    // reverseBytes produces the little-endian order WAV fields use, since
                    // RandomAccessFile writes multi-byte values big-endian.
                    randomAccessWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk
                    // size,
                    // 16 for
                    // PCM
                    randomAccessWriter
                            .writeShort(Short.reverseBytes((short) 1)); // AudioFormat,
                    // 1
                    // for
                    // PCM
                    randomAccessWriter.writeShort(Short
                            .reverseBytes(nChannels));// Number of channels, 1
                    // for mono, 2 for
                    // stereo
                    randomAccessWriter.writeInt(Integer.reverseBytes(sRate)); // Sample
                    // rate
                    randomAccessWriter.writeInt(Integer.reverseBytes(sRate
                            * nChannels * mBitsPersample / 8)); // Byte rate,
                    // SampleRate*NumberOfChannels*mBitsPersample/8
                    randomAccessWriter.writeShort(Short
                            .reverseBytes((short) (nChannels * mBitsPersample / 8))); // Block
                    // align,
                    // NumberOfChannels*mBitsPersample/8
                    randomAccessWriter.writeShort(Short
                            .reverseBytes(mBitsPersample)); // Bits per sample
                    // The header is 44 bytes once this field is written; the data size at offset
                    // 40 is patched in stop().
                    randomAccessWriter.writeBytes("data");
                    randomAccessWriter.writeInt(0); // Data chunk size not known
                    // yet, write 0
                    buffer = new byte[mPeriodInFrames * mBitsPersample / 8
                            * nChannels];
                    state = State.READY;
                } else {
                    Logger.e(this,
                            "prepare() method called on uninitialized recorder");
                    state = State.ERROR;
                }
            } else {
                // In any other state the recorder and file are released before marking ERROR, and
                // reset() leaves ERROR instances untouched.
                Logger.e(this,
                        "prepare() method called on illegal state "
                                + audioRecorder.getState());
                release();
                state = State.ERROR;
            }
        } catch (Exception e) {
            // Covers failures opening the file or writing the header, e.g. a FileNotFoundException
            // for an unwritable path, leaving the state ERROR.
            if (e.getMessage() != null) {
                Logger.e(this, e.getMessage());
            } else {
                Logger.e(this, "Unknown error occurred in prepare()");
            }
            state = State.ERROR;
        }
    }

    public void release() {
        // While RECORDING or PAUSED, stop() finalizes the header. In READY nothing has been
        // recorded, so the header-only file is closed and deleted. Other states close the file
        // and leave it as it is.
        if (state == State.RECORDING || state == State.PAUSED) {
            stop();
        } else {
            if (state == State.READY) {
                FileUtils.closeSafely(randomAccessWriter);
                FileUtils.delete(filePath);
            } else if (randomAccessWriter != null) {
                FileUtils.closeSafely(randomAccessWriter);
            }
        }

        // The native recorder is released in every state, but the field still refers to the
        // released object afterwards.
        if (audioRecorder != null) {
            audioRecorder.release();
        }

        if (filePath != null)
            Logger.d(this, "Released. File " + filePath);

    }

    public void reset() {
        try {
            // ERROR instances are left unchanged; otherwise release() finalizes, deletes or closes
            // the file according to its state, filePath is cleared and a new AudioRecord is built
            // from the stored settings.
            if (state != State.ERROR) {
                release();
                filePath = null;
                audioRecorder = new AudioRecord(mAudioSource, sRate, nChannels,
                        aFormat, mBufferSize);
                if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    // Throwing routes the failure to the catch below, which sets ERROR instead of
                    // INITIALIZING.
                    throw new Exception("AudioRecord initialization failed");
                }
                audioRecorder.setRecordPositionUpdateListener(updateListener);
                audioRecorder.setPositionNotificationPeriod(mPeriodInFrames);
                state = State.INITIALIZING;
            }
        } catch (Exception e) {
            Logger.e(this, e.getMessage());
            state = State.ERROR;
        }
    }

    public void start() {
        if (state == State.READY) {
            // The header and the byte count were already set up by prepare(), so bytes appended
            // while READY stay counted.
            audioRecorder.startRecording();
            // AudioRecord.read() will block waiting for the read buffer to be
            // filled.
            int pNum = 0;
            // Loops until a full buffer's worth has been returned; each read overwrites from
            // offset 0, so these samples are not written to the file. A negative result is an
            // AudioRecord error code.
            while (pNum < buffer.length) {
                int read = audioRecorder.read(buffer, 0, buffer.length);
                if (read < 0) {
                    Logger.e(this, "start() failed to read from recorder: " + read);
                    audioRecorder.stop();
                    state = State.ERROR;
                    return;
                }
                pNum += read;
            }
            Logger.d(this, "Start recording. Read " + pNum + " bytes in first buffer");
            state = State.RECORDING;
        } else {
            Logger.e(this, "start() called on illegal state");
            state = State.ERROR;
        }
        Logger.d(this, "After start()");
    }

    public void pause() {
        // Only the state changes; AudioRecord keeps running and the callback keeps reading without
        // writing while PAUSED.
        state = State.PAUSED;
    }

    public void resume() {
        // Sets RECORDING from any state, with no check that recording was ever started.
        state = State.RECORDING;
    }

    public void delete() {
        // reset() clears filePath, so keep the path to delete
        String path = filePath;
        // reset() releases first, so a file being recorded is finalized before it is deleted.
        reset();
        FileUtils.delete(path);
    }

    public void stop() {

        if (state == State.RECORDING || state == State.PAUSED) {
            audioRecorder.stop();

            try {
                // 36 is the header length after the first eight bytes, so the RIFF size is the
                // file size minus 8; one second of data, 88200 bytes, gives 88236.
                randomAccessWriter.seek(4); // Write size to RIFF header
                randomAccessWriter.writeInt(Integer.reverseBytes(36
                        + payloadSize));

                randomAccessWriter.seek(40); // Write size to Subchunk2Size
                // field
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));

                randomAccessWriter.close();
                state = State.STOPPED;
            } catch (IOException e) {
                Logger.e(this,
                        "I/O exception occurred while closing output file");
                // On failure the file is still closed, but its size fields may be left at zero.
                FileUtils.closeSafely(randomAccessWriter);
                state = State.ERROR;
            }
        } else {
            Logger.e(this, "stop() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * Null after reset() or delete().
     */
    public String getFilePath() {
        return filePath;
    }

}
