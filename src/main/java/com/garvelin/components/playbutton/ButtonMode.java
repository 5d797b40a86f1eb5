package com.garvelin.components.playbutton;

/**
 * Mode of the play button
 *
 */
public enum ButtonMode {
    /**
     * MUTED keeps thumb taps from reaching playButtonAction. Entering STOPPED starts the glow.
     */
    MUTED,
    STOPPED,
    PLAYING,
    RETRY
}
