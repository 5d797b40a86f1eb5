package com.garvelin.interfaces;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

/**
 * Application base class that also receives analytics and lifecycle events. Only one instance is
 * kept for getInstance.
 */
public abstract class BubblyApplication extends MultiDexApplication implements AnalyticReceiver, LifecycleEventReceiver
{
	/**
	 * Set only by the first instance constructed; later instances are never stored.
	 */
	private static BubblyApplication instance;
	protected PendingIntent crashRestartIntent;
	protected Thread.UncaughtExceptionHandler mOnRuntimeErrorHandler;

	public PendingIntent getCrashRestartIntent() {
		return crashRestartIntent;
	}

	public void setCrashRestartIntent(PendingIntent crashRestartIntent) {
		this.crashRestartIntent = crashRestartIntent;
	}

	public Thread.UncaughtExceptionHandler getMOnRuntimeErrorHandler() {
		return mOnRuntimeErrorHandler;
	}

	public void setmOnRuntimeErrorHandler(Thread.UncaughtExceptionHandler mOnRuntimeErrorHandler) {
		this.mOnRuntimeErrorHandler = mOnRuntimeErrorHandler;
	}

	private static void registerInstance(BubblyApplication newInstance)
	{
		if (instance == null)
			instance = newInstance;
		else
			instance.logAnalyticEvent("BubblyApplication", "WARNING", new RuntimeException("BubblyApplication has been instantiated more than once"));
	}
	
	/**
	 * Registration happens in the constructor, so getInstance returns null until the application
	 * object has been created.
	 */
	protected BubblyApplication()
	{
		registerInstance(this);
	}
	
	/**
	 * @return the single instance of this class
	 */
	public static BubblyApplication getInstance()
	{
		return instance;
	}
	
	/**
	 * @return the network communications client interface as configured for this application environment
	 */
	public abstract Client getNetClient();

	/**
	 * Returns the manager of at-ables and hashtag items.
	 */
	public abstract SocialLinks getSocialLinkManager();

	/**
	 * Returns the appropriate starting intent for the current channel. Usually a dashboard of some type.
	 * @param currentActivity The calling activity
	 * @param bundle Any Uri to pass in
	 * @return The appropriate Intent
	 */
	public abstract Intent getStartingIntent(Context currentActivity, Uri bundle);

	public abstract void onSessionUpdate();

	/**
	 * @return true if a user is present
	 */
	public abstract boolean isUserPresent();
	
	public abstract void logout(Activity activity);
	
	/**
	 * @return the user's username
	 */
	public abstract String getUserName();
	
	/**
	 * @return the user's id
	 */
	public abstract String getCurrentUserId();

	public abstract String getApplicationVersion();
	
	public abstract boolean checkSocialMediaTokens(Activity activity, boolean forceCheck);

	/**
	 * Register a new ApplicationLifecycleListener
	 */
	public abstract void addApplicationLifecycleListener(ApplicationLifecycleListener listener);
	
	/**
	 * Unregister an ApplicationLifecycleListener
	 */
	public abstract void removeApplicationLifecycleListener(ApplicationLifecycleListener listener);
	
	public abstract void enableAnalytics(boolean enable);

	public abstract boolean isDebug();
	
	public abstract Activity getCurrentActivity();

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// The base context must be attached before MultiDex.install. Installing here, in
		// attachBaseContext, makes classes in secondary dex files loadable before any other
		// application code runs.
		MultiDex.install(this);
	}
}
