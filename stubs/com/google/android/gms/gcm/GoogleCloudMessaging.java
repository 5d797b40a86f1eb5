// Stand-in for Google Play services' GoogleCloudMessaging, and for Google's push server behind it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	/** Stays the same for this install, like the id GCM hands out. */
	private static String registrationId;

	private static GoogleCloudMessaging instance;

	private Context context;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * Like the GCM service, it also sends the id to the app as the
	 * com.google.android.c2dm.intent.REGISTRATION broadcast ("registration_id").
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (registrationId == null) {
			registrationId = "gcm-stand-in-" + UUID.randomUUID();
		}
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", registrationId);
		context.sendBroadcast(intent);
		return registrationId;
	}

	/**
	 * Stands in for Google's push server sending a message to this device: the data arrive at the
	 * app as the com.google.android.c2dm.intent.RECEIVE broadcast (category: the app's package),
	 * one extra per data key, as GCM delivers them.
	 */
	public static void deliverMessage(Context context, Bundle data) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtras(data);
		context.sendBroadcast(intent);
	}
}
