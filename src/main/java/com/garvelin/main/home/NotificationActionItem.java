/*
 * Builds its content in code: a 48 dp icon centred in the frame and a hidden orange badge in its
 * top right corner. The frame listens to its own clicks. showBadge and hideBadge only toggle the
 * badge's text and visibility. The menu item, once set, supplies the description and decides
 * whether taps go through.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;

/**
 * Action view of the action bar's activity item: the activity icon with the unread count over its
 * top right corner. A tap is passed to the NotificationActionListener. Built from code, so the
 * menu can name it as the item's actionViewClass.
 */
public class NotificationActionItem extends FrameLayout implements View.OnClickListener {

	public interface NotificationActionListener {
		void onAlarmButtonClick(NotificationActionItem sender);
	}

	private ImageView mIcon;
	private TextView mBadge;
	/**
	 * Null until setMenuItem; while null, taps always reach the listener.
	 */
	private MenuItem mMenuItem;
	private NotificationActionListener mListener;

	public NotificationActionItem(Context context) {
		super(context);
		init();
	}

	public NotificationActionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// 8 dp on each side of the 48 dp icon box leaves 32 dp for the drawable.
		int padding = dipToPixels(8);

		mIcon = new ImageView(getContext());
		mIcon.setImageResource(R.drawable.notification_activity);
		mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mIcon.setPadding(padding, padding, padding, padding);
		addView(mIcon, new FrameLayout.LayoutParams(dipToPixels(48), dipToPixels(48), Gravity.CENTER));

		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		// An oval with equal minimum width and height, so short counts show a circle; a wider text
		// stretches it into an ellipse.
		circle.getPaint().setColor(getResources().getColor(R.color.orange));

		mBadge = new TextView(getContext());
		mBadge.setBackgroundDrawable(circle);
		mBadge.setTextColor(Color.WHITE);
		mBadge.setTypeface(Typeface.DEFAULT_BOLD);
		mBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		mBadge.setGravity(Gravity.CENTER);
		mBadge.setMinWidth(dipToPixels(18));
		mBadge.setMinHeight(dipToPixels(18));
		mBadge.setVisibility(View.GONE);
		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
		// Pulls the badge 4 dp in from the top and right edges of the frame.
		badgeParams.setMargins(0, dipToPixels(4), dipToPixels(4), 0);
		addView(mBadge, badgeParams);

		setClickable(true);
		setOnClickListener(this);
	}

	/**
	 * The item's title becomes the view's description, read out by accessibility services.
	 */
	public void setMenuItem(MenuItem item) {
		mMenuItem = item;
		setContentDescription(item.getTitle());
	}

	public void setNotificationActionListener(NotificationActionListener listener) {
		mListener = listener;
	}

	public void showBadge(String count) {
		// The text is shown exactly as given; callers format the count.
		mBadge.setText(count);
		mBadge.setVisibility(View.VISIBLE);
	}

	public void hideBadge() {
		mBadge.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// A disabled menu item does not react.
		if (mListener != null && (mMenuItem == null || mMenuItem.isEnabled())) {
			mListener.onAlarmButtonClick(this);
		}
	}

	private int dipToPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				getResources().getDisplayMetrics());
	}
}
