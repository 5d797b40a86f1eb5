package com.garvelin.components.ImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture inside a circle, the shape of the coloured initial that
 * ProfileImageView draws behind it. Whatever falls outside the circle is not drawn, so the
 * profile border around the view stays visible.
 */
public class BezelImageView extends ImageView {

	private final Path mClipPath = new Path();

	public BezelImageView(Context context) {
		super(context);
	}

	public BezelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The circle fits the content area, e.g. 100 by 80 px without padding gives radius 40
		// centred at (50, 40).
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = w - getPaddingLeft() - getPaddingRight();
		float height = h - getPaddingTop() - getPaddingBottom();
		mClipPath.reset();
		mClipPath.addCircle(left + width / 2f, top + height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int saveCount = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
