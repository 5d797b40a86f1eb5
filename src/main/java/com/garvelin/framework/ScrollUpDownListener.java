/*
 * Turns vertical scroll and fling gestures into calls on a handler, passing on the scroll distance
 * and the fling direction; it never consumes the events.
 */
package com.garvelin.framework;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class ScrollUpDownListener extends GestureDetector.SimpleOnGestureListener
{

	public static interface ScrollActionHandler
	{
		public void onScrollUp(float velocity);

		public void onScrollDown(float velocity);

		public void onFling(boolean direction);
	}

	private ScrollActionHandler mHandler;

	private static final int M_SCROLL_UP_TH = 0;
	private static final int M_SCROLL_DOWN_TH = 0;

	public ScrollUpDownListener(ScrollActionHandler pHandler)
	{
		mHandler = pHandler;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// distanceY is the previous Y minus the current Y, so a finger moving down gives a
		// negative value and calls onScrollUp; with both thresholds at zero a zero distance
		// reports nothing.
		if (distanceY < M_SCROLL_UP_TH) mHandler.onScrollUp(distanceY);
		else if (distanceY > M_SCROLL_DOWN_TH) mHandler.onScrollDown(distanceY);

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Negative velocityY means the finger moved up, which is reported as true.
		mHandler.onFling(velocityY < 0 ? true : false);
		return false;
	}
}
