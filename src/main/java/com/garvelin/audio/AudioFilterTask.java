/*
 * Sets up and runs one AudioDispatcher pass over a WAV input, writing the result to a WAV file or,
 * with no output path, playing it back. prepareFilter must run first: runSync prepares and
 * dispatches on the caller's thread, while runAsync prepares on the caller's thread and then
 * starts this thread, whose run dispatches. mRunning is true only from runAsync until run returns.
 */
package com.garvelin.audio;

import android.content.Context;

import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

import java.io.IOException;

/**
 * This is a thread object that is responsible for running
 * audio filtration. It has two modes of operation:
 * <ul>
 *   <li>WAV filter input and WAV filter output</li>
 *   <li>WAV filter input and AudioTrack-playback
 *       output</li>
 * </ul>
 *
 * <p/>
 * If you want to just convert a file using a filter, you can provide
 * the input file and output file.
 */
public class AudioFilterTask extends Thread {
    /**
     * Index into the FilterMapping background-music tables; NO_BACKGROUND gives an empty file
     * name, which the dispatcher treats as no music.
     */
    private int                 mBgMusic;
    private int                 mFilter;
    private volatile boolean    mRunning;
    private Context             mContext;
    private String              mFilterInputFilePath;
    private String              mFilterOutputFilePath;
    private AudioDispatcher     mDispatcher;
    private FilterProgressListener mProgListener;

    public AudioFilterTask(Context pContext,
                           String pInputPath,
                           int pFilter,
                           int pBgMusicIdx) {
        this(pContext, pInputPath, null, pFilter, pBgMusicIdx);
    }

    public AudioFilterTask(Context pContext,
             String pInputPath,
             String pOutputPath,
             int pFilter,
             int pBgMusicIdx) {
        super("AudioFilterTask");
        mContext = pContext;
        mFilterInputFilePath = pInputPath;
        mFilterOutputFilePath = pOutputPath;
        mFilter = pFilter;
        mRunning = false;
        mBgMusic = pBgMusicIdx;
        Logger.d(this,
                   "Creating task (filter="
                 + mFilter
                 + ", backgroundMusic="
                 + mBgMusic
                 + ", preview? "
                 + Utils.isNullOrEmpty(pOutputPath)
                 + ")");
    }

    public void setProgressListener(FilterProgressListener pListener) {
        mProgListener = pListener;
    }

    private void prepareFilter() throws IOException {
        Logger.d(this, "PrepareFilter");
        // Input is expected to be a WAV file
        SimpleWavReader inputFile =
                AudioDispatcher.openFile(mFilterInputFilePath);

        // computeBlend indexes by mFilter too, so mFilter must fit the screen-filter tables.
        int blend =
                FilterMapping.computeBlend( mBgMusic, mFilter );

        String bgMusicFileName =
                FilterMapping.BACKGROUND_MUSIC_FILE_NAMES[mBgMusic];

        mDispatcher = new AudioDispatcher(mContext, inputFile, mFilter, bgMusicFileName, blend);
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        // A null or empty output path selects live playback through AudioProcPlayer instead of a
        // WAV file.
        if (!Utils.isNullOrEmpty(mFilterOutputFilePath))
            mDispatcher.setPostProcessor(new WavWriter(format, mFilterOutputFilePath));
        else
            mDispatcher.setPostProcessor(new AudioProcPlayer(format));
        mDispatcher.setProgressListener(mProgListener);
        // Skips 44 bytes, the count AACEncoder trims as the RIFF header, so header bytes are not
        // handled as samples.
        mDispatcher.skip(44);
    }

    private void executeFilter() {
        mDispatcher.run();
    }

    public void runSync() throws IOException {
        prepareFilter();
        executeFilter();
    }

    public void runAsync() throws IOException {
        prepareFilter();
        mRunning = true;
        start();
    }

    /**
     * runSync leaves mRunning false, so this acts only on a run started by runAsync; the
     * dispatcher then halts after its current buffer.
     */
    public void stopFilter() {
        if (mRunning) {
            mDispatcher.stop();
            interrupt();
            mRunning = false;
        }
    }

    public boolean ifRunning() {
        return mRunning;
    }

    @Override
    public void run() {
        executeFilter();
        // Cleared once the dispatcher returns, whether it reached the end or was stopped.
        mRunning = false;
    }

}
