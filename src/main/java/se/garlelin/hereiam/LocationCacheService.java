/*
 * Listens to the passive location provider, which delivers fixes requested by anything else on the
 * device, and caches the usable ones through AppInitializer. onStartCommand registers the listener
 * and returns START_STICKY, and onDestroy unregisters it. GPS fixes are saved as the precise
 * location when their accuracy is 500 m or better, and fixes from any other provider are saved as
 * the coarse location when their accuracy is 200 m or better.
 */
package se.garlelin.hereiam;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public class LocationCacheService extends Service implements LocationListener {

	private LocationManager locationManager;

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
				// Accuracy is in metres and fixes without one are dropped. Example: a GPS fix at
				// 350 m is saved, while a network fix at 350 m is discarded by the 200 m limit
				// below.
				if (location.hasAccuracy() && location.getAccuracy() <= 500) {
					AppInitializer.saveLocation(location, this);		
				}
			} else {
				if (location.hasAccuracy() && location.getAccuracy() <= 200) {
					AppInitializer.saveCoarseLocation(location, this);
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The manager is normally set in onCreate; this fallback fetches it again if it is still
		// null.
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		// Minimum time and distance of 0 pass every passive fix to onLocationChanged, with no
		// throttling.
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
		return START_STICKY;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
