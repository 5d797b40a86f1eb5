// Stand-in for Google Play services' ConnectionResult (the stand-in's clients never fail to connect).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	private ConnectionResult() {
	}

	public boolean hasResolution() {
		return false;
	}

	/** There is never a resolution to start. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
