package com.garvelin.components.playbutton;

/**
 * The state of the progress bar shown in a PlayButton
 */
public enum ProgressState {

	/**
	 * Show no progress bar at all
	 */
    NO_PROGRESS_SHOWN,
    
    /**
     * Show an automatically sizing progress bar
     */
    INDETERMINATE,
    
    /**
     * Show a progress bar whose size is set externally
     */
    DETERMINATE
	
}
