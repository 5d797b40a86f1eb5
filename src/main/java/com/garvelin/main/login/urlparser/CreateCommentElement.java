/*
 * Handles the trailing "new" segment under a post's comments path. On the home activity, with a
 * session that matches the link, it either opens the post or starts voice recording of a reply. A
 * mismatching session shows an error toast, and a logged-out link carrying yahoo_id starts Yahoo
 * sign-in.
 */
package com.garvelin.main.login.urlparser;

import android.support.v4.app.Fragment;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.PostItemListener;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.main.record.RecordVoiceActivity;
import com.garvelin.main.social.YahooAuthenticationActivity;
import com.garvelin.utils.Toaster;

public class CreateCommentElement extends ConstantElementParser {

    public CreateCommentElement() {
        super("new");
    }

    @Override
    public boolean handle(ParseState state) {
        boolean processed = false;
        boolean loggedIn = (state.activity instanceof HomeActivity);
        // This is true when any earlier segment was conversations, and then the recording is
        // flagged as a private message.
        boolean privateMsg = state.elements.contains(DeepLinks.CONVERSATIONS);
        String postId = state.parameters.get(ViewPostElement.PATHPOSTID);
        String backUrl = state.parameters.get("back_url");
        String yahooId = state.parameters.get("yahoo_id");
        if (loggedIn) {
            if (isValidCall(state)) {
                Fragment fragment = state.activity.getSupportFragmentManager().findFragmentById(
                        BubblyFragment.PHONE_FRAGMENT_ID);
                // From the home screen with a post id, this opens the post but leaves processed
                // false. The parse then returns REQUIRES_SESSION and the URI stays stored for a
                // later moveDeeper call.
                if (fragment instanceof HomeFragment && postId != null) {
                    PostFragment.start(state.activity, postId, true, PostItemListener.CommentType.NONE, false);
                } else {
                    RecordVoiceActivity.startRecord(state.activity, fragment, postId, backUrl, null, privateMsg);
                    processed = true;
                }
            } else {
                Toaster.toast(R.string.toast_redirect_error);
                processed = true;
            }
        } else if (yahooId != null) {
            // Yahoo sign-in starts, but false is still returned, so the stored URI is kept rather
            // than cleared.
            YahooAuthenticationActivity.start(state.activity);
        }
        return processed;

    }

}
