package com.garvelin.main.login.urlparser;

import com.garvelin.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A node for {@link DeepLinks} bubblylink parsing.
 * 
 */
public abstract class ElementParser {

    /**
     * Resources that can be parsed at this element.
     */
    private List<ElementParser> children = new ArrayList<ElementParser>();

    /**
     * Whether this Element matches the provided element
     */
    public abstract boolean canReceive(String element);

    /**
     * Parses the current element, processes the {@link ParseState}, then
     * continues into children.
     */
    public DeepLinkResult parse(ParseState state, String element, List<String> remainder) {
        if (Logger.DETAILED_FRAMEWORK)
            Logger.d(this, "parse(): Element=" + element + ", Remainder=" + remainder);
        // The element is recorded before handling, so handlers can test which segments the path
        // contained.
        state.elements.add(element);
        // The node that consumes the last segment does the handling. Intermediate nodes only
        // route.
        if (remainder.size() == 0) {
            // Last element reached: handle the request
            boolean handled = handle(state);
            if (handled) {
                if (Logger.DETAILED_FRAMEWORK)
                    Logger.d(this, "Processed URI with " + state);
                return DeepLinkResult.HANDLED;
            } else {
                if (Logger.DETAILED_FRAMEWORK)
                    Logger.w(this, "Requires session: '" + element + "' with " + state);
                return DeepLinkResult.REQUIRES_SESSION;
            }

        } else {
            // More elements to be parsed
            List<String> newRemainder = new ArrayList<String>(remainder);
            String newRoot = newRemainder.remove(0);
            // Children are scanned in insertion order, and the first one whose canReceive accepts
            // the segment wins.
            for (ElementParser child : this.children) {
                if (child.canReceive(newRoot)) {
                    if (Logger.DETAILED_FRAMEWORK)
                        Logger.d(this, "At '" + element + "': " + child + " accepted '" + newRoot + "'");
                    return child.parse(state, newRoot, newRemainder);
                }
            }
            Logger.w(this, "Invalid URI after " + this + " ('" + element + "'): '" + newRoot
                    + "' cannot be handled by " + this.children);
            // Any leftover segment with no matching child makes the whole URI invalid.
            return DeepLinkResult.INVALID_URI;
        }
    }

    /**
     * If all elements have been extracted and {@link ParseState} built, uses it
     * to fulfill the {@link DeepLinks} request.
     *
     * @param state
     *            URL parsing data
     * @return True if processing was completed. False if the user is not yet logged in.
     */
    public boolean handle(ParseState state) {
        // By default nothing is handled, so the result is REQUIRES_SESSION.
        return false;
    }

    /**
     * All elements that this ElementParser can be continued into (REST graph).
     */
    public void addChild(ElementParser child) {
        // Insertion order sets matching priority.
        this.children.add(child);
    }

    public List<ElementParser> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
