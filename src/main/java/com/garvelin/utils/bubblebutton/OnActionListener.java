/*
 * Callback that BubbleButton runs when it accepts a tap.
 */
package com.garvelin.utils.bubblebutton;

public interface OnActionListener {
	public void onAction();
}
