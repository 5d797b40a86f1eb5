package com.tooltip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nhaarman.supertooltips.ToolTip;

/**
 * Overlay whose tooltips always sit below their views (ToolTipViewaa).
 */
public class ToolTipRelativeLayoutaa extends ToolTipRelativeLayout {

	public ToolTipRelativeLayoutaa(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ToolTipViewaa showToolTipForView(ToolTip toolTip, View view) {
		ToolTipViewaa toolTipView = new ToolTipViewaa(getContext());
		toolTipView.setToolTip(toolTip, view);
		addView(toolTipView);
		return toolTipView;
	}
}
