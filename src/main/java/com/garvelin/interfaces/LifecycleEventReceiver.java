/*
 * Hooks forwarded from activities and fragments at create, start, resume, pause and stop, plus app
 * start; BubblyApplication implements it.
 */
package com.garvelin.interfaces;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

public interface LifecycleEventReceiver
{
	void onActivityCreate(Activity activity, boolean b);
	void onActivityResume(Activity callingActivity);
	void onActivityPause(Activity callingActivity);
	void onActivityStart(Activity activity);
	void onActivityStop(Activity activity);
	void onFragmentStart(SherlockFragment callingFragment);
	void onAppStart(Activity capturingHook);
}
