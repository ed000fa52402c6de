/*
 * Tracks the device location in the background. start picks the best enabled provider for coarse,
 * low-power use and registers one listener for it, and also for GPS when GPS is enabled but not
 * chosen. The listener keeps a copy of each accepted fix; once a GPS fix arrives, fixes from other
 * providers are dropped until stop, which unregisters the listener and clears both validity flags.
 * Callers poll isLocationValid and getLocation.
 */
package jp.co.dradania.EXILIMRemote;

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
  private final static String TAG = "LocationUpdater";

  private LocationManager mLocationManager;

  // update of the location.
  private LocationListener mLocationListener = new LocationListener() {
    // Callbacks arrive on the looper of the thread that called start, because
    // requestLocationUpdates is given no looper.
    public void onLocationChanged(Location location) {
      Log.i(TAG, "onLocationChanged: location="+String.valueOf(location));

      // After any GPS fix, fixes from other providers are dropped until stop.
      if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
        mIsGPSLocationValid = true;  // GPSの位置を最優先
      } else {
        if (mIsGPSLocationValid) {
          return;
        }
      }
      // Stores a copy, so later changes to the object passed in do not affect the stored fix.
      mLocation = new Location(location);
      mIsLocationValid = true;
    }
    public void onProviderDisabled(String provider) {
      Log.i(TAG, "onProviderDisabled: provider="+provider);
    }
    public void onProviderEnabled(String provider) {
      Log.i(TAG, "onProviderEnabled: provider="+provider);
    }
    public void onStatusChanged(String provider, int status, Bundle extras) {
      Log.i(TAG, "onStatusChanged: provider="+provider+" status="+status);
    }
  };
  /**
   * Set once at least one requestLocationUpdates call is made; stop unregisters only when it is
   * set.
   */
  private boolean mLocationUpdatesStarted;
  private boolean mIsLocationValid;
  private boolean mIsGPSLocationValid;
  /**
   * Last accepted fix. stop does not clear it, although it resets mIsLocationValid, so check
   * validity before using it.
   */
  private Location mLocation;

  // logs the GPS status events.
  private GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {
    public void onGpsStatusChanged(int event) {
      switch (event) {
      case GpsStatus.GPS_EVENT_STARTED:
        Log.i(TAG, "GPS_EVENT_STARTED");
        break;
      case GpsStatus.GPS_EVENT_STOPPED:
        Log.i(TAG, "GPS_EVENT_STOPPED");
        break;
      case GpsStatus.GPS_EVENT_FIRST_FIX:
        Log.i(TAG, "GPS_EVENT_FIRST_FIX");
        break;
      case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        Log.i(TAG, "GPS_EVENT_SATELLITE_STATUS");
        // Passing the previous object lets getGpsStatus fill it in again; it is null on the first
        // event, so a new one is created.
        mGpsStatus = mLocationManager.getGpsStatus(mGpsStatus);
        Iterable<GpsSatellite> satellites = mGpsStatus.getSatellites();
        int num = 0;
        // Counts satellites by walking the iterable, since it exposes no size.
        for (Iterator<GpsSatellite> it = satellites.iterator(); it.hasNext();) {
          ++num; 
          it.next();
        }
        Log.i(TAG, "satellites: num="+num);
        break;
      default:
        Log.i(TAG, "Unknown GPS_EVENT="+event);
        break;
      }
    }
  };
  private GpsStatus mGpsStatus;

  // constructor.
  public LocationUpdater(Context c) {
    // 位置情報管理
    mLocationManager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
    // start and stop do nothing while the manager is null.
    if (mLocationManager == null) {
      Log.i(TAG, "mLocationManager == null.");
    }
  }

  // start the location manager, to query the location in background.
  public void start() {
    // Calling start again while updates are registered returns at once, so the listener is not
    // added twice.
    if (mLocationUpdatesStarted || mLocationManager == null) {
      return;
    }

    // start to search the location.
    Criteria criteria = new Criteria();
    // getBestProvider with true considers only enabled providers and returns null when none fits.
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    criteria.setPowerRequirement(Criteria.POWER_LOW);
    String provider = mLocationManager.getBestProvider(criteria, true);
    if (provider == null) {
      Log.i(TAG, "Location provider == null.");
      return;
    }
    Log.i(TAG, "getBestProvider: provider="+provider);

    // log the last known location, if available.
    Location locationByNet = mLocationManager.getLastKnownLocation(provider);
    if (locationByNet != null) {
      Log.i(TAG, "getLastKnownLocation: lat="+locationByNet.getLatitude()+" lng="+locationByNet.getLongitude()+" (by "+locationByNet.getProvider()+")");
    } else {
      Log.i(TAG, "getLastKnownLocation: null");
    }
    // also use GPS when the best provider is another one.
    if (!provider.equals(LocationManager.GPS_PROVIDER) &&
        mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      // For example, with "network" as the best provider and GPS enabled, both feed the same
      // listener, and the first GPS fix takes over.
      Log.i(TAG, "Location updates with GPS.");
      mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
      mLocationUpdatesStarted = true;
    }
    // On API 8 and later the passive provider is not registered; if GPS was not registered above
    // either, nothing starts and isLocationEnable returns false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
        provider.equals(LocationManager.PASSIVE_PROVIDER)) {
      // does not start the location update.
    } else {
      mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
      mLocationUpdatesStarted = true;
    }
  }

  // stop the location manager.
  public void stop() {
    if (mLocationManager != null && mLocationUpdatesStarted) {
      Log.i(TAG, "removeUpdates:");
      mLocationManager.removeUpdates(mLocationListener);
      mLocationUpdatesStarted = false;
      mIsLocationValid = false;
      mIsGPSLocationValid = false;
    }
  }

  /**
   * Reports whether updates were registered, not whether a fix has arrived; isLocationValid
   * reports that.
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
