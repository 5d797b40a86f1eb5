/*
 * Handles a sticker pack segment under stickers. The segment is captured as pack_name, and for a
 * logged-in user the sticker store opens on that pack. Its handle repeats ConstantLinkHandler's
 * tab logic, since it extends REElementParser instead.
 */
package com.garvelin.main.login.urlparser;

import android.support.v4.app.Fragment;

import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.activity.ActivityFragment;
import com.garvelin.main.sticker_store.StickerStoreActivity;
import com.garvelin.utils.Utils;

public class StickerPackElement extends REElementParser {

    public static final String PACKNAME = "pack_name";

    public StickerPackElement() {
        // Allows word characters and hyphens, so my-pack_2 matches but my.pack does not.
        super(PACKNAME, "[\\w-]+");
    }

    @Override
    public boolean handle(ParseState state) {
        boolean loggedIn = (state.activity instanceof HomeActivity);
        String tab = state.parameters.get("tab");
        String deeper = state.parameters.get("deeper");
        if (loggedIn) {
            // With a tab parameter, a call from the home screen only opens the activity screen and
            // returns false unless deeper is set. The link then stays stored, and a later call
            // from the activity screen shows the pack.
            if (tab == null) {
                return show(state);
            } else {
                Fragment fragment = state.activity.getSupportFragmentManager().findFragmentById(
                        BubblyFragment.PHONE_FRAGMENT_ID);
                if (fragment instanceof HomeFragment) {
                    ActivityFragment.start(state.activity);
                    if (deeper != null)
                        return true;
                } else if (fragment instanceof ActivityFragment) {
                    return show(state);
                }
            }
        }

        // This is reached when the user is not logged in or another screen is showing, and it
        // keeps the link stored.
        return false;
    }

    /**
     * Operation to be performed when the user is logged in.
     */
    public boolean show(ParseState state) {
        String packName = state.parameters.get(PACKNAME);
        if (Utils.isNullOrEmpty(packName)) {
            return false;
        } else {
            StickerStoreActivity.start(state.activity, packName);
            return true;
        }
    }

}
