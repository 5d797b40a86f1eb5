/*
 * The outcome of a tree parse. DeepLinks.moveDeeper clears the stored URI on every result except
 * REQUIRES_SESSION.
 */
package com.garvelin.main.login.urlparser;

public enum DeepLinkResult {
    INVALID_URI,
    REQUIRES_SESSION,
    HANDLED,
}
