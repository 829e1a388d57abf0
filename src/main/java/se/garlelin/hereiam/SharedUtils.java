package se.garlelin.hereiam;

import android.location.Location;

/**
 * Number formatting for the location message.
 */
final class SharedUtils {

	private SharedUtils() {
	}

	// Whole metres or feet
	static int roundAccuracy(float accuracy) {
		return Math.round(accuracy);
	}

	static float metersToFeet(float meters) {
		return meters * 3.2808399f;
	}

	// Whole metres or feet
	static long roundDistance(double distance) {
		return Math.round(distance);
	}

	// Decimal degrees, e.g. "-33.86882"
	static String formatCoordinate(double coordinate) {
		return Location.convert(coordinate, Location.FORMAT_DEGREES);
	}

	// Degrees, minutes and seconds with the hemisphere, e.g. "33°52'7.752\" S"
	static String formatLatitude(double latitude) {
		return formatDms(latitude) + (latitude < 0 ? " S" : " N");
	}

	static String formatLongitude(double longitude) {
		return formatDms(longitude) + (longitude < 0 ? " W" : " E");
	}

	private static String formatDms(double coordinate) {
		String[] parts = Location.convert(Math.abs(coordinate), Location.FORMAT_SECONDS).split(":");
		return parts[0] + "\u00b0" + parts[1] + "'" + parts[2] + "\"";
	}
}
