package com.garvelin.main.record;

import android.net.Uri;
import android.os.AsyncTask;

import com.garvelin.R;
import com.garvelin.audio.AACEncoder;
import com.garvelin.audio.AACToM4A;
import com.garvelin.audio.AudioFilterTask;
import com.garvelin.audio.IncompatibleLibraryException;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.user.User;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Filters and encodes a recorded voice comment off the UI thread, then stores
 * it as a message.
 */
public class UploadVoiceCommentAsyncTask extends AsyncTask<Void, Void, String> {
    private final String audioFile;
    private final BubblyActivity activity;
    private final int filter;
    private final int bgMusic;
    private final float duration;
    private final String postId;
    private boolean keepActivity;

    /**
     * filter 0 with bgMusic 4 means no processing. When keepActivity is false, the activity
     * finishes once the message is stored.
     */
    public UploadVoiceCommentAsyncTask(BubblyActivity activity, String postId,
            String audioFile, float duration, int filter, int bgMusic, boolean keepActivity) {
        this.activity = activity;
        this.postId = postId;
        this.audioFile = audioFile;
        this.duration = duration;
        this.bgMusic = bgMusic;
        this.filter = filter;
        this.keepActivity = keepActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.getProcessDialog().setMessage(R.string.loading, false).show();
    }

    @Override
    protected String doInBackground(Void... params){
        String returnPath = null;
        // Example: "/x/rec.wav" becomes "/x/rec.m4a". Every ".wav" in the path is replaced.
        String commentM4APath = audioFile.replace(".wav", ".m4a");
        String mFilterOutputFilePath;
        
        /** If we are recording with filter none and bg music none then don't call AudioFilterTask,
           just convert the recorded .wav. */
        if((this.filter == 0) && (this.bgMusic == 4))
        {
    	   // The raw recording is encoded directly and is never deleted by this task.
    	   mFilterOutputFilePath = audioFile;
        }
        else
        {
    		// Example: "rec.wav" becomes "rec_filter.wav".
    		mFilterOutputFilePath = audioFile.replace(".wav", "_filter.wav");
    		AudioFilterTask filterTask = new AudioFilterTask(activity,
            audioFile, mFilterOutputFilePath, filter, bgMusic);
            try
        	{
            	filterTask.runSync();
        	}
	        catch(IOException e)
    	    {
	            Logger.logException(e);
        	    // A null result makes onPostExecute show the audio_filter_error toast.
        	    return null;
	        }
        }
        
        // Convert the .wav to AAC.
        
        // Temporary file name for AAC file.
        final String commentAACPath = mFilterOutputFilePath.replace(".wav", ".aac");
        try
        {
            AACEncoder encoder = new AACEncoder();
            encoder.convert(mFilterOutputFilePath, commentAACPath);
                        
            // If the duration of the audio message is less than 40 secs then convert
            // it to m4a format and remove the temporary aac file. 
            if (duration < 40)
            {
        	AACToM4A.convert(commentAACPath, commentM4APath);
        	FileUtils.delete(commentAACPath);
        	returnPath = commentM4APath;
            }
            else
            // Otherwise return the aac file.
            {
        	returnPath = commentAACPath;
            }
            Logger.d(this, "m4a Conversion done");	   
	
            // Only the filtered intermediate is deleted. The original recording stays.
            if((this.filter != 0) || (this.bgMusic != 4))
            {
                // Remove the intermediate .wav file before returning    
                FileUtils.delete(mFilterOutputFilePath);
            }
	    }
	    catch (IncompatibleLibraryException e)
	    {
	        // On any encoding failure returnPath may still be null, which leads to the error
	        // toast.
	        Logger.e(this, "Cannot convert WAV -> AAC: library is incompatible with this platform");
	    }
	    catch (FileNotFoundException e){
	        Logger.logException(e);
	    }
	    catch (IOException e) {
            Logger.logException(e);
        }
        finally
        {
            // Remove the temporary aac file when no result was produced.
            if (returnPath == null)
            {
                new File(commentAACPath).delete();
            }
            // Remove the filtered intermediate .wav file.
            if((this.filter != 0) || (this.bgMusic != 4))
            {
                new File(mFilterOutputFilePath).delete();
            }
        }
        
        return returnPath;
    }

    @Override
    protected void onPostExecute(String res){
        // Dismissed first, for both success and failure.
        activity.dismissProcessDialog();
        if (Utils.isNullOrEmpty(res))
        {
        	Toaster.toast(R.string.audio_filter_error);
        }
        else
        {

            User me = ObjectLruCache.getUserByIdFromMemCache(BubblyApplication.getInstance().getCurrentUserId());
            Uri messageUri = BubblyProvider.getUriFor(Message.class);
            // postId fills the same constructor slot that TextCommentActivity fills with the
            // conversation id.
            Message newMessage = new Message(this.postId, me);
            // A duration of zero or less stores the message without audio content.
            if (duration > 0) {
                newMessage.setAudioContent(res, duration);
            }
            CupboardFactory.cupboard().withContext(activity)
                    .put(messageUri, newMessage);
            if (!this.keepActivity){
                activity.finish();
            }
        }
    }
}
