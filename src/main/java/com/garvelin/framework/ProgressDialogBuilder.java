package com.garvelin.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Wraps one ProgressDialog for the activity it was built with.
 */
public class ProgressDialogBuilder
{
	private final ProgressDialog mDialog;
	private Activity mActivity;

	public ProgressDialogBuilder(Activity activity)
	{
		this.mActivity = activity;
		mDialog = new ProgressDialog(activity);
	}

	public ProgressDialogBuilder setMessage(int message, boolean isCancellable)
	{

		final Context context = mDialog.getContext();
		// A 0 means no resource was given, so the loading text is used.
		if (message != 0) mDialog.setMessage(context.getResources().getText(message));
		else mDialog.setMessage(context.getResources().getText(R.string.loading));

		mDialog.setCancelable(isCancellable);
		return this;
	}

	public void setCancelableCallback(DialogInterface.OnCancelListener listener)
	{
		// Passing null keeps the previous listener rather than clearing it.
		if (listener != null) mDialog.setOnCancelListener(listener);
	}

	public void show()
	{
		// Showing may fail when the activity window is no longer attached; such errors are ignored
		try
		{
			mDialog.show();
		}
		catch (Exception ex)
		{
		}
	}

	public void dismiss()
	{
		// Dismissing may fail when the activity window is no longer attached; such errors are ignored
		try
		{
			if (mDialog.isShowing()) mDialog.dismiss();
		}
		catch (Exception ex)
		{
		}
	}

}
