/*
 * A base preference screen that reports each lifecycle stage to the application singleton, drives
 * a lazily built Leanplum helper, and installs a custom action bar whose title and image start
 * hidden. onCreate must run first, because it sets mBubblyApplication and mTitleText, which the
 * later callbacks and setTitleText use. The persistence manager reads the saved bundle in
 * onCreate, stamps each intent passed through startActivityForResult, and writes into the outgoing
 * bundle in onSaveInstanceState. Analytic calls from the AnalyticReceiver interface are forwarded
 * unchanged to the application.
 */
package com.garvelin.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.components.ImageView.ProfileImageView;
import com.garvelin.interfaces.AnalyticReceiver;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.persistent_fields.PersistenceManager;
import com.garvelin.utils.Logger;
import com.leanplum.LeanplumActivityHelper;

import java.util.Map;

public abstract class BubblyPreferenceActivity extends SherlockPreferenceActivity implements AnalyticReceiver
{
	/**
	 * Created along with the activity under a fixed name, then driven from onCreate,
	 * startActivityForResult and onSaveInstanceState.
	 */
	private PersistenceManager persistenceManager = new PersistenceManager(this, "bubblyPreference");
	/**
	 * Set false in onDestroy, so callers holding a reference can use isValid to check that the
	 * activity has not been destroyed.
	 */
	private boolean valid = true;

	ProfileImageView imageView;
	private TextView mTitleText;
	protected BubblyApplication mBubblyApplication;

	private LeanplumActivityHelper leanplum;

	private ProgressDialogBuilder mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		mBubblyApplication = BubblyApplication.getInstance();
		// The application is told before super.onCreate runs, and the flag is true only when the
		// activity is being recreated from a saved bundle.
		mBubblyApplication.onActivityCreate(this, savedInstanceState != null);
		super.onCreate(savedInstanceState);
		persistenceManager.onCreate(savedInstanceState);

		// Custom Action Bar

		View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_title_only, null);

		// Title and image stay hidden until setTitleText shows the title; nothing here makes the
		// image visible again.
		mTitleText = (TextView) (customNav.findViewById(R.id.text_topMenu));
		mTitleText.setVisibility(View.GONE);
		imageView = (ProfileImageView) (customNav.findViewById(R.id.imageView));
		imageView.setVisibility(View.GONE);

		// The default title is turned off so that only the custom view shows in the action bar.
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		getSupportActionBar().setIcon(R.drawable.bubbly_menu_ico);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public ProgressDialogBuilder getProcessDialog()
	{
		// Built on first use and then reused, so dismissProcessDialog does nothing if no dialog
		// was ever requested.
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialogBuilder(this);
		return mProgressDialog;
	}

	public void dismissProcessDialog()
	{
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

	@Override
	protected void onStart()
	{
		// The application is notified before super in onStart and onResume but after super in
		// onPause and onStop.
		mBubblyApplication.onActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		mBubblyApplication.onActivityResume(this);
		super.onResume();
		getLeanPlumHelper().onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		int id = item.getItemId();

		switch (id)
		{
			// The Up button acts like Back instead of navigating to a parent screen.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getLeanPlumHelper().onPause();
		mBubblyApplication.onActivityPause(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getLeanPlumHelper().onStop();
		mBubblyApplication.onActivityStop(this);
	}

	@Override
	protected void onDestroy()
	{
		// Cleared before super.onDestroy so that isValid already reports false while teardown
		// runs.
		valid = false;
		super.onDestroy();
	}

	private LeanplumActivityHelper getLeanPlumHelper()
	{
		if (leanplum == null)
		{
			leanplum = new LeanplumActivityHelper(this);
		}
		return leanplum;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setTitleText(String pText)
	{

		// Relies on onCreate having run, since mTitleText is only set there.
		mTitleText.setVisibility(View.VISIBLE);
		mTitleText.setText(pText);

	}

	public void setTitleText(int pResId)
	{

		mTitleText.setVisibility(View.VISIBLE);
		mTitleText.setText(pResId);

	}

	@Override
	public void logAnalyticEvent(String id)
	{
		mBubblyApplication.logAnalyticEvent(id);
	}

	@Override
	public void endTimedEvent(String id)
	{
		mBubblyApplication.endTimedEvent(id);
	}

	@Override
	public void logAnalyticEvent(String id, String message)
	{
		mBubblyApplication.logAnalyticEvent(id, message);
	}

	@Override
	public void endTimedEvent(String id, String message)
	{
		mBubblyApplication.endTimedEvent(id, message);
	}

	@Override
	public void logAnalyticEvent(String id, Map<String, String> arguments)
	{
		mBubblyApplication.logAnalyticEvent(id, arguments);
	}

	@Override
	public void endTimedEvent(String id, Map<String, String> arguments)
	{
		mBubblyApplication.endTimedEvent(id, arguments);
	}

	@Override
	public void logAnalyticEvent(String id, String message, Throwable exception)
	{
		mBubblyApplication.logAnalyticEvent(id, message, exception);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options)
	{
		// The persistence manager stamps the intent before the launch, so whatever it adds travels
		// with the intent.
		persistenceManager.stamp(intent);
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "=============== onSaveInstanceState ===============");

		// super saves its state first; the persistence manager then adds its own entries to the
		// same bundle.
		super.onSaveInstanceState(outState);
		persistenceManager.onSaveState(outState);
	}

}
