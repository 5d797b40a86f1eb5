/*
 * Link handler for the conversations element: for a logged-in user it opens the same conversations
 * list as pm.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.main.home.conversations.ConversationsFragment;

public class PrivateMessagesElement extends ConstantLinkHandler {
    public PrivateMessagesElement() {
        super(DeepLinks.CONVERSATIONS);
    }

    @Override
    public boolean show(ParseState state) {
        ConversationsFragment.start(state.activity);
        return true;
    }

}
