package se.garlelin.hereiam;

import android.location.Location;

/**
 * Receives the result of a request; null means no location was found or lookups were disabled.
 */
public abstract class LocationCallback {
	/**
	 * Callback when a position is returned.
	 * @param location Current location if available, otherwise null.
	 */
	public abstract void onLocation(Location location);
}
