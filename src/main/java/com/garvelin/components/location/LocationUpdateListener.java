package com.garvelin.components.location;

import android.location.Location;

/**
 * Receives what GoogleLocationServicesImpl learns about the device location.
 */
public interface LocationUpdateListener {

	/**
	 * Each new fix, and the last known one when updates start.
	 */
	void updateLocation(Location location);

	/**
	 * The locality of a fix, or null when it cannot be named. Only sent when the service was built
	 * to look names up, and called from a background thread.
	 */
	void updateLocationName(String localityName);

	/**
	 * Updates started: at least one location provider is on.
	 */
	void canReceiveLocationUpdates();

	/**
	 * No location provider is on, or the app may not use location.
	 */
	void cannotReceiveLocationUpdates();
}
