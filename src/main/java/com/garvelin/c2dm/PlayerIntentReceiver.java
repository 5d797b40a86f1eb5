/*
 * Handles broadcasts from the player notification's play/stop control; a STOP action stops the
 * shared Player instance.
 */
package com.garvelin.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvelin.audio.Player;
import com.garvelin.framework.R;
import com.garvelin.utils.Toaster;

public class PlayerIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action_name = intent.getAction();

        if (action_name.equals("android.intent.action.STOP")) {
            Player player = Player.getInstance();
            player.stop();
        } else if (action_name.equals("android.intent.action.PLAY")) {
        }

    }

    /**
     * Asks the shared Player to replay and shows the replay_error toast when replay returns false.
     */
    private void replayLastAudio() {
        if (!Player.getInstance().replay())
            Toaster.toast(R.string.replay_error);
    }

    /**
     * Calls toggleListWithPlaybackListener on the shared Player; ctx is not used.
     */
    private void playAudioList(Context ctx) {
        Player player = Player.getInstance();
        player.toggleListWithPlaybackListener();
    }
}
