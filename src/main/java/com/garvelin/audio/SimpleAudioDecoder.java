package com.garvelin.audio;

import android.content.Context;

import com.garvelin.utils.Logger;
import com.spoledge.aacdecoder.BufferReader;
import com.spoledge.aacdecoder.Decoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Class that decodes audio from assets using SpoleDge AAC decoder into an audio
 * buffer, restarting the asset from the beginning when it runs out.
 */
class SimpleAudioDecoder {
    private Context context;
    private boolean openedOnce = false;
    private String assetName;
    private BufferReader reader;
    private InputStream assetInputStream;
    private Decoder decoder;
    private int bufferSizeFrames;
    private int channels;
    private short[] decodeBuffer;
    private int decodeBufferIndex;

    /**
     * Create an AAC decoder.
     * @param context the system context
     * @param assetName the name of an AAC asset
     * @param minimumBufferSizeFrames the minimum size of the buffer (in frames).
     * @throws java.io.IOException if something fails
     */
    public SimpleAudioDecoder(Context context, String assetName, int minimumBufferSizeFrames) throws IOException {
        this.context = context;
        this.assetName = assetName;
        // At least 2048 frames, whatever the caller asks for.
        this.bufferSizeFrames = Math.max(2048, minimumBufferSizeFrames);

        start();
    }

    /**
     * Start the decoder. Called both for the first time, and
     * also for subsequent repetitions (when the INPUT buffer
     * for the decoder runs out).
     *
     * @throws java.io.IOException if fails
     */
    private void start() throws IOException {
        Logger.d(this, "Opening " + assetName + " with buffer of " + bufferSizeFrames + " frames");

        assetInputStream = context.getAssets().open(assetName);
        // E.g. 2048 frames give an 8192-byte compressed input buffer.
        int mpegRawBufferSize = bufferSizeFrames * 2 /* (8-bit, not 16-bit) */ * 2 /* (2 channels usually) */;
        // Raw input buffer
        reader = new BufferReader(mpegRawBufferSize, assetInputStream);
        // The reader fills its buffer on its own thread while the decoder pulls from it.
        new Thread(reader).start(); // Start execution on a separate thread

        decoder = Decoder.create();
        Decoder.Info info = decoder.start(reader);
        channels = info.getChannels();
        // Holds interleaved samples, so 2048 frames of stereo are 4096 shorts.
        int decodeBufferSize = bufferSizeFrames * channels;

        Logger.d(this, assetName + ": Sample rate=" + info.getSampleRate() +
                ", Channels=" + info.getChannels() +
                ", Decode buffer=" + decodeBufferSize + " samples");

        // Actual decoded buffer
        decodeBuffer = new short[decodeBufferSize];
    }

    /**
     * Fill decodeBuffer with the next data.
     */
    private void getNextBuffer() {
        Decoder.Info info = decoder.decode(decodeBuffer, decodeBuffer.length);
        int decoded = info.getRoundSamples();
        decodeBufferIndex = 0;

        // Zero decoded samples count as the end of the asset only after the first decode. The
        // asset is then reopened and decoded again.
        if (0 == decoded && openedOnce) {
            // try again
            try {
                Logger.i(this, "Restarting background music");
                stop();
                try {
                    assetInputStream.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
                start();
                getNextBuffer();
                return;
            } catch (IOException e) {
                Logger.logException(e);
            }
        }

        if (!openedOnce) {
            openedOnce = true;
        }

        // Make sure the block finishes with zeros, even if no decoding was done
        if (decoded < decodeBuffer.length) {
            // The unused tail is zeroed so stale samples from the previous block are not played.
            Arrays.fill(decodeBuffer, decoded, decodeBuffer.length, (short) 0);
        }
    }


    /**
     * Fill the supplied buffer with data from this decoder. The supplied buffer
     * is filled with 16-Bit, mono data.
     * 
     * @param data the buffer to fill
     */
    public void fillBuffer(byte[] data) {
        // Each frame is 16 bit (frame size = 2 bytes)
        int numFrames = data.length / 2;

        for (int i = 0; i < numFrames; i++) {
            // If there is no more data in the decodeBuffer, get some
            if (decodeBufferIndex >= decodeBuffer.length) {
                getNextBuffer();
            }

            // Mix down multi-channel data to mono
            int sum = 0;

            // The buffer size is a whole number of frames, so a frame's channels never straddle a
            // refill.
            for (int j = 0; j < channels; j++) {
                sum += decodeBuffer[decodeBufferIndex++];
            }

            // Integer division truncates, and the average of 16-bit values stays in 16-bit range.
            int avg = sum / channels;

            // Write the sample in little-endian order
            data[i * 2] = (byte) (avg & 0xff);
            data[i * 2 + 1] = (byte) ((avg >>> 8) & 0xff);
        }
    }

    /**
     * Stop the decoding.
     */
    public void stop() {
        decoder.stop();
        if (!reader.isStopped()) {
            reader.stop();
        }
        Logger.d(this, "stopped decoding");
    }
}
