/*
 * Shows a sticker in a GIF-capable image view, as a decoded icon bitmap when idle and as its GIF
 * with optional audio when played. playSticker first resets through setupSticker. If the sticker
 * is complete, it then swaps in the GIF, marks the animation as playing and starts asynchronous
 * audio preparation, and onPrepared starts the sound. Two flags track animation and audio
 * separately. The finish listener fires when one side stops while the other is already stopped,
 * from stopAnimation, stopAudio or audio completion. destroy releases the player and recycles the
 * icon bitmap.
 */
package com.garvelin.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import com.garvelin.model.stickers.Sticker;
import com.garvelin.utils.BitmapUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AnimationView extends GifImageView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener
{

    private String mAudioPath;
    private Bitmap mIconBitmap;
    private MediaPlayer mMediaPlayer;
    /**
     * This becomes true only in onPrepared, so it stays false while preparation is still pending.
     */
    private boolean mAudioPlaying;
    private boolean mAnimationPlaying;
    private StickerPlaybackFinish mFinishListener;

    public void setOnStickFinishListener(StickerPlaybackFinish pListener) {
        mFinishListener = pListener;
    }

    public AnimationView(Context context) {
        super(context);
        initPlayer();
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skips creating a MediaPlayer when the view is rendered in the layout editor.
        if (!isInEditMode())
            initPlayer();
    }

    public AnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPlayer();
    }

    public interface StickerPlaybackFinish {
        void onPlaybackFinish();
    }

    public boolean ifPlaying(){
        return mAudioPlaying || mAnimationPlaying;
    }

    public void setupSticker(Sticker sticker){
            mAudioPath = sticker.getAudioPath();
            String mStickerIcon = sticker.getIconPath();
            // The icon is sampled to the view's current measured width and height.
            mIconBitmap = BitmapUtils.decodeSampledBitmapFromFile(
                    mStickerIcon, this.getMeasuredWidth(), this.getMeasuredHeight());
            this.setImageBitmap(mIconBitmap);
            mAnimationPlaying = false;
            // Stops audio left over from a previous sticker and resets the player so a new data
            // source can be set.
            stopAudio();
    }

    public void playSticker(Sticker pSticker){
        setupSticker(pSticker);
        // Incomplete stickers only show their icon, with no GIF and no audio.
        if (pSticker.isComplete()) {
            try {
                GifDrawable gifFromPath = new GifDrawable(pSticker.getGifPath());
                this.setImageDrawable(gifFromPath);
            } catch (IOException e) {
                Logger.logException(e);
            }
            catch (NoSuchMethodError me) {
                Logger.logException(me);
            }
            // This is set even when the GIF failed to load.
            mAnimationPlaying = true;
            playAudio();
        }
    }

    public void destroy(){
        cleanPlayer();
        this.setImageBitmap(null);
        // Recycling frees the bitmap's pixel memory. The image was cleared first so the view no
        // longer draws the recycled bitmap.
        if (mIconBitmap != null && !mIconBitmap.isRecycled()){
            mIconBitmap.recycle();
            mIconBitmap = null;
        }
    }

    public void stopRendering(){
        mAnimationPlaying = false;
        stopAnimation();
        stopAudio();
    }

    public void stopAnimation(){
        try {
            // Putting the icon bitmap back replaces the GIF drawable.
            this.setImageBitmap(mIconBitmap);
            mAnimationPlaying = false;
            // The finish callback fires only if audio has also stopped. When both are running, the
            // callback comes from whichever side ends last.
            if (!mAudioPlaying && mFinishListener != null) {
                mFinishListener.onPlaybackFinish();
            }
        } catch (Exception e){
            Logger.logException(e);
        }
    }

    private void initPlayer(){
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    private void playAudio() {

        // A null or empty audio path means the sticker plays without sound.
        if (!Utils.isNullOrEmpty(mAudioPath)) {
            if (mMediaPlayer == null) initPlayer();
            try {
                mMediaPlayer.setDataSource(mAudioPath);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                    // After a failure the player may be in an error state, so it is released and a
                    // fresh one is created for the next attempt.
                    if (mMediaPlayer != null) mMediaPlayer.release();
                    mMediaPlayer = null;
                    initPlayer();
                    Logger.logException(e);
                }
        }
    }

    private void stopAudio(){
            // If nothing is currently playing, neither the flag nor the listener is touched.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mAudioPlaying = false;
                    // reset returns the player to idle so setDataSource can be called again for
                    // the next sticker.
                    mMediaPlayer.reset();
                if (!mAnimationPlaying && mFinishListener != null) {
                    mFinishListener.onPlaybackFinish();
                }
            }
    }

    private void cleanPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.d(this, "audio stopped");
        mAudioPlaying = false;
        // The player is reset so the next playAudio can set a new data source.
        mp.reset();
        stopAnimation();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.e( this ,"MediaPlayer audio playback error " + what + ":" + extra);
        stopAnimation();
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion as well.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        mAudioPlaying = true;
    }

}
