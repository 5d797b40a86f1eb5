/*
 * Runs the background upload of a new post. prepareForUpload turns the raw WAV recording into
 * compressed audio, optionally filtering it first. createHTTPUploadHandler supplies a
 * PostCreateRequest, and createResponseHandler supplies a PostGenericParser for its reply.
 * Outcomes go out as in-app local broadcasts, while cleanup removes the post's WAV, M4A and photo
 * files. State and progress changes are stored here and forwarded to the one registered
 * BackgroundUploadListener.
 */
package com.garvelin.api.post;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvelin.R;
import com.garvelin.audio.AACEncoder;
import com.garvelin.audio.AACToM4A;
import com.garvelin.audio.AudioFilterTask;
import com.garvelin.audio.FilterProgressListener;
import com.garvelin.audio.IncompatibleLibraryException;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.interfaces.BackgroundUploadListener;
import com.garvelin.interfaces.JSONParser;
import com.garvelin.interfaces.ProgressListener;
import com.garvelin.interfaces.Request;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PostUploadTask implements BackgroundUpload {
    /**
     * These are public keys. SHARE_POST_SUCCESSFUL and POST_DELETED are the actions of this
     * class's local broadcasts, and POST_ID is the extra carrying the deleted post's id.
     */
    public static final String POST_DELETED = "post_deleted";
    public static final String POST_ID = "post_id";
    public static final String POST_AUTO_REFRESH = "auto_refresh";
    public static final String SHARE_POST_SUCCESSFUL = "share_post_successful";

    // Share of the preparation progress taken by filtering; encoding gets the rest
    private static final float FILTER_PER_IN_PREPARE = 0.7f;
    /**
     * Starts IDLE and changes only through setState or onRestore.
     */
    private State mCurrentState = State.IDLE;
    @Expose
    @SerializedName("private")
    private UploadBlogPost post;
    private BackgroundUploadListener mBackgroundUploadListener = null;
    /**
     * 24 * 1024 * 1024 = 25,165,824 bytes. This much usable space must exist on the WAV file's
     * volume before any filtering or encoding starts.
     */
    public static final long MINIMUM_REQUIRED_FREE_SPACE = 24 * 1024 * 1024;

    /**
     * Holds the last value given to updateProgress, which getUploadProgress returns. It starts at
     * 0.
     */
    private int mProgressValue = 0;


    /**
     * Links the post back to this task, so post must be non-null here.
     */
    public PostUploadTask(UploadBlogPost post) {
        super();
        this.post = post;
        post.setBackgroundUploader(this);
    }

    @Override
    public void onRestore() {
        // If we were in the middle of something - reset to the idle
        // state, so the queue can kick off uploading
        mCurrentState = State.IDLE;
        if (post != null) {
            // Re-establishes the post's back-link to this task, which the constructor set.
            post.setBackgroundUploader(this);
        }
    }

    public UploadBlogPost getUploadBlogPost() {
        return post;
    }

    @Override
    public void prepareForUpload(Context context, ProgressListener progressListener) {
        String wavFile = post.getRawAudioPath();

        // A null or missing WAV means there is nothing to encode. A retry after a successful run
        // therefore takes the else branch, because that run deleted the WAVs.
        if (wavFile != null && (new File(wavFile).exists())) {
            // Require a minimum of usable space before processing the audio.
            // It's not reliable but better than nothing.
            if (FileUtils.getUseableSpace(new File(wavFile)) < MINIMUM_REQUIRED_FREE_SPACE) {
                Toaster.toastLong(R.string.record_insufficient_free_space);
                throw new RuntimeException("Not enough space to process the audio - failing upload");
            }

            // Make a filtered version
            if (post.getFilterType() != 0 || post.getScreenBgMusicType() != 4) {
                // The path must contain a '.', since lastIndexOf returns -1 otherwise and
                // substring throws. For example, "/rec/a.wav" gives ext ".wav" and newWav
                // "/rec/a_filter.wav".
                String ext = wavFile.substring(wavFile.lastIndexOf('.'));
                String newWav = wavFile.replace(ext, "_filter" + ext);
                AudioFilterTask ft = new AudioFilterTask(context, wavFile, newWav, post.getScreenFilterType(), post.getScreenBgMusicType());
                // Switched to the filtered copy so that the encoding step below reads the filter
                // output, not the raw recording.
                wavFile = newWav;
                // Scales the filter's percent into the first FILTER_PER_IN_PREPARE share of the
                // shared progress.
                FilteringProgListener fListener = new FilteringProgListener(progressListener);
                ft.setProgressListener(fListener);
                try {
                    ft.runSync();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to apply filters &/or background music to post: " + e, e);
                }
            }

            String aacPath = post.getAACAudioPath();
            AACEncoder encoder = new AACEncoder();
            try {
                // FILTER_PER_IN_PREPARE and 1f are passed as the encoder's bounds, so encoding
                // continues the progress from 0.7 up to 1.0.
                encoder.convert(wavFile, aacPath, progressListener, FILTER_PER_IN_PREPARE, 1f);

                // Only durations below 40.0f are rewrapped as M4A, with the intermediate AAC
                // deleted. Longer posts keep the file at getAACAudioPath.
                if (post.getDuration() < 40.0f) {
                    AACToM4A.convert(aacPath, post.getM4AAudioPath());
                    FileUtils.delete(aacPath);
                }

                Logger.d(this, "m4a Conversion done");

                // speed up later on and make sure we're not hanging onto
                // precious space if we can help it.
                deleteWavFiles();
            } catch (IncompatibleLibraryException e) {
                // These failures propagate and the WAVs are not deleted. prepareForUpload
                // then fails, as it does when filtering fails.
                Logger.e(this, "Cannot convert WAV -> AAC: library is incompatible with this platform");
                throw new RuntimeException("Failed to encode post audio: " + e, e);
            } catch (FileNotFoundException e) {
                Logger.logException(e);
                throw new RuntimeException("Failed to encode post audio: " + e, e);
            } catch (IOException e) {
                Logger.logException(e);
                throw new RuntimeException("Failed to encode post audio: " + e, e);
            }
        } else {
            Logger.d(this, "The audio file has already been prepared or this is a text post");
            // Reports full progress so the listener still reaches 1.0 when no work is needed.
            progressListener.reportProgress(1.0f);
        }

    }

    @Override
    public void onSuccess(Context context) {

        Intent i = new Intent(SHARE_POST_SUCCESSFUL);

        // A local broadcast stays inside this app's process, and this intent carries no extras.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

    }

    @Override
    public void onFailure(Context context, int statusCode) {
        // Posts don't have anything to do on failure
    }

    @Override
    public void cleanup(Context context) {
        // Removes both WAVs, the M4A recording, and the file named by the post's image URL.
        deleteWavFiles();
        deleteRecordedAudio();
        deletePhoto();
    }

    private void deleteRecordedAudio() {
        String audioPath = post.getM4AAudioPath();
        FileUtils.delete(audioPath);
    }

    private void deletePhoto() {
        String photoPath = post.getImageUrl();
        FileUtils.delete(photoPath);
    }

    private void deleteWavFiles() {
        String rawAudioPath = post.getRawAudioPath();
        if (rawAudioPath != null) {
            FileUtils.delete(rawAudioPath);
            // Derives the filtered name as prepareForUpload does for a .wav path, so "/rec/a.wav"
            // becomes "/rec/a_filter.wav". Both deletes run whether or not filtering happened.
            rawAudioPath = rawAudioPath.replace(".wav", "_filter.wav");
            FileUtils.delete(rawAudioPath);
        }
    }

    @Override
    public String getCreateTimeStamp() {
        return post.getCreateTime();
    }

    @Override
    public void setBackgroundUploadListener(BackgroundUploadListener listener) {
        mBackgroundUploadListener = listener;
    }

    @Override
    public Request createHTTPUploadHandler() {
        // The create request is built from the same post instance that prepareForUpload processed.
        return new PostCreateRequest(post);
    }

    @Override
    public JSONParser createResponseHandler() {
        return new PostGenericParser();
    }

    @Override
    public State getCurrentState() {
        return mCurrentState;
    }

    @Override
    public void setState(State newState) {
        Logger.d(this, "State change: " + mCurrentState + "->" + newState);
        // The state is stored before the listener is notified, so a listener that calls
        // getCurrentState sees the new value.
        mCurrentState = newState;
        if (mBackgroundUploadListener != null) {
            mBackgroundUploadListener.stateChanged(this, newState);
        }
    }

    @Override
    public void updateProgress(int value) {
        this.mProgressValue = value;
        // Without a registered listener, the value is only stored.
        if (mBackgroundUploadListener != null) {
            mBackgroundUploadListener.updateUploadProgress(this, value);
        }
    }

    @Override
    public int getUploadProgress() {
        return this.mProgressValue;
    }


    // == onDelete behavior ==

    @Override
    public void onDelete(Context context, BackgroundUpload previous) {

        Intent done = new Intent(POST_DELETED);
        // The id comes from the previous task's post, not this one. previous must be a
        // PostUploadTask, or the cast throws ClassCastException.
        done.putExtra(POST_ID, ((PostUploadTask) previous).getUploadBlogPost().getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(done);
    }


    // == IN PREPARE HELPERS ==

    private static class FilteringProgListener implements FilterProgressListener {
        private ProgressListener mlListener;

        FilteringProgListener(ProgressListener pListener) {
            mlListener = pListener;
        }

        public void updateFilterProgress(int total, int percent) {
            // Maps 0–100 percent to 0–0.7; for example, 50 reports 50 * 0.7 / 100 = 0.35. The
            // total argument is not used.
            mlListener.reportProgress(percent * FILTER_PER_IN_PREPARE / 100);
        }

        @Override
        public void finished() {
        }
    }

}
