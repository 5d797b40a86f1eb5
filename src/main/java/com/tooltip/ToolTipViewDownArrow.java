package com.tooltip;

import android.content.Context;

/**
 * Tooltip that always sits above its view with the pointer down, as for the record button at the
 * bottom of the screen.
 */
public class ToolTipViewDownArrow extends ToolTipView {

	public ToolTipViewDownArrow(Context context) {
		super(context);
	}

	@Override
	boolean isPointerUp(int viewY) {
		return false;
	}
}
