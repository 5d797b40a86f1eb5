/*
 * Network client the application exposes through getNetClient, giving access to the communication
 * manager, upload queue and network config, and tracking listeners for busy and free asynchronous
 * activity.
 */
package com.garvelin.interfaces;

import android.content.Context;

public interface Client {
	CommunicationManager getCommunicationManager();
	
	AsyncUploadService getBackgroundQueue();
	
	void onConnectivityChange(Context ctx);
	
	NetworkConfig getNetworkConfig();

	void notifyLogoutComplete();

	void addAsynchronousActivityListener(AsynchronousActivity listener);
	void removeAsynchronousActivityListener(AsynchronousActivity listener);
	boolean isAsynchronousActivity();

	void notifyNetworkConfigPreferenceChanged(Context context);

	void notifyNetworkDelayPrefUpdated();
}
