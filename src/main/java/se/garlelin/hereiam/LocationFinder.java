package se.garlelin.hereiam;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Gets one position fix per request from the GPS and network providers. If no fix comes in time,
 * it falls back to the last known and saved locations.
 */
public final class LocationFinder {
	/**
	 * Default max time in seconds to wait for a position fix before asking for
	 * the last known location.
	 */
	static final int MAX_GPS_TIME = 90; //Seconds.
	
	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	/**
	 * Set to true just before a result is passed to the callback; each reporting path checks it
	 * first, so a later source skips its report.
	 */
	volatile boolean finished = false;
	Location bestLocation = null;
	int minAccuracy = 0;
	int minAccuracyGps = 0;
	Context context;
	boolean useLastKnown;
	Location savedLocation;
	Location savedCoarseLocation;
	LocationCallback callback;
	
	/* Timeout handler and task */
	Handler timeoutHandler;
	LastLocationThread timeoutTask;
	
	LocationManager locationManager;
	LocationListener networkListener = new NetworkLocationListener(this);
	LocationListener gpsListener = new GpsLocationListener(this);
	Location lastGpsLocation;
	Location lastNetworkLocation;

	/**
	 * A null location is never better, and any location beats a null current one. Example: two
	 * fixes 20 s apart where the new one is older but 200 m more accurate count as better, since
	 * 200 > 150.
	 */
	static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null) return false;
		if (currentBestLocation == null) return true;
		
		// Check how far apart the fixes are in time and whether the new fix is newer
		long currentTime = currentBestLocation.getTime();
		long newTime = location.getTime();
		// Time values are in milliseconds, so the thresholds below are 10, 30, 60 and 90 seconds.
		long timeDelta = Math.abs(currentTime - newTime);
		// Equal timestamps count as newer; likewise equal accuracy counts as more accurate.
		boolean isNewer = (newTime >= currentTime);

		// Check whether the new location fix is more or less accurate
		float accuracyDelta = Math.abs(currentBestLocation.getAccuracy() - location.getAccuracy());
		boolean isMoreAccurate = (location.getAccuracy() <= currentBestLocation.getAccuracy());

		// Determine location quality using a combination of timeliness and accuracy.
		// Within 10 seconds only accuracy counts, after 90 seconds only age counts.
		boolean isBetterLocation = false;        
		// Under 10 s apart, only accuracy decides.
		if (timeDelta < 10000) {
		    isBetterLocation = isMoreAccurate;
		} else if (timeDelta < 30000) {
			// Between 10 and 30 s, a fix that is both newer and more accurate wins. An older but
			// more accurate fix must gain over 150 m. A newer but less accurate fix may be at most
			// 150 m worse. The next bands allow 300 m and 500 m.
			if (isMoreAccurate && isNewer) {
				isBetterLocation = true;
			} else if (isMoreAccurate) {
				if (accuracyDelta > 150f) {
					isBetterLocation = true;
				}
			} else if (isNewer && accuracyDelta <= 150f) {
				isBetterLocation = true;
			}
		} else if (timeDelta < 60000) {
			if (isMoreAccurate && isNewer) {
				isBetterLocation = true;
			} else if (isMoreAccurate) {
				if (accuracyDelta > 300f) {
					isBetterLocation = true;
				}
			} else if (isNewer && accuracyDelta <= 300f) {
				isBetterLocation = true;
			}
		} else if (timeDelta < 90000) {
			if (isMoreAccurate && isNewer) {
				isBetterLocation = true;
			} else if (isMoreAccurate) {
				if (accuracyDelta > 500f) {
					isBetterLocation = true;
				}
			} else if (isNewer && accuracyDelta <= 500f) {
				isBetterLocation = true;
			}
		} else {
			// At 90 s or more apart, only age decides.
			isBetterLocation = isNewer;
		}

		return isBetterLocation;
	}
	
	/**
	 * Requests a location fix.
	 * @param ctx The application context.
	 * @param locationCallback Callback to call when a position has been found, or an error occurred.
	 * @param disableLookup True to skip the lookup; the callback then gets null at once.
	 * @return Boolean true if an update is requested or a saved location was returned, false if the request failed.
	 */
	public final boolean requestLocation(Context ctx, LocationCallback locationCallback, boolean disableLookup) {
		// Stays false if an exception reaches the outer catch, and the callback is then not
		// called.
		boolean success = false;
		try {
			context = ctx;
			callback = locationCallback;
			// A finder may be asked again after an earlier request was answered.
			finished = false;
			// With lookups disabled, the callback gets null at once and finished is left unset.
			if (disableLookup) {
				callback.onLocation(null);
				success = true;
				return true;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// The preferences hold strings; a non-numeric value throws here, which ends the
			// request with false.
			minAccuracy = Integer.parseInt(prefs.getString("min_accuracy", "60"));
			minAccuracyGps = Integer.parseInt(prefs.getString("min_accuracy_gps", "60"));
			useLastKnown = prefs.getBoolean("use_last_known_location", true);
	        // The LocationManager is kept for later calls on the same finder.
	        if (locationManager == null) {
	        	locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	        }
	        // Each provider is queried on its own, so an unsupported one does not stop the other.
	        try {
	        	gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        	if (useLastKnown) {
	        		lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        	}
	        } catch (Exception e) {
	            //Not supported
	        }
	        try {
	        	networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        	if (useLastKnown) {
	        		lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        	}
	        } catch (Exception e) {        	
	            //Not supported.	            
	        }
	        if (useLastKnown) {
	        	savedLocation = AppInitializer.getSavedLocation(ctx);
	        	savedCoarseLocation = AppInitializer.getSavedCoarseLocation(ctx);
	        }
	        // With no provider enabled, the answer comes from the saved locations at once. The
	        // method returns false without a callback when useLastKnown is off or no usable saved
	        // location exists.
	        if (!gpsEnabled && !networkEnabled) {
	        	if (useLastKnown) {
	        		// Saved entries without accuracy are dropped, because isBetterLocation
	        		// compares accuracies.
	        		if (null != savedLocation && !savedLocation.hasAccuracy()) {
	        			savedLocation = null;
	        		}
	        		if (null != savedCoarseLocation && !savedCoarseLocation.hasAccuracy()) {
	        			savedCoarseLocation = null;
	        		}
	                if (savedLocation != null && savedCoarseLocation != null) {
	                	// The fine saved location wins unless the coarse one is judged better.
	                	if (!isBetterLocation(savedCoarseLocation, savedLocation)) {
		        			if (!finished) {
		        				finished = true;
		        				callback.onLocation(savedLocation);
		        			}
	                	} else {
	        				if (!finished) {
	        					finished = true;
	        					callback.onLocation(savedCoarseLocation);
	        				}	                		
	                	}
	        			success = true;
	        		} else if (savedLocation != null) {
	        			if (!finished) {
	        				finished = true;
	        				callback.onLocation(savedLocation);
	        			}
	        			success = true;
	        		} else if (savedCoarseLocation != null) {
	        			if (!finished) {
	        				finished = true;
	        				callback.onLocation(savedCoarseLocation);
	        			}
	        			success = true;
	        		}
	        	} else {
	        		success = false;
	        	}
	        } else {
	        	// minTime and minDistance of 0 ask for every update. A provider that fails is
	        	// logged, and the other is still requested.
	        	try {
	        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 
	                		0, gpsListener);
	        	} catch (Exception e) {
	        		Log.e("HereIAm", "Failed to request GPS update", e);
	        	}
	        	try {
		            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 
		            		0, networkListener);
	        	} catch (Exception e) {
	        		// Unable to request network updates.
	        		Log.e("HereIAm", "Failed to request network position update", e);
	        	}
	            //Set a timer to check the saved position.
	            int maxTime = Integer.parseInt(prefs.getString("location_timer", "" + MAX_GPS_TIME));
	            // The Handler binds to the calling thread's Looper, and the timeout task runs
	            // there via run(). Without a Looper the constructor throws and the method returns
	            // false.
	            timeoutTask = new LastLocationThread(this);
	            timeoutHandler = new Handler();
	            // Seconds to milliseconds: the default 90 becomes 90000 ms. The result of posting
	            // is what this method returns.
	            success = timeoutHandler.postDelayed(timeoutTask, (maxTime * 1000));
	        }
		} catch (Exception e) {
			//Unhandled exception.
		}
        return success;
	}
	
}
