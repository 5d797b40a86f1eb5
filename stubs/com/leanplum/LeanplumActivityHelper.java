// Stand-in for the Leanplum SDK's LeanplumActivityHelper: nothing is tracked.
package com.leanplum;

import android.app.Activity;
import android.app.Application;

public class LeanplumActivityHelper {

	public LeanplumActivityHelper(Activity activity) {
	}

	public static void enableLifecycleCallbacks(Application application) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}
}
