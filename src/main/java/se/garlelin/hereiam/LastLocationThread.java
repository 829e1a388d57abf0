/*
 * Fallback run when the location wait times out. LocationFinder posts it to a Handler, so run
 * executes on that handler's thread rather than as a started thread. It stops both listeners and,
 * if last-known use is on, picks the best of the system's last GPS and network fixes and the app's
 * saved fixes, then hands that fix to the finder's callback. Each answer is guarded by the
 * finished flag so only the first one counts. Without last-known use, or with no usable fix, the
 * callback gets null.
 */
package se.garlelin.hereiam;

import android.location.LocationManager;

/**
 * Thread used to check for saved location, if GPS timer expires.
 */
final class LastLocationThread extends Thread {
	public LastLocationThread(LocationFinder detector) {
		super("GetLastLocationThread");
		this.finder=detector;
	}
	final LocationFinder finder;
	@Override
	public final void run() {
		try {
			// The listeners are removed first so that a late fix cannot also reach the callback
			// while this fallback is choosing one.
			finder.locationManager.removeUpdates(finder.gpsListener);
			finder.locationManager.removeUpdates(finder.networkListener);
			if (finder.useLastKnown) {
				finder.savedLocation = AppInitializer.getSavedLocation(finder.context);						
				finder.savedCoarseLocation = AppInitializer.getSavedCoarseLocation(finder.context);
				
				try {
					finder.lastGpsLocation = finder.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} catch (Exception e) {        	
		            //Not supported.	            
		        }
		        try {
		        	finder.lastNetworkLocation = finder.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		        } catch (Exception e) {        	
		            //Not supported.	            
		        }						
				
		        // A saved fix replaces the system one when the system fix is missing or when
		        // isBetterLocation prefers the saved fix. The next pair does the same for the
		        // coarse saved fix against the network fix.
		        if (null == finder.lastGpsLocation) finder.lastGpsLocation = finder.savedLocation;
				else if (finder.savedLocation != null && LocationFinder.isBetterLocation(finder.savedLocation, finder.lastGpsLocation)) finder.lastGpsLocation = finder.savedLocation;
					
				if (null == finder.lastNetworkLocation) finder.lastNetworkLocation = finder.savedCoarseLocation;
				else if (finder.savedCoarseLocation != null && LocationFinder.isBetterLocation(finder.savedCoarseLocation, finder.lastNetworkLocation)) finder.lastNetworkLocation = finder.savedCoarseLocation;		        
			
				// Fixes without accuracy are dropped, because the comparison below reads
				// getAccuracy.
				if (null != finder.lastGpsLocation && !finder.lastGpsLocation.hasAccuracy()) finder.lastGpsLocation = null;
				if (null != finder.lastNetworkLocation && !finder.lastNetworkLocation.hasAccuracy()) finder.lastNetworkLocation = null;

			} else {
				if (!finder.finished) {
					finder.finished = true;
					finder.callback.onLocation(null);
				}
				return;
			}

			if (finder.lastGpsLocation != null && finder.lastNetworkLocation != null) {
				// The network fix is used when isBetterLocation prefers it, ties included; else GPS.
				if (!LocationFinder.isBetterLocation(finder.lastNetworkLocation, finder.lastGpsLocation)) {
					if (!finder.finished) {
						finder.finished = true;
						finder.callback.onLocation(finder.lastGpsLocation);
					}
				} else {
					if (!finder.finished) {
						finder.finished = true;
						finder.callback.onLocation(finder.lastNetworkLocation);
					}
				}
			} else if (finder.lastGpsLocation != null) {
				if (!finder.finished) {
					finder.finished = true;
					finder.callback.onLocation(finder.lastGpsLocation);
				}
			} else if (finder.lastNetworkLocation != null) {
				if (!finder.finished) {
					finder.finished = true;
					finder.callback.onLocation(finder.lastNetworkLocation);
				}
			} else {
				if (!finder.finished) {
					finder.finished = true;
					finder.callback.onLocation(null);
				}
			}
		} catch (Exception e) {
			// Any exception still produces an answer: the callback is given null.
			finder.finished = true;
			finder.callback.onLocation(null);
		} finally {
			// This is the last guard: if no branch has answered, the caller still receives null.
			if (!finder.finished) {
				finder.finished = true;
				finder.callback.onLocation(null);
			}
		}
	}
}
