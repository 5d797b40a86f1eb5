package com.garvelin.model.text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView holding clickable spans as well as a click listener of its own. A span that handles a
 * tap calls preventNextClick, so the view's own click for that same tap is dropped. After a long
 * press, ignoreSpannableClick tells the spans to leave the release alone.
 */
public class ClickPreventableTextView extends TextView {

	/** Set by a span during a tap; the next performClick is swallowed and clears it. */
	private boolean mPreventClick = false;

	/** Set when the current touch has already triggered a long click. */
	private boolean mLongClicked = false;

	public ClickPreventableTextView(Context context) {
		super(context);
	}

	public ClickPreventableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickPreventableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean ignoreSpannableClick() {
		return mLongClicked;
	}

	public void preventNextClick() {
		mPreventClick = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each new touch starts clean, so a flag left by an earlier gesture cannot eat this one.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mPreventClick = false;
			mLongClicked = false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performLongClick() {
		mLongClicked = true;
		return super.performLongClick();
	}

	@Override
	public boolean performClick() {
		// The view's click is posted after the touch, so it runs after the span's onClick has
		// had the chance to set the flag.
		if (mPreventClick) {
			mPreventClick = false;
			return false;
		}
		return super.performClick();
	}
}
