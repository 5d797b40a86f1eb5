package com.garvelin.components.playbutton;

/**
 * The types of progress bar that may be shown in the PlayButton
 */
public enum ProgressType {

	/**
	 * Show a progress bar indicating playback
	 */
    PLAYBACK,
    
    /**
     * Show a progress bar indicating the length of a recording
     */
    RECORDING,
    
    /**
     * Show a progress bar indicating an upload operation
     */
    UPLOAD
        
}
