package com.garvelin.components.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.garvelin.R;
import com.garvelin.utils.Logger;
import com.garvelin.utils.SessionStore;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Location updates from the platform LocationManager, from every provider that is on (network and
 * GPS). Fixes go to the LocationUpdateListener; with lookUpLocality the locality of each fix is
 * also looked up with the Geocoder. With showWarnings, starting while no provider is on asks the
 * user to turn location on, unless the user chose to ignore that warning.
 */
public class GoogleLocationServicesImpl {

	/** At most one fix every 30 s or every 100 m, which is plenty for "posts near me". */
	private static final long MIN_TIME_MS = 30000;
	private static final float MIN_DISTANCE_M = 100;

	private final Activity mActivity;
	private final boolean mLookUpLocality;
	private final boolean mShowWarnings;
	private final LocationUpdateListener mListener;
	private final LocationManager mLocationManager;
	private boolean mUpdating = false;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Logger.d(GoogleLocationServicesImpl.this, "Provider " + provider + " status " + status);
		}

		@Override
		public void onProviderEnabled(String provider) {
			mListener.canReceiveLocationUpdates();
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Only the last provider going off leaves the app without location.
			if (!isLocationAvailable(mActivity)) {
				mListener.cannotReceiveLocationUpdates();
			}
		}
	};

	public GoogleLocationServicesImpl(Activity activity, boolean lookUpLocality, boolean showWarnings, LocationUpdateListener listener) {
		mActivity = activity;
		mLookUpLocality = lookUpLocality;
		mShowWarnings = showWarnings;
		mListener = listener;
		mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * True when the network or the GPS provider is on.
	 */
	public static boolean isLocationAvailable(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager != null
				&& (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}

	public boolean isUpdating() {
		return mUpdating;
	}

	/**
	 * Starting again while updating changes nothing. When no provider is on, the listener hears
	 * cannotReceiveLocationUpdates and the service stays stopped.
	 */
	public void startUpdates() {
		if (mUpdating) {
			return;
		}
		if (!isLocationAvailable(mActivity)) {
			mListener.cannotReceiveLocationUpdates();
			if (mShowWarnings && !SessionStore.isLocationServicesWarningIgnored()) {
				showLocationWarning();
			}
			return;
		}
		try {
			Location lastKnown = null;
			for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
				if (mLocationManager.isProviderEnabled(provider)) {
					mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, mLocationListener);
					Location location = mLocationManager.getLastKnownLocation(provider);
					// The newest of the providers' last fixes is the best start.
					if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
						lastKnown = location;
					}
				}
			}
			mUpdating = true;
			mListener.canReceiveLocationUpdates();
			if (lastKnown != null) {
				deliver(lastKnown);
			}
		} catch (SecurityException e) {
			// The location permission was not granted.
			Logger.logException(e);
			mLocationManager.removeUpdates(mLocationListener);
			mListener.cannotReceiveLocationUpdates();
		}
	}

	public void stopUpdates() {
		mLocationManager.removeUpdates(mLocationListener);
		mUpdating = false;
	}

	/**
	 * Makes the next startUpdates ask the user again to turn location on.
	 */
	public void resetIgnoreWarnings() {
		SessionStore.setLocationServicesWarningIgnored(false);
		SessionStore.setGooglePlayServicesWarningIgnored(false);
	}

	private void deliver(final Location location) {
		mListener.updateLocation(location);
		if (mLookUpLocality) {
			// The Geocoder may go to the network, so it runs off the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mListener.updateLocationName(lookUpLocality(location));
				}
			}, "LocalityLookup").start();
		}
	}

	private String lookUpLocality(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> addresses = new Geocoder(mActivity, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				return addresses.get(0).getLocality();
			}
		} catch (IOException e) {
			Logger.logException(e);
		}
		return null;
	}

	/**
	 * "Settings" opens the system location settings; "Ignore" stops this warning until
	 * resetIgnoreWarnings.
	 */
	private void showLocationWarning() {
		if (mActivity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.location_warning_title)
				.setMessage(R.string.location_services_off)
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SessionStore.setLocationServicesWarningIgnored(true);
					}
				})
				.create()
				.show();
	}
}
