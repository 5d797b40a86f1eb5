/*
 * Link handler for the pm element: for a logged-in user it opens the conversations list and
 * reports the link handled.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.main.home.conversations.ConversationsFragment;

public class ConversationsElement extends ConstantLinkHandler {
    public ConversationsElement() {
        super(DeepLinks.PM);
    }

    @Override
    protected boolean show(ParseState state) {
        ConversationsFragment.start(state.activity);
        return true;
    }

}
