// Stand-in for Google Play services' PlusClient: connects at once as the device's Google account, else the stand-in's one Google user.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {

	private static final String ACCOUNT_NAME = "google.standin@mail.example";
	private static final String DISPLAY_NAME = "Google Stand-in";

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		this.context = context;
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

	/** The next connect picks the same account again: the stand-in offers no account choice. */
	public void clearDefaultAccount() {
	}

	/** The device's first Google account, or the stand-in's one user on a device without any. */
	public String getAccountName() {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : ACCOUNT_NAME;
	}

	public Person getCurrentPerson() {
		return connected ? new Person(DISPLAY_NAME) : null;
	}

	public static class Builder {
		private final Context context;
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
		}

		public PlusClient build() {
			return new PlusClient(context, callbacks);
		}
	}
}
