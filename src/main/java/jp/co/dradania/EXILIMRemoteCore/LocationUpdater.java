/*
 * Tracks the device position through the Android LocationManager. The constructor gets the system
 * service. start picks the best enabled coarse, low-power provider, logs its last known fix, and
 * registers one listener for that provider, and also for GPS when GPS is enabled and is not the
 * pick. The listener copies each accepted fix into mLocation and sets the validity flags, which
 * stop clears after unregistering. Callers should check isLocationValid before reading
 * getLocation, since the stored fix is kept after stop.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

public class LocationUpdater {
	private static final String TAG = "LocationUpdater";

	/**
	 * Copy of the latest accepted fix; null until the first one arrives.
	 */
	private Location mLocation;
	private boolean mIsLocationValid;
	private boolean mIsGPSLocationValid;
	/**
	 * Set once any requestLocationUpdates call is made; it keeps start from registering twice and
	 * lets stop skip removeUpdates when nothing was registered.
	 */
	private boolean mLocationUpdatesStarted;
	private LocationManager mLocationManager;
	private GpsStatus mGpsStatus;

	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.i(TAG, "onLocationChanged: location=" + location);
			// After the first GPS fix, fixes from other providers are dropped until stop, so GPS
			// always takes precedence.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				mIsGPSLocationValid = true;
			} else if (mIsGPSLocationValid) {
				return;
			}
			// The copy keeps the stored fix independent of the object the framework delivered.
			mLocation = new Location(location);
			mIsLocationValid = true;
		}

		public void onProviderDisabled(String provider) {
			Log.i(TAG, "onProviderDisabled: provider=" + provider);
		}

		public void onProviderEnabled(String  provider) {
			Log.i(TAG, "onProviderEnabled: provider=" + provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(TAG, "onStatusChanged: provider=" + provider + " status=" + status);
		}
	};

	private GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				Log.i(TAG, "GPS_EVENT_FIRST_FIX");
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				Log.i(TAG, "GPS_EVENT_SATELLITE_STATUS");
				mGpsStatus = mLocationManager.getGpsStatus(mGpsStatus);
				int cnt = 0;
				Iterable<GpsSatellite> gpsSatellites = mGpsStatus.getSatellites();
				Iterator<GpsSatellite> ite = gpsSatellites.iterator();
				while (ite.hasNext()) {
					cnt++;
					ite.next();
				}
				Log.i(TAG, "satellites: num=" + cnt);
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				Log.i(TAG, "GPS_EVENT_STARTED");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.i(TAG, "GPS_EVENT_STOPPED");
				break;
			default:
				Log.i(TAG, "Unknown GPS_EVENT=" + event);
				break;
			}
		}
	};

	public LocationUpdater(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager == null) {
			Log.i(TAG, "mLocationManager == null.");
		}
	}

	public void start() {
		// A repeated start returns here, so the listener is never added a second time.
		if (mLocationUpdatesStarted || mLocationManager == null) {
			return;
		}
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Passing true limits the choice to enabled providers; null means none qualifies and no
		// updates start.
		String provider = mLocationManager.getBestProvider(criteria, true);
		if (provider == null) {
			Log.i(TAG, "Location provider == null.");
			return;
		}
		Log.i(TAG, "getBestProvider: provider=" + provider);
		Location location = mLocationManager.getLastKnownLocation(provider);
		if (location != null) {
			Log.i(TAG, "getLastKnownLocation: lat=" + location.getLatitude()
					+ " lng=" + location.getLongitude()
					+ " (by " + location.getProvider() + ")");
		} else {
			Log.i(TAG, "getLastKnownLocation: null");
		}
		// Example: with network as the best provider and GPS on, both network and GPS feed the
		// listener; if GPS is itself the best provider this branch is skipped and GPS is
		// registered only once, below.
		if (!provider.equals(LocationManager.GPS_PROVIDER)
				&& mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Log.i(TAG, "Location updates with GPS.");
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
			mLocationUpdatesStarted = true;
		}
		// The passive provider delivers no updates of its own
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
				&& (provider.equals(LocationManager.PASSIVE_PROVIDER))) {
			return;
		}
		// Zero minimum time and distance ask for every update the provider produces.
		mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
		mLocationUpdatesStarted = true;
	}

	public void stop() {
		if (mLocationManager == null || !mLocationUpdatesStarted) {
			return;
		}
		Log.i(TAG, "removeUpdates:");
		mLocationManager.removeUpdates(mLocationListener);
		mLocationUpdatesStarted = false;
		// Both flags reset so that after a later start a network fix counts as valid again until
		// GPS reports.
		mIsLocationValid = false;
		mIsGPSLocationValid = false;
	}

	/**
	 * Reports whether updates were requested, not whether a fix has arrived.
	 */
	public boolean isLocationEnable() {
		return mLocationUpdatesStarted;
	}

	public boolean isLocationValid() {
		return mIsLocationValid;
	}

	public Location getLocation() {
		return mLocation;
	}
}
