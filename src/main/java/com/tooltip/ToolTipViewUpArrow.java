package com.tooltip;

import android.content.Context;

/**
 * Tooltip that always sits below its view with the pointer up, as for the action bar tabs.
 */
public class ToolTipViewUpArrow extends ToolTipView {

	public ToolTipViewUpArrow(Context context) {
		super(context);
	}

	@Override
	boolean isPointerUp(int viewY) {
		return true;
	}
}
