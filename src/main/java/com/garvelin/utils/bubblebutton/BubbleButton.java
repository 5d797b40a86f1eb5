/*
 * Turns a switch widget into a tap button. Clicks and the switch's change attempts both go through
 * tapAction, which calls the registered OnActionListener at most once per second. Visibility
 * controls interaction: hiding the button turns off clicks and dragging, and showing it turns them
 * back on.
 */
package com.garvelin.utils.bubblebutton;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garvelin.utils.Logger;

public class BubbleButton extends MySwitch implements MySwitch.OnChangeAttemptListener {

	private OnActionListener listener;
	private long disabledUntil = 0;

	public BubbleButton(Context context) {
		super(context);
		init();
	}

	public BubbleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BubbleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void setVisibility(int visibility) {
		// Interaction is switched before super.setVisibility runs, and tapAction separately
		// rejects taps while the view is not VISIBLE.
		if (visibility == View.VISIBLE) {
			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(this, "Enabling button interaction");
			}
			enableClick();
			setDisableDrag(false);
		} else {
			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(this, "Disabling button interaction");
			}
			disableClick(); 
			setDisableDrag(true);
		}
		super.setVisibility(visibility);

	}

	public void setActionListener(OnActionListener listener) {
		this.listener = listener;
	}

	private void init() {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tapAction();
			}
		});
		toggle();
		fixate(true);
		// Change attempts come back through onChangeAttempted, so a drag that tries to flip the
		// switch also counts as a tap.
		setOnChangeAttemptListener(this);
		setDisableDrag(false);
	}

	private void tapAction() {
		long time = System.currentTimeMillis();
		// Ignore taps for one second after an action was triggered
		if (time >= disabledUntil && getVisibility() == View.VISIBLE) {
			Logger.d(this, "tapAction()");
			// Example: an action at 5000 ms sets disabledUntil to 6000, so taps before 6000 are
			// blocked; the initial 0 lets the first tap through.
			disabledUntil = time + 1000;
			// Even with no listener set, an accepted tap still starts the one-second block.
			if (listener != null) {
				listener.onAction();
			}
		} else { 
			Logger.d(this, "Blocked tap action");
		}
	}

	@Override
	public void onChangeAttempted(boolean isChecked) {
		tapAction();
	}

	public void setSlideThumb(Drawable thumbDrawable) {
		mThumbDrawable = thumbDrawable;
		Rect mThPad = new Rect();
		mThumbDrawable.getPadding(mThPad);
	}

	public void setSlideTrack(Drawable trackDrawable) {
		mTrackDrawable = trackDrawable;
		mTrackDrawable.getPadding(mTrackPaddingRect);
	}

}
