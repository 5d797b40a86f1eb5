/*
 * Draws a bar-shaped control through a PlayButtonDrawable2, forwarding mode and progress setters
 * to it and invalidating after each one. The redraw animator follows the same lifecycle as the
 * button view: it runs only in the INDETERMINATE state and while the view is attached. Unlike the
 * button view, it has no touch handling and does not force a square shape. It also gives the
 * drawable its bounds during measuring instead of in onSizeChanged.
 */
package com.garvelin.components.playbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.garvelin.utils.Utils;
import com.nineoldandroids.animation.TimeAnimator;

/**
 * Displays a sliderbar that has animated button in it.The button can show play, stop and other controls.
 */
public class PlayButtonView2 extends View {

	/**
	 * Holds every visual state; the view itself keeps only the animator.
	 */
	private PlayButtonDrawable2 play;
	private TimeAnimator animator;
	
	public PlayButtonView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeObject(context);
	}
	
	public PlayButtonView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeObject(context);
	}
	
	/**
	 * Both constructors call this, so play and animator exist before any setter runs.
	 */
	private void initializeObject(Context context) {
		play = new PlayButtonDrawable2(context);
		animator = new TimeAnimator();
		// Redraws on every frame; the animator runs only while the progress state is
		// INDETERMINATE and the view is attached to a window.
		animator.setTimeListener(new TimeAnimator.TimeListener() {
			@Override
			public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
				invalidate();
			}
		});
	}
	
    @Override
	protected int getSuggestedMinimumHeight() {
		return 10;
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		return 10;
	}
	
	/**
	 * Only the width is checked against the 10 px floor; the height is used as given.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wmode = MeasureSpec.getMode(widthMeasureSpec);
		final int wsize = MeasureSpec.getSize(widthMeasureSpec);
		final int hmode = MeasureSpec.getMode(heightMeasureSpec);
		final int hsize = MeasureSpec.getSize(heightMeasureSpec);
		
		if (wmode == MeasureSpec.AT_MOST || wmode == MeasureSpec.EXACTLY) {
			if (wsize < 10) {
				throw new IllegalArgumentException("Width " + wsize + " is too small");
			}
		}
		
		// AT_MOST sizes are taken in full, so the bar fills all the space offered: AT_MOST 320 by
		// 48 measures 320 by 48.
		int width = wsize;
		int height = hsize;
		if (wmode == MeasureSpec.UNSPECIFIED) {
			// An unconstrained width falls back to Utils.dpToPx(100), and an unconstrained height
			// to Utils.dpToPx(20).
			width = Utils.dpToPx(100);
		}
		if (hmode == MeasureSpec.UNSPECIFIED) {
			height = Utils.dpToPx(20);
		}
		
		setMeasuredDimension(width, height);
		// Bounds are reset on each measure pass, so the drawable always matches the most recent
		// measured size.
		play.setBounds(0, 0, width, height);
	}

	@Override
    protected void onDraw(Canvas canvas) {
    	play.draw(canvas);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Skips the start when setProgressState has already started the animator before attach.
		if (play.getProgressState() == ProgressState.INDETERMINATE && !animator.isStarted()) {
			animator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		animator.end();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Set the button action to be displayed
	 * @param mode The action to be displayed
	 */
	public void setButtonMode(ButtonMode mode) {
		play.setButtonMode(mode);
		invalidate();
	}
	
	
	/**
	 * The animator is ended on leaving INDETERMINATE and started on entering it; repeating the
	 * current state does nothing.
	 */
	public void setProgressState(ProgressState state) {
		ProgressState current = play.getProgressState();
		if (state != current) {
			if (current == ProgressState.INDETERMINATE) {
				animator.end();
			}
			
			if (state == ProgressState.INDETERMINATE) {
				animator.start();
			}
			play.setProgressState(state);
			invalidate();
		}
	}
	
	
	// Set Progress Type
	public void setProgressType(ProgressType progressType) {
		play.setProgressType(progressType);
		invalidate();
	}
	
	public void setProgressType(ProgressType progressType, int baseColor) {
		play.setProgressType(progressType, baseColor);
		invalidate();
	}
	
	// Set Progress
	public void setProgress(float progress) {
		play.setProgress(progress);
		invalidate();
	}
	
}
