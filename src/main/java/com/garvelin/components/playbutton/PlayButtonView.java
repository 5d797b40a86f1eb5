/*
 * Draws a playback button through a PlayButtonDrawable, which holds all the visual state; each
 * setter forwards to it and then invalidates so the next onDraw repaints. A TimeAnimator does
 * nothing but invalidate on each frame, and it runs only while the progress state is
 * INDETERMINATE: it is started on attach or on entering that state, and ended on detach or on
 * leaving it. A touch listener switches the drawable between its pressed and released look.
 * onMeasure keeps the view square where the constraints allow, and onSizeChanged passes the final
 * size on to the drawable.
 */
package com.garvelin.components.playbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nineoldandroids.animation.TimeAnimator;

/**
 * Displays the play, stop etc buttons used during playback.
 * <p>
 * You may set the {@link ButtonMode} using {@link #setButtonMode(ButtonMode)}
 * </p>
 */
public class PlayButtonView extends View {

	/**
	 * Created in initializeObject, so both constructors leave it non-null before any setter,
	 * getter or draw call uses it.
	 */
	private PlayButtonDrawable play;
	
	/**
	 * Its only job is to trigger redraws; it carries no state of its own.
	 */
	private TimeAnimator animator;
	
	public PlayButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeObject(context);
	}
	
	public PlayButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeObject(context);
	}
	
	public void setCenterBrush(int brush) {
		play.setCenterBrush(brush);
	}
	
	/**
	 * Shared by both constructors; every public method relies on play and animator being set here.
	 */
	private void initializeObject(Context context) {
		play = new PlayButtonDrawable(context);
		animator = new TimeAnimator();
		animator.setTimeListener(new TimeAnimator.TimeListener() {
			@Override
			public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
				invalidate();
			}
		});
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
			     final int action = event.getAction();
			     if (action == MotionEvent.ACTION_DOWN) {
			    	 // A press is not shown in MUTED mode, but ACTION_UP and ACTION_CANCEL still
			    	 // reset the look to up whatever the mode.
			    	 if (getButtonMode() != ButtonMode.MUTED) {
			    		 play.setUp(false);
			    		 invalidate();
			    	 }
			     } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
			    	 play.setUp(true);
			    	 invalidate();
			     }
				 // Returning false leaves the event unconsumed, so the view's own onTouchEvent
				 // handling still runs after this listener.
				 return false;
			}
		});
	}
	
    /**
     * The 10 px floor matches the limit that onMeasure enforces for constrained sizes.
     */
    @Override
	protected int getSuggestedMinimumHeight() {
		return 10;
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		return 10;
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int wsize = MeasureSpec.getSize(widthMeasureSpec);
		final int hmode = MeasureSpec.getMode(heightMeasureSpec);
		int hsize = MeasureSpec.getSize(heightMeasureSpec);
		
		// A constraint below 10 px throws rather than being clamped; UNSPECIFIED sizes skip this
		// check.
		if (wmode == MeasureSpec.AT_MOST || wmode == MeasureSpec.EXACTLY) {
			if (wsize < 10) {
				throw new IllegalArgumentException("Width " + wsize + " is too small");
			}
		}
		
		if (hmode == MeasureSpec.AT_MOST || hmode == MeasureSpec.EXACTLY) {
			if (hsize < 10) {
				throw new IllegalArgumentException("Height " + hsize + " is too small");
			}
		}
		
		if (wmode == MeasureSpec.EXACTLY && hmode == MeasureSpec.EXACTLY) {
			setMeasuredDimension(wsize, hsize);
		} else if (wmode == MeasureSpec.AT_MOST && hmode == MeasureSpec.AT_MOST) {
			// Both sides capped, so the smaller one sets the square: AT_MOST 300 by 200 measures
			// 200 by 200.
			int size = Math.min(wsize, hsize);
			setMeasuredDimension(size, size);
		} else if (wmode == MeasureSpec.UNSPECIFIED && hmode == MeasureSpec.UNSPECIFIED) {
			// No constraints at all, use a default size
			setMeasuredDimension(100, 100);
		} else if (wmode == MeasureSpec.UNSPECIFIED) {
			// With the width free and the height constrained, the height sets the square.
			int size = hsize;
			setMeasuredDimension(size, size);
		} else if (hmode == MeasureSpec.UNSPECIFIED) {
			int size = wsize;
			setMeasuredDimension(size, size);
		} else {
			// One side is EXACTLY and the other AT_MOST. The AT_MOST side is cut down to the exact
			// side when it is larger, and the exact side is kept as it is. EXACTLY width 150 with
			// AT_MOST height 400 gives 150 by 150; EXACTLY width 400 with AT_MOST height 150 stays
			// 400 by 150.
			if (wmode == MeasureSpec.EXACTLY) {
				if (wsize < hsize) {
					hsize = wsize;
				}
			} else {
				if (hsize < wsize) {
					wsize = hsize;
				}
			}
			setMeasuredDimension(wsize, hsize);
		}
	}
    
    /**
     * Runs after layout changes the size, so the drawable always works from the measured
     * dimensions.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    	// Recalculate shape coordinates
    	play.setSize(width, height);
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The isStarted test keeps an animator that setProgressState already started before attach
		// from being started a second time.
		if (play.getProgressState() == ProgressState.INDETERMINATE && !animator.isStarted()) {
			animator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ending the animator here stops frame callbacks from invalidating a detached view.
		animator.end();
		super.onDetachedFromWindow();
	}

	@Override
    protected void onDraw(Canvas canvas) {
    	play.draw(canvas);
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
	 * Get the button action being displayed
	 * @return The button action being displayed
	 */
	public ButtonMode getButtonMode() {
		return play.getButtonMode();
	}
	
	/**
	 * Set both the up and down colours for the button
	 * @param up The colour when the button is released
	 * @param down The colour when the button is pressed down
	 */
	public void setButtonColor(int up, int down) {
		play.setButtonColor(up, down);
		invalidate();
	}
	
	/**
	 * Nothing happens when the state is unchanged. Otherwise the animator is ended when leaving
	 * INDETERMINATE and started when entering it, so it runs only in that state; for example,
	 * DETERMINATE to INDETERMINATE starts it. The start happens even while detached.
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
	
	public ProgressState getProgressState() {
		return play.getProgressState();
	}
	
	// Set Progress Type
	public void setProgressType(ProgressType progressType) {
		play.setProgressType(progressType);
		invalidate();
	}
	
	/**
	 * Same as the single-argument form, but also passes baseColor to the drawable.
	 */
	public void setProgressType(ProgressType progressType, int baseColor) {
		play.setProgressType(progressType, baseColor);
		invalidate();
	}
	
	// Set Progress
	public void setProgress(float progress) {
		play.setProgress(progress);
		invalidate();
	}
	
	// Resets the progress
	public void resetProgress() {
		play.resetProgress();
		invalidate();
	}
	
	public void setShowOuterMargin(boolean visible) {
		play.setShowOuterMargin(visible);
		invalidate();
	}
	
}
