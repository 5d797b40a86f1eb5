/*
 * Keeps at most one AnimationView playing and coordinates sticker playback with the shared audio
 * Player. Starting a view stops the Player and any other playing view. When the Player begins
 * preparing, its listener stops the current view. Views registered through addAnimationView are
 * kept so cleanupAnimationViews can stop and destroy them together.
 */
package com.garvelin.stickers;

import com.garvelin.audio.Player;
import com.garvelin.audio.PlayerStateListener;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AnimationViewManager {

    private List<AnimationView> mViews = new ArrayList<>();
    private AnimationView mCurrentPlayingView;

    /**
     * When other audio starts preparing, the sticker playing now is silenced. The stopped event
     * needs no action.
     */
    private PlayerStateListener playerStateListener = new PlayerStateListener() {
        @Override
        public void preparing(String messageId) {
            stopAnimation();
        }

        @Override
        public void stopped(String messageId) {
            //nop
        }
    };

    public AnimationViewManager()
    {
        // Registers with the Player singleton as soon as the manager is created.
        Player.getInstance().addStateListener(playerStateListener);
    }

    public void cleanupAnimationViews(){
        for (AnimationView aView : mViews)
        {
            if (aView.ifPlaying()){
                aView.stopRendering();
            }
            // destroy releases each view's MediaPlayer and icon bitmap. The list is then cleared
            // so the same views are not destroyed twice.
            aView.destroy();
        }
        mViews.clear();
    }

    public void addAnimationView(AnimationView pView){
        mViews.add(pView);
    }

    public void stopAnimation(){
        if (mCurrentPlayingView != null && mCurrentPlayingView.ifPlaying()){
            mCurrentPlayingView.stopRendering();
        }
    }

    public void playAnimationView(AnimationView pView, Sticker pSticker){
        if(pSticker == null)
        {
            Logger.e(this, "Null sticker object passed to playAnimationView() - cowardly refusing to play");
        }
        else
        {
            // Stopping the shared Player first keeps its audio from overlapping the sticker's
            // sound.
            Player.getInstance().stop();

            // For the same view again, the sticker replays only if the view has finished, so a tap
            // while it is playing is ignored.
            if (mCurrentPlayingView == pView) {
                if (!mCurrentPlayingView.ifPlaying()) {
                    mCurrentPlayingView.playSticker(pSticker);
                }
            } else {
                if (mCurrentPlayingView != null) {
                    mCurrentPlayingView.stopRendering();
                }
                mCurrentPlayingView = pView;
                // The previous view was stopped before this starts, so two views never play at
                // once.
                pView.playSticker(pSticker);
            }
        }
    }
}
