/*
 * Prepares and tracks the upload of a recorded intro audio clip as a background upload job.
 * Preparation encodes the WAV recording to AAC and, for short clips, converts it to M4A, recording
 * the chosen file as the intro's output path. The upload request and the response parser are
 * created separately on demand. State and progress changes are stored locally and forwarded to a
 * listener when one is set, and cleanup removes every encoded file.
 */
package com.garvelin.api.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garvelin.audio.AACEncoder;
import com.garvelin.audio.AACToM4A;
import com.garvelin.audio.IncompatibleLibraryException;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.interfaces.BackgroundUploadListener;
import com.garvelin.interfaces.JSONParser;
import com.garvelin.interfaces.ProgressListener;
import com.garvelin.interfaces.Request;
import com.garvelin.model.user.UploadIntroAudio;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UserIntroAudioTask implements BackgroundUpload {

    /**
     * When the task is serialized with Gson, this field is written under the JSON key "private".
     */
    @Expose
    @SerializedName("private")
    UploadIntroAudio intro;
    private BackgroundUpload.State state = BackgroundUpload.State.IDLE;
    private int progress = 0;
    
    private BackgroundUploadListener mBackgroundUploadListener;

    public UserIntroAudioTask(UploadIntroAudio i) {
        intro = i;
    }
    
    @Override
    public void onRestore() {
        // no internal state to restore, just reset the state to IDLE
        state = BackgroundUpload.State.IDLE;
    }

    @Override
    public String getCreateTimeStamp() {
        return intro.getCreateTimeStamp();
    }

    @Override
    public Request createHTTPUploadHandler() {
        // Each call builds a new update request carrying the intro data.
        return new UserUpdateRequest().updateIntroAudio(intro);
    }

    @Override
    public JSONParser createResponseHandler() {
        return new LoginResponseParser();
    }

    @Override
    public void prepareForUpload(final Context context, final ProgressListener progressListener) {
        String aacFilePath = intro.getAACFilePath();
        String m4aFilePath = intro.getM4AFilePath();
        String inputFilePath = intro.getAudioInputPath();

        // && binds tighter than ||, so encoding is skipped when both paths are null or when either
        // encoded file already exists on disk.
        if (aacFilePath == null && m4aFilePath == null || new File(aacFilePath).exists() || new File(m4aFilePath).exists()) {

            // An existing M4A file wins over an existing AAC file; when neither exists the output
            // path is left as it was.
            if(m4aFilePath != null && new File(m4aFilePath).exists() != false)
                intro.setAudioOutputPath(m4aFilePath);
            else if(aacFilePath != null && new File(aacFilePath).exists() != false)
                intro.setAudioOutputPath(aacFilePath);

            Logger.d(this, "The audio file has already been prepared or we are deleting this intro");
            // report 100% progress, but do NOT delete the input file
            progressListener.reportProgress(1f);
        } else {
            try {
                // wav --> aac/m4a -> local encoded file
                AACEncoder encoder = new AACEncoder();

                encoder.convert(inputFilePath, aacFilePath, progressListener);

                // Durations below 40 are converted to M4A and the AAC intermediate is deleted, so
                // a duration of 30 uploads the M4A, while 45 keeps and uploads the AAC file.
                if(intro.getAudioDuration() < 40f) {
                    Logger.d(this, "convert aac to m4a: " + aacFilePath + " -> " + m4aFilePath);

                    AACToM4A.convert(aacFilePath, m4aFilePath);

                    FileUtils.delete(aacFilePath);
                    intro.setAudioOutputPath(m4aFilePath);
                }else {
                    intro.setAudioOutputPath(aacFilePath);
                }
                // The WAV input is only removed once conversion succeeded: a failed run keeps the
                // recording, and prepareForUpload fails so nothing is sent without audio.
                FileUtils.delete(inputFilePath);
            } catch (IncompatibleLibraryException e) {
                Logger.e(this, "Cannot convert WAV -> AAC: library is incompatible with this platform");
                // Every encoding failure is rethrown unchecked with the cause attached, leaving
                // the WAV input in place.
                throw new RuntimeException("Failed to encode intro audio: " + e, e);
            } catch (FileNotFoundException e) {
                Logger.logException(e);
                throw new RuntimeException("Failed to encode intro audio: " + e, e);
            } catch (IOException e) {
                Logger.logException(e);
                throw new RuntimeException("Failed to encode intro audio: " + e, e);
            }
        }
    }

    @Override
    public void onSuccess(Context c) {
        // keep the aac/m4a file, it is being sent to the server
    }

    @Override
    public void onFailure(Context c, int code) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void cleanup(Context c) {
        // Deletes the chosen output and both candidate encodings; the output path is one of the
        // other two whenever preparation set it.
        FileUtils.delete(intro.getAudioOutputPath());
        FileUtils.delete(intro.getAACFilePath());
        FileUtils.delete(intro.getM4AFilePath());
    }

    @Override
    public void onDelete(Context c, BackgroundUpload previous) {
    }

    @Override
    public BackgroundUpload.State getCurrentState() {
        return state;
    }

    @Override
    public void setState(BackgroundUpload.State pState) {
        // The state is stored before the listener is told, so a listener reading getCurrentState
        // sees the new value.
        state = pState;
        if( null != mBackgroundUploadListener) {
            mBackgroundUploadListener.stateChanged(this, pState);
        }
    }

    @Override
    public void updateProgress(final int pProgress) {
        // Progress follows the same order: stored first, then forwarded to the listener if one is
        // set.
        progress = pProgress;
        if( null != mBackgroundUploadListener ) {
            mBackgroundUploadListener.updateUploadProgress(this, pProgress);
        }
    }

    @Override
    public int getUploadProgress() {
        return progress;
    }

    @Override
    public void setBackgroundUploadListener(BackgroundUploadListener pListener) {
        // Replaces any earlier listener; passing null stops notifications.
        mBackgroundUploadListener = pListener;
    }

}
