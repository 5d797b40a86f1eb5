package com.tooltip;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tooltip overlay that HomeFragment only shows, hides and makes clickable; it shows no tooltip.
 */
public class ToolTipRelativeLayoutbb extends ToolTipRelativeLayout {

	public ToolTipRelativeLayoutbb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
