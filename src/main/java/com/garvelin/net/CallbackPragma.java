package com.garvelin.net;

/**
 * Dictates whether the callback is made depending on the validity of the context.
 */
enum CallbackPragma {
    /**
     * Will always call the parser complete listener (but given the server may have been called,
     * maybe without a cache being provided, it is most likely the listener will check it's
     * own context validity).
     */
    ALWAYS,

    /**
     * Will only call the parser complete listener if has a valid UI reference
     */
    IF_VALID
}
