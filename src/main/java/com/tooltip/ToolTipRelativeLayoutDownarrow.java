package com.tooltip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nhaarman.supertooltips.ToolTip;

/**
 * Overlay whose tooltips always sit above their views (ToolTipViewDownArrow).
 */
public class ToolTipRelativeLayoutDownarrow extends ToolTipRelativeLayout {

	public ToolTipRelativeLayoutDownarrow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ToolTipViewDownArrow showToolTipForView(ToolTip toolTip, View view) {
		ToolTipViewDownArrow toolTipView = new ToolTipViewDownArrow(getContext());
		toolTipView.setToolTip(toolTip, view);
		addView(toolTipView);
		return toolTipView;
	}
}
