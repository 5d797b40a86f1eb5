/*
 * Handles the "new" segment under posts or conversations. For a logged-in user whose session
 * matches the link, it starts voice recording of a new post, marked private under conversations;
 * otherwise it shows an error toast.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.R;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.record.RecordVoiceActivity;
import com.garvelin.main.social.YahooAuthenticationActivity;
import com.garvelin.utils.Toaster;

public class CreatePostElement extends ConstantElementParser {

    public CreatePostElement() {
        super("new");
    }

    @Override
    public boolean handle(ParseState state) {
        boolean processed = false;
        boolean loggedIn = (state.activity instanceof HomeActivity);
        boolean privateMsg = state.elements.contains(DeepLinks.CONVERSATIONS);
        String backUrl = state.parameters.get("back_url");
        String yahooId = state.parameters.get("yahoo_id");
        if (loggedIn) {
            if (isValidCall(state)) {
                RecordVoiceActivity.startRecord(state.activity, null, null, backUrl, null, privateMsg);
            } else {
                Toaster.toast(R.string.toast_redirect_error);
            }
            // Both branches count as handled, so a link that fails isValidCall is cleared instead
            // of kept for a retry.
            processed = true;
        } else if (yahooId != null) {
            YahooAuthenticationActivity.start(state.activity);
        }
        return processed;
    }

}
