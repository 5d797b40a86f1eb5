// Stand-in for Google Play services' PlusClient: connects at once as the stand-in's one Google user.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {

	private static final String ACCOUNT_NAME = "google.standin@mail.example";
	private static final String DISPLAY_NAME = "Google Stand-in";

	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/** Reports onConnected on the main thread, as Play services does; does nothing while connected. */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connected) {
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	/** The next connect picks the same account again: the stand-in has only one. */
	public void clearDefaultAccount() {
	}

	public String getAccountName() {
		return ACCOUNT_NAME;
	}

	public Person getCurrentPerson() {
		return connected ? new Person(DISPLAY_NAME) : null;
	}

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
		}

		public PlusClient build() {
			return new PlusClient(callbacks);
		}
	}
}
