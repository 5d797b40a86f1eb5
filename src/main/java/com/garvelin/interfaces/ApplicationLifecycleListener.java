/*
 * Callback pair telling listeners when the application is suspended or becomes visible again.
 */
package com.garvelin.interfaces;

import android.app.Activity;

public interface ApplicationLifecycleListener
{
	void onApplicationSuspend(BubblyApplication app);
	void onApplicationVisible(Activity activity);
}
