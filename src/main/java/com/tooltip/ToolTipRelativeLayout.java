package com.tooltip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.nhaarman.supertooltips.ToolTip;

/**
 * Overlay that holds the tooltips shown for views beneath it.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

	public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
		ToolTipView toolTipView = new ToolTipView(getContext());
		toolTipView.setToolTip(toolTip, view);
		addView(toolTipView);
		return toolTipView;
	}
}
