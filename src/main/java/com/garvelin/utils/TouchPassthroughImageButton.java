package com.garvelin.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * @category Utilities_API
 * <h1>TouchPassthroughImageButton: ImageButton that lets touches pass through.</h1>
 * 
 * This ImageButton does not handle touch events while it is not visible or disabled,
 * so they pass on to the views beneath it.
 */
public class TouchPassthroughImageButton extends ImageButton {

	/**
	 * Set by whichever of setVisibility or setEnabled ran last. Making a disabled button visible
	 * re-enables touch, and enabling an invisible one does too.
	 */
	private boolean disableTouch = false;

    public TouchPassthroughImageButton(Context context) {
        super(context);
    }

    public TouchPassthroughImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchPassthroughImageButton(Context context, AttributeSet attrs,
    		int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // INVISIBLE and GONE both disable touch handling.
        disableTouch = visibility != View.VISIBLE;
        if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "setVisibility(): Touch disabled? "+disableTouch);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        disableTouch = !enabled;
        if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "setEnabled(): Touch disabled? "+disableTouch);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	boolean handled;
    	if (disableTouch) {
    		if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Ignoring: " + ev);
    		// Returning false leaves the event unconsumed, so it reaches the views beneath.
    		handled = false;
    	} else {
    		handled = super.onTouchEvent(ev);
    	}
    	return handled;
    }
}
