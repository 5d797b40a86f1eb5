package com.tooltip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nhaarman.supertooltips.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nineoldandroids.view.ViewHelper;

/**
 * A tooltip bubble pointing at a view, laid out from the supertooltips "tooltip" layout. Unlike
 * the library's view it applies the tooltip's colour even when it is 0, so a transparent colour
 * leaves only the text and no frame. It sits above the view with the pointer down when there is
 * room above, otherwise below it with the pointer up; the variants fix the side.
 */
public class ToolTipView extends LinearLayout implements ViewTreeObserver.OnPreDrawListener {

	private ImageView mTopPointerView;
	private View mTopFrame;
	private ViewGroup mContentHolder;
	private TextView mToolTipTV;
	private View mBottomFrame;
	private ImageView mBottomPointerView;
	private View mShadowView;

	private View mView;

	public ToolTipView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.tooltip, this, true);

		mTopPointerView = (ImageView) findViewById(R.id.tooltip_pointer_up);
		mTopFrame = findViewById(R.id.tooltip_topframe);
		mContentHolder = (ViewGroup) findViewById(R.id.tooltip_contentholder);
		mToolTipTV = (TextView) findViewById(R.id.tooltip_contenttv);
		mBottomFrame = findViewById(R.id.tooltip_bottomframe);
		mBottomPointerView = (ImageView) findViewById(R.id.tooltip_pointer_down);
		mShadowView = findViewById(R.id.tooltip_shadow);

		getViewTreeObserver().addOnPreDrawListener(this);
	}

	void setToolTip(ToolTip toolTip, View view) {
		mView = view;
		mToolTipTV.setText(toolTip.getText());
		mToolTipTV.setTextColor(toolTip.getTextColor());

		int color = toolTip.getColor();
		mTopPointerView.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
		mTopFrame.getBackground().setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
		mBottomPointerView.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
		mBottomFrame.getBackground().setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
		mContentHolder.setBackgroundColor(color);

		if (!toolTip.shouldShowShadow()) {
			mShadowView.setVisibility(View.GONE);
		}
	}

	/**
	 * Places the bubble once its size is known: centred on the view and kept inside the parent.
	 */
	@Override
	public boolean onPreDraw() {
		getViewTreeObserver().removeOnPreDrawListener(this);

		int width = mContentHolder.getWidth();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.width = width;
		setLayoutParams(params);

		int[] viewLocation = new int[2];
		mView.getLocationOnScreen(viewLocation);
		View parent = (View) getParent();
		int[] parentLocation = new int[2];
		parent.getLocationOnScreen(parentLocation);

		int viewX = viewLocation[0] - parentLocation[0];
		int viewY = viewLocation[1] - parentLocation[1];
		int pointerCenterX = viewX + mView.getWidth() / 2;

		int x = Math.max(0, pointerCenterX - width / 2);
		if (x + width > parent.getWidth()) {
			x = parent.getWidth() - width;
		}

		boolean pointerUp = isPointerUp(viewY);
		mTopPointerView.setVisibility(pointerUp ? View.VISIBLE : View.GONE);
		mBottomPointerView.setVisibility(pointerUp ? View.GONE : View.VISIBLE);
		int pointerWidth = Math.max(mTopPointerView.getMeasuredWidth(), mBottomPointerView.getMeasuredWidth());
		ViewHelper.setX(mTopPointerView, pointerCenterX - pointerWidth / 2 - x);
		ViewHelper.setX(mBottomPointerView, pointerCenterX - pointerWidth / 2 - x);

		ViewHelper.setTranslationX(this, x);
		ViewHelper.setTranslationY(this, pointerUp ? viewY + mView.getHeight() : viewY - getHeight());
		return true;
	}

	/**
	 * Whether the bubble goes below the view (pointer up); here only when it does not fit above.
	 */
	boolean isPointerUp(int viewY) {
		return viewY - getHeight() < 0;
	}

	public void remove() {
		if (getParent() != null) {
			((ViewManager) getParent()).removeView(this);
		}
	}
}
