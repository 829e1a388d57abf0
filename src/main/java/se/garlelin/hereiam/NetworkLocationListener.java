/*
 * Takes fixes from the network provider for a LocationFinder. A fix within the accuracy limit is
 * saved as the coarse location; both listeners are then stopped, the timeout task is cancelled,
 * and the callback receives that fix once. If the network provider is disabled while GPS is also
 * off, the search ends with null.
 */
package se.garlelin.hereiam;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class NetworkLocationListener implements LocationListener {
	NetworkLocationListener (LocationFinder detector) {
		super();
		this.finder = detector;
	}
	final LocationFinder finder;
	@Override
	public final void onLocationChanged(Location location) {
		// Every fix, even an inaccurate one, is stored as bestLocation so the GPS listener can
		// compare against it.
		finder.bestLocation = location;
		// A limit of 9999999 accepts any fix: accuracy is then taken as -1, which passes the check
		// even when the fix has no accuracy data.
		boolean autoAccept = finder.minAccuracy == 9999999;
		if (location != null && (location.hasAccuracy() || autoAccept)) {
			float accuracy = autoAccept ? -1 : location.getAccuracy();
			// Example: with a limit of 60, a 45 m fix is accepted, while a 120 m fix is ignored
			// and the search keeps waiting.
			if (accuracy <= finder.minAccuracy) {
				AppInitializer.saveCoarseLocation(location, finder.context);
				finder.locationManager.removeUpdates(this);
				finder.locationManager.removeUpdates(finder.gpsListener);
				if (!finder.finished) {
					finder.finished = true;
					finder.callback.onLocation(location);
					if (finder.timeoutHandler != null && finder.timeoutTask != null) finder.timeoutHandler.removeCallbacks(finder.timeoutTask);
				} 
			}
		}
	}
	@Override
	public final void onProviderDisabled(String provider) {
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
        	finder.networkEnabled = false;
        	if (!finder.gpsEnabled && !finder.finished) {
        		finder.locationManager.removeUpdates(this);
        		finder.locationManager.removeUpdates(finder.gpsListener);
        		finder.finished = true;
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
