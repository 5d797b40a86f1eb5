package com.garvelin.audio;

/**
 * An interface to be used to get notifications about {@link Recorder}'s current state.
 * Apart from the obvious State changing APIs (started(), cancelled(), stopped()), there
 * are getters for updateProgress() (for Progress bar) and updateTime() (for a Timer).
 */
public interface RecorderStateListener {

    public abstract void cancelled(Recorder recorder);

    public abstract void stopped(Recorder recorder);
    
    public abstract void started(Recorder recorder);

    /**
     * The progress timer's onFinish sends exactly 100.
     */
    public abstract void updateProgress(Recorder recorder, float percentage);

    public abstract void updateTime(Recorder recorder, String timeString);

    /**
     * Sent to a listener when the recorder replaces it, including when cancel() or stop() clear
     * it.
     */
    public abstract void disconnect(Recorder recorder);
}
