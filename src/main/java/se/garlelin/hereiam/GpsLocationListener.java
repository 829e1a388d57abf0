package se.garlelin.hereiam;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listener for GPS Location changes.
 */
final class GpsLocationListener implements LocationListener {
	GpsLocationListener (LocationFinder detector) {
		super();
		this.finder = detector;
	}
	final LocationFinder finder;
	
	/**
	 * Handler called when GPS position has changed, meaning
	 * a position fix has been obtained.
	 * This method will remove the network listener, update the
	 * stored location and return a position to the
	 * finder's callback.
	 */
	@Override
	public final void onLocationChanged(Location location) {
		// Fixes without accuracy, or worse than minAccuracyGps, are ignored, and updates continue
		// until the timeout.
		if ((!location.hasAccuracy() 
				|| location.getAccuracy() > finder.minAccuracyGps)) {
			return;
		}
		if (location.hasAccuracy()) {						
			// The fix is saved and both listeners removed even when a result was already
			// delivered.
			AppInitializer.saveLocation(location, finder.context);
			finder.locationManager.removeUpdates(this);
			finder.locationManager.removeUpdates(finder.networkListener);
			if (!finder.finished) {
				finder.finished = true;
				// The latest network fix is returned instead when judged better. Example: within
				// 10 s, a 20 m network fix beats a 30 m GPS fix.
				if (finder.bestLocation != null && finder.bestLocation.hasAccuracy() 
						&& location.hasAccuracy() && LocationFinder.isBetterLocation(finder.bestLocation, location)) {
					finder.callback.onLocation(finder.bestLocation);
				} else {
					finder.callback.onLocation(location);
				}
				if (finder.timeoutHandler != null && finder.timeoutTask != null) finder.timeoutHandler.removeCallbacks(finder.timeoutTask);
			}
		}
	}
	
	/**
	 * Handler called when a GPS provider is disabled. If we're
	 * still waiting for other providers, wait for them as well.
	 * Otherwise, finish and return null as input.
	 */
	@Override
	public final void onProviderDisabled(String provider) {
		// Finishes with null only when the network provider is already disabled.
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
        	finder.gpsEnabled = false;
        	if (!finder.networkEnabled && !finder.finished) {
        		finder.finished = true;
        		finder.locationManager.removeUpdates(finder.networkListener);
        		finder.locationManager.removeUpdates(this);
        		finder.callback.onLocation(null);
        		if (finder.timeoutHandler != null && finder.timeoutTask != null) finder.timeoutHandler.removeCallbacks(finder.timeoutTask);
        	}
        }		
	}
	@Override
	public final void onProviderEnabled(String provider) {
		
	}
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
