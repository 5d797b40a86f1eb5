// Stands in for com.spoledge.aacdecoder.Decoder (spoledge AAC decoder): decodes ADTS AAC from a BufferReader to 16-bit PCM through the libaacdecoder shim over libavcodec.
package com.spoledge.aacdecoder;

/**
 * Decodes the AAC stream that a BufferReader supplies into interleaved 16-bit samples.
 */
public class Decoder {

    static {
        System.loadLibrary("aacdecoder");
    }

    /**
     * The stream's format, and the number of samples the last call produced.
     */
    public static class Info {
        private int sampleRate;
        private int channels;
        private int roundSamples;

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannels() {
            return channels;
        }

        public int getRoundSamples() {
            return roundSamples;
        }
    }

    private static final int NEED_INPUT = -1;

    private long handle;
    private BufferReader reader;
    private final int[] format = new int[2];

    public static Decoder create() {
        return new Decoder();
    }

    /**
     * Start decoding, reading ahead until the stream's format is known.
     *
     * @param reader source of the AAC bytes
     * @return the sample rate and channels (no samples yet)
     */
    public Info start(BufferReader reader) {
        this.reader = reader;
        handle = nativeOpen();
        while (nativeRead(handle, new short[0], 0, 0, format) == NEED_INPUT)
            feed();
        return info(0);
    }

    /**
     * Decode up to outLen samples (all channels counted) into samples.
     *
     * @param samples where the interleaved samples go
     * @param outLen how many samples to fill at most
     * @return info whose round samples is the count written; fewer than outLen at the end of the stream
     */
    public Info decode(short[] samples, int outLen) {
        int total = 0;
        while (total < outLen) {
            int n = nativeRead(handle, samples, total, outLen - total, format);
            if (n == NEED_INPUT)
                feed();
            else if (n < 0)
                break;
            else
                total += n;
        }
        return info(total);
    }

    public void stop() {
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
    }

    private void feed() {
        BufferReader.Buffer buffer = reader.next();
        if (buffer == null)
            nativeInput(handle, null, 0);
        else
            nativeInput(handle, buffer.getData(), buffer.getSize());
    }

    private Info info(int samples) {
        Info info = new Info();
        info.sampleRate = format[0];
        info.channels = format[1];
        info.roundSamples = samples;
        return info;
    }

    private static native long nativeOpen();

    private static native void nativeInput(long handle, byte[] data, int len);

    private static native int nativeRead(long handle, short[] out, int off, int max, int[] info);

    private static native void nativeClose(long handle);
}
