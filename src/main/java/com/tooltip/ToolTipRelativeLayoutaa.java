package com.tooltip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nhaarman.supertooltips.ToolTip;

/**
 * Overlay whose tooltips always sit below their views (ToolTipViewUpArrow).
 */
public class ToolTipRelativeLayoutaa extends ToolTipRelativeLayout {

	public ToolTipRelativeLayoutaa(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ToolTipViewUpArrow showToolTipForView(ToolTip toolTip, View view) {
		ToolTipViewUpArrow toolTipView = new ToolTipViewUpArrow(getContext());
		toolTipView.setToolTip(toolTip, view);
		addView(toolTipView);
		return toolTipView;
	}
}
