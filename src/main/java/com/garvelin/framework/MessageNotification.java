/*
 * Drives an overlay made of views looked up in the given activity: a progress bar with a center
 * text, and a top and bottom text pair used for empty screens. Each method sets the visibility of
 * the views it needs and may leave others as they were; activityMessage and hideNotification do
 * not touch the top and bottom texts. The activity's content view must already hold these ids when
 * the object is built.
 */
package com.garvelin.framework;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MessageNotification
{
	private ProgressBar mProgressBar;
	private TextView mTextView;
	private RelativeLayout mProgressLayout;
	private Activity mActivity;
	private TextView mNotificationTopText;
	private TextView mNotificationBottomText;

	/**
	 * Views are found once here, so the layout must be set before construction; ids not in the
	 * layout leave null fields.
	 */
	public MessageNotification(Activity activity)
	{
		this.mActivity = activity;

		mProgressBar = (ProgressBar) mActivity.findViewById(R.id.center_progress_bar);
		mTextView = (TextView) mActivity.findViewById(R.id.center_textbox);
		mProgressLayout = (RelativeLayout) mActivity.findViewById(R.id.progress_notification_layout);
		mNotificationTopText = (TextView) mActivity.findViewById(R.id.notification_top_text);
		mNotificationBottomText = (TextView) mActivity.findViewById(R.id.notification_bottom_text);
	}

	/**
	 * The argument is a string resource id; the empty-screen texts are hidden so they cannot show
	 * with the spinner.
	 */
	public void showProgress(int text)
	{
		mProgressLayout.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText(text);

		mNotificationTopText.setVisibility(View.GONE);
		mNotificationBottomText.setVisibility(View.GONE);
	}

	/**
	 * Shows whatever center text was set last.
	 */
	public void showLoading()
	{
		mProgressLayout.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mTextView.setVisibility(View.VISIBLE);
		mNotificationTopText.setVisibility(View.GONE);
		mNotificationBottomText.setVisibility(View.GONE);
	}

	/**
	 * The top and bottom texts are left as they were, so an empty-screen message shown earlier
	 * stays visible.
	 */
	public void activityMessage(String text)
	{
		mProgressLayout.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText(text);
	}

	/**
	 * Same as the String version but takes a string resource id.
	 */
	public void activityMessage(int text)
	{
		mProgressLayout.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText(text);
	}

	public void hideNotification()
	{
		mProgressLayout.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mTextView.setVisibility(View.GONE);
	}

	/**
	 * Both arguments are string resource ids; the spinner and center text are hidden in favor of
	 * the two-line message.
	 */
	public void setEmptyScreenMessage(int topMessage, int bottomMessage)
	{
		mProgressLayout.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mTextView.setVisibility(View.GONE);

		mNotificationTopText.setVisibility(View.VISIBLE);
		mNotificationTopText.setText(topMessage);

		mNotificationBottomText.setVisibility(View.VISIBLE);
		mNotificationBottomText.setText(bottomMessage);

	}

	public void setInviteFriendsEmptyScreen(int bottomMessage)
	{

		mProgressLayout.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mTextView.setVisibility(View.GONE);

		mNotificationTopText.setVisibility(View.VISIBLE);
		mNotificationTopText.setText(R.string.empty);

		mNotificationBottomText.setVisibility(View.VISIBLE);
		// setTextAppearance changes the view for good, so a later setEmptyScreenMessage keeps this
		// style on the bottom text.
		mNotificationBottomText.setTextAppearance(mActivity, R.style.InviteEmptyScreenMessageStyle);
		mNotificationBottomText.setText(bottomMessage);

	}

}
