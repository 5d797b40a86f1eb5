// Stand-in for the GCM client library's GCMBroadcastReceiver (gcm.jar): hands GCM intents to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The library's convention: the intent service is "<package>.GCMIntentService", and it gets
	 * the intent as received.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
