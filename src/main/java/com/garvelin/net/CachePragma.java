package com.garvelin.net;

/**
 * Supported cache operation.
 */
public enum CachePragma {
    /**
     * Ignore the cache and always call server.
     */
    NO_CACHE,

    /**
     * Reply with cache if available, otherwise call server.
     */
    CACHE_THEN_SERVER,

    /**
     * Call server and update cache unless response fails, in which case reply with cache if available.
     */
    SERVER_THEN_CACHE,

    /**
     * Reply with cache if available. No server request made.
     */
    CACHE_ONLY
}
