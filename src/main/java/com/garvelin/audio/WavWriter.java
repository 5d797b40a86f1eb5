package com.garvelin.audio;

import com.garvelin.utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A post processor that writes audio to a WAV file. 
 * 
 * This processor is used to receive data from AudioCapture
 * and write a WAV file to the FileSystem. Note that at the end, the
 * command finish() MUST be called in order to finalize the WAV file.
 */
class WavWriter implements PostProcessor {

    /**
     * Bytes of audio written so far. finish() writes this as the data size.
     */
    private int     mPayloadSize = 0;
    
    /**
     * Writes a standard 44-byte PCM WAV header, then raw samples. The two size fields stay zero
     * until finish() patches them.
     */
    private RandomAccessFile mOutputFile;
    
    /**
     * Instantiates a new wav writer.
     *
     * @param format the format
     * @param fileName  the name of the output wav file
     */
    public WavWriter(AudioFormat format, String fileName) throws IOException {
        try {
            mOutputFile = new RandomAccessFile(fileName, "rw");
        mOutputFile.setLength(0);
        
        mOutputFile.writeBytes("RIFF");
        mOutputFile.writeInt(0);
        mOutputFile.writeBytes("WAVE");
        mOutputFile.writeBytes("fmt ");
        // RandomAccessFile writes big-endian, so each multi-byte field is byte-reversed to the
        // little-endian order WAV uses.
        mOutputFile.writeInt(Integer.reverseBytes(16));                                        // chunk size
        mOutputFile.writeShort(Short.reverseBytes((short) 1));                                // PCM = 1
        // Number of Channels
        mOutputFile.writeShort(Short.reverseBytes((short) format.getChannels()));        // Mono = 1, Stereo = 2
        // Sample rate
        mOutputFile.writeInt(Integer.reverseBytes(format.getSampleRate()));
        
        // Bit rate (byte rate)
        mOutputFile.writeInt(Integer.reverseBytes(
                format.getSampleRate() * format.getChannels() * format.getSampleSizeInBits() / 8));
        // Block align
        mOutputFile.writeShort(Short.reverseBytes((short)
                (format.getChannels() * format.getSampleSizeInBits() / 8)));
        mOutputFile.writeShort(Short.reverseBytes((short) format.getSampleSizeInBits()));// Bits per
        // sample
        mOutputFile.writeBytes("data");
        mOutputFile.writeInt(0);                                                // Data chunk size
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (IOException ex) {
            ex.printStackTrace();
            try {
                mOutputFile.close();
            } catch (IOException closeEx) {
                closeEx.printStackTrace();
            }
            throw ex;
        }
    }
    
    /* (non-Javadoc)
     * @see com.garvelin.audio.PostProcessor#process(byte[], int)
     */
    @Override
    public void process(byte[] buffer, int byteStepSize) {
        try {
            // Only the first byteStepSize bytes of the buffer are audio.
            mOutputFile.write(buffer, 0, byteStepSize);
            mPayloadSize += byteStepSize;
        } catch (IOException ex) {
            Logger.logException(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.garvelin.audio.PostProcessor#finish()
     */
    @Override
    public void finish() {
        try {
            // Offset 4 holds the RIFF size, 36 + payload. Offset 40 holds the data size.
            mOutputFile.seek(4); // Write size to RIFF header
            mOutputFile.writeInt(Integer.reverseBytes(36 + mPayloadSize));
        
            mOutputFile.seek(40); // Write size to Subchunk2Size field
            mOutputFile.writeInt(Integer.reverseBytes(mPayloadSize));
        
        } catch (IOException ex) {
            Logger.logException(ex);
        } finally {
            // Closing here ends the writer, so process() must not be called after finish().
            try {
                mOutputFile.close();
            } catch (IOException ex) {
                Logger.logException(ex);
            }
        }
    }

}
