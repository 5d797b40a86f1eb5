/*
 * A tree node that accepts one fixed path segment, compared case-sensitively with equals. It also
 * gives subclasses isValidCall, which checks that any identity parameters carried by a link belong
 * to the current session.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.net.ApplicationSessionStore;

public class ConstantElementParser extends ElementParser {

    private String element;

    public ConstantElementParser(String element) {
        this.element = element;
    }

    @Override
    public boolean canReceive(String element) {
        return this.element.equals(element);
    }

    @Override
    public String toString() {
        return super.toString() + " "+ element;
    }

    /**
     * Verifies that the parameters passed by deep linking (if any) match the
     * current session.
     */
    protected boolean isValidCall(ParseState state) {
        boolean valid = true;
        String user_id = state.parameters.get("user_id");
        String email_id = state.parameters.get("email_id");
        String yahoo_id = state.parameters.get("yahoo_id");
        BubblyApplication app = BubblyApplication.getInstance();
        // Parameters that are absent never make a call invalid. A user_id passes if it equals
        // either the current user id or the user name.
        if (user_id != null && !user_id.equals(app.getCurrentUserId()) && !user_id.equals(app.getUserName())) {
            valid = false;
        }
        String userEmail = ApplicationSessionStore.getEmailAddress();
        // An email_id is only compared when the session holds an email, so with no stored email
        // any email_id passes.
        if (email_id != null && userEmail != null && !email_id.equals(userEmail)) {
            valid = false;
        }
        String userYahoo = ApplicationSessionStore.getYahooId();
        // Unlike email_id, a yahoo_id fails when the session has neither value: it must equal the
        // stored Yahoo id or the stored email address.
        if (yahoo_id != null && (userYahoo == null || !yahoo_id.equals(userYahoo))
                && (userEmail == null || !yahoo_id.equals(userEmail))) {
            valid = false;
        }
        return valid;
    }

}
