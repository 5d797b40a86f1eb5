/*
 * Mutable state for one traversal: the activity that handles the link, the segments visited so
 * far, and the query parameters. REElementParser nodes also add their captured segments to these
 * parameters.
 */
package com.garvelin.main.login.urlparser;

import android.net.Uri;

import com.garvelin.framework.BubblyActivity;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks parameters parsed from the URL as well as which activity
 * it applies to.
 * 
 */
public class ParseState {

    BubblyActivity activity;
    List<String> elements;
    Map<String, String> parameters;

    /**
     * Creates a parse state.
     */
    public ParseState(BubblyActivity activity, Uri deeplink) {
        this.elements = new ArrayList<String>();
        this.parameters = new HashMap<String, String>();
        this.activity = activity;
        // When a name repeats in the query, getQueryParameter returns its first value, so only
        // that value is kept.
        for (String param : Utils.getQueryParameterNames(deeplink)) {
            this.parameters.put(param, deeplink.getQueryParameter(param));
        }
    }

    @Override
    public String toString() {
        return "ParseState [Elements=" + elements + ", Parameters=" + parameters
                + "]";
    }
}
