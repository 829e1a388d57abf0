package se.garlelin.hereiam;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Helpers shared by the activities and services: device capabilities, the last SMS contact,
 * saved locations and pseudo widget ids.
 */
public final class AppInitializer {

	/**
	 * Pseudo widget ids start here, far above the small ids the widget host hands out.
	 */
	private static final int FIRST_WIDGET_ID = 1000000000;

	private AppInitializer() {
	}

	/**
	 * Called first by every screen and service. Nothing needs setting up: each helper below reads
	 * what it needs when called.
	 */
	static void initialize(Context context) {
	}

	static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	// RemoteViews.setTextViewTextSize came with API 16
	static boolean supportsTextViewTextSize() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	// A widget colour only shows if RemoteViews can set the background resource (API 8)
	static boolean isColorSpinnerEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Device lines for the feedback mail body, URL-encoded and ending in a line break.
	 */
	static String getDeviceInfo() {
		return Uri.encode("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE
				+ " (SDK " + Build.VERSION.SDK_INT + ")\n\n");
	}

	static LabelPair getLastSmsRecipient(Context context) {
		return getLastSms(context, "content://sms/sent");
	}

	static LabelPair getLastSmsSender(Context context) {
		return getLastSms(context, "content://sms/inbox");
	}

	// Newest message in the given SMS box: its address, with the contact's name when one matches
	private static LabelPair getLastSms(Context context, String box) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse(box), new String[] { "address" }, null, null, "date DESC");
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			String address = cursor.getString(0);
			return new LabelPair(getContactName(context, address), address);
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// The name of the contact that has the number, or null when none has it
	static String getContactName(Context context, String number) {
		String name = null;
		Cursor contact = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (contact != null) {
			if (contact.moveToFirst()) {
				name = contact.getString(0);
			}
			contact.close();
		}
		return name;
	}

	static void saveLocation(Location location, Context context) {
		save(location, context, "fine_");
	}

	static void saveCoarseLocation(Location location, Context context) {
		save(location, context, "coarse_");
	}

	static Location getSavedLocation(Context context) {
		return load(context, "fine_");
	}

	static Location getSavedCoarseLocation(Context context) {
		return load(context, "coarse_");
	}

	private static void save(Location location, Context context, String prefix) {
		SharedPreferences.Editor editor = context.getSharedPreferences("saved_locations", Context.MODE_PRIVATE).edit();
		editor.putString(prefix + "provider", location.getProvider());
		editor.putLong(prefix + "latitude", Double.doubleToLongBits(location.getLatitude()));
		editor.putLong(prefix + "longitude", Double.doubleToLongBits(location.getLongitude()));
		editor.putLong(prefix + "time", location.getTime());
		if (location.hasAccuracy()) {
			editor.putFloat(prefix + "accuracy", location.getAccuracy());
		} else {
			editor.remove(prefix + "accuracy");
		}
		editor.commit();
	}

	// Null when nothing was saved under the prefix
	private static Location load(Context context, String prefix) {
		SharedPreferences prefs = context.getSharedPreferences("saved_locations", Context.MODE_PRIVATE);
		if (!prefs.contains(prefix + "time")) {
			return null;
		}
		Location location = new Location(prefs.getString(prefix + "provider", null));
		location.setLatitude(Double.longBitsToDouble(prefs.getLong(prefix + "latitude", 0L)));
		location.setLongitude(Double.longBitsToDouble(prefs.getLong(prefix + "longitude", 0L)));
		location.setTime(prefs.getLong(prefix + "time", 0L));
		if (prefs.contains(prefix + "accuracy")) {
			location.setAccuracy(prefs.getFloat(prefix + "accuracy", 0f));
		}
		return location;
	}

	/**
	 * Next pseudo widget id for quick sends and shortcuts; never 0.
	 */
	static synchronized int nextWidgetId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("widget_ids", Context.MODE_PRIVATE);
		int id = prefs.getInt("next_id", FIRST_WIDGET_ID);
		prefs.edit().putInt("next_id", id + 1).commit();
		return id;
	}
}
