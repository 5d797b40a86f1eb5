/*
 * Tracks an intro audio recording: its duration, its input file path, an output path and a UTC
 * creation timestamp set in the constructor. Sibling .aac and .m4a paths are derived from the
 * input path by swapping ".wav". Setting a .wav input deletes any files at those derived paths.
 */
package com.garvelin.model.user;

import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.FileUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadIntroAudio {

    @Expose
    private float audioDuration;

    @Expose
    private String audioInputPath;

    private String audioOutputPath;

    @Expose
    @SerializedName("create_time")
    private String createTime;

    public UploadIntroAudio() {
        setCreateTimeStamp(ContextUtils.getCurrentUTCTime());
    }

    public float getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(float audioDuration) {
        this.audioDuration = audioDuration;
    }

    public String getAudioInputPath() {
        return audioInputPath;
    }

    /**
     * The field is assigned before the deletes so that the derived paths come from the new input;
     * for example, "/a/rec.wav" deletes "/a/rec.aac" and "/a/rec.m4a".
     */
    public void setAudioInputPath(String audioInputPath) {
        this.audioInputPath = audioInputPath;
        if (audioInputPath != null && audioInputPath.contains(".wav")) {
            FileUtils.delete(getAACFilePath());
            FileUtils.delete(getM4AFilePath());
        }
    }

    public String getCreateTimeStamp() {
        return createTime;
    }

    public void setCreateTimeStamp(String createTimeStamp) {
        this.createTime = createTimeStamp;
    }

    /**
     * replace swaps every ".wav" occurrence in the path, and a path with no ".wav" comes back
     * unchanged, identical to the input path.
     */
    public String getAACFilePath() {
        return audioInputPath == null ? null : audioInputPath.replace(".wav", ".aac");
    }

    public String getM4AFilePath() {
        return audioInputPath == null ? null : audioInputPath.replace(".wav", ".m4a");
    }

    public String getAudioOutputPath() {
        return audioOutputPath;
    }

    public void setAudioOutputPath(String audioOutputPath) {
        this.audioOutputPath = audioOutputPath;
    }
}
