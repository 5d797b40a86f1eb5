package com.garvelin.components.playbutton;

/**
 * Simple class to hold the current touch mode.
 */
public class SwitchTouchMode {

	/**
	 * Idle until either a drag or down happens again.
	 */
	public final static int TOUCH_MODE_IDLE = 0;
	
	/**
	 * State recognizing down.
	 */
	public final static int TOUCH_MODE_DOWN = 1;
	
	/**
	 * State recognizing drag.
	 */
	public final static int TOUCH_MODE_DRAGGING = 2;
	
	/**
	 * Listener interface for touch mode change.
	 * 
	 */
	public interface SwitchTouchModeChangeListener {
		
		/**
		 * Listener interface for subscribing touch mode change.
		 * 
		 * @param from - Indicates previous touch mode.
		 * @param to - Indicates current touch mode. 
		 */
		void onSwitchTouchModeChanged(int from, int to);
	}

	/**
	 * There is a single listener; setting another replaces it and null removes it.
	 */
	private SwitchTouchModeChangeListener mListener;
	
	private int mMode = TOUCH_MODE_IDLE;
	
	/**
	 * Sets listener for touch mode change.
	 * 
	 * @param pListener for listening touch mode change.
	 * @see SwitchTouchModeChangeListener
	 */
	public void setSwitchTouchModeChangeListener(final SwitchTouchModeChangeListener pListener) {
		mListener = pListener;
	}
	
	/**
	 * Updates current touch mode and notifies the subscribed listener of the
	 * change. The current mode can be read by {@link #getTouchMode()}.
	 * 
	 * @param toMode is the new mode.
	 */
	public void updateTouchMode(final int toMode) {
		// The listener hears every call, even one where toMode equals the current mode; values are
		// not range-checked.
		final int fromMode = mMode;
		mMode = toMode;

		if (mListener != null) {
			mListener.onSwitchTouchModeChanged(fromMode, toMode);
		}
	}

	/**
	 * Returns current touch mode.
	 * 
	 * @return current touch mode.
	 */
	public int getTouchMode() {
		return mMode;
	}
}
