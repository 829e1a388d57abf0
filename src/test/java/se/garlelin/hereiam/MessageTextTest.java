/*
 * Checks the text the app builds for a location: address lines, accuracy, time, coordinates in
 * decimal and in degrees, minutes and seconds, altitude and a map link, in metric or imperial
 * units. Each test sets preferences and feeds MessageService a send with shareOther set, so the
 * result goes out as an ACTION_SEND whose EXTRA_TEXT is read back. The geocoder is replaced by
 * Places, so the address comes from its static list, which is emptied before every test. Further
 * tests cover the URL shortener, the cached passive fix, the saved-location fallback after a
 * timeout and LocationFinder answering repeated requests.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import urlshortener.ShortLinkServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageTextTest.Places.class)
public class MessageTextTest {

	/** The phone's geocoder: answers with the address lines set here. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Static because Robolectric creates the shadow instances itself; the test fills the list,
		 * and every geocoder lookup returns that same list whatever the coordinates or maxResults.
		 */
		static final List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return found;
		}
	}

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	private final LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void noAddressYet() {
		Places.found.clear();
	}

	/** Runs a send to other apps as MessageService gets it, hands it the fix if any, returns the text shared. */
	private String message(String text, Location fix) throws Exception {
		// With no recipients and shareOther set, the message goes out as the share intent that
		// awaitStartedActivity returns.
		Intent intent = TestSupport.sendIntent(text);
		intent.putExtra("shareOther", true);
		TestSupport.runMessageService(intent);
		if (fix != null) {
			TestSupport.deliverFix(fix);
		}
		return TestSupport.awaitStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void messageHoldsAddressTimeCoordinatesAltitudeAndMapLink() throws Exception {
		prefs.edit().putBoolean("include_coords", true).putBoolean("include_altitude", true)
				.putBoolean("shorten_url", false).commit();
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, "Drottninggatan 1");
		// A blank line between the two real ones; the expected text shows that it is dropped.
		address.setAddressLine(1, " ");
		address.setAddressLine(2, "111 51 Stockholm");
		Places.found.add(address);
		Location fix = TestSupport.fix(59.3293, 18.0686, 12.5f);
		fix.setAltitude(31.6);
		Date date = new Date(fix.getTime());
		TimeZone zone = TimeZone.getDefault();
		String time = DateFormat.getDateFormat(TestSupport.app()).format(date) + ", "
				+ DateFormat.getTimeFormat(TestSupport.app()).format(date) + " "
				+ zone.getDisplayName(zone.inDaylightTime(date), TimeZone.SHORT);

		// Worked numbers: accuracy 12.5 m rounds to 13 m and altitude 31.6 to 32 m; 59.3293 is 59
		// degrees, 0.3293*60 = 19.758 gives 19 minutes, and 0.758*60 = 45.48 seconds; 18.0686
		// gives 0.0686*60 = 4.116 and 0.116*60 = 6.96. The time line uses the same date and time
		// formats and the short zone name, so it follows the test machine's locale and zone.
		assertEquals("Drottninggatan 1\n111 51 Stockholm\n(+/- 13 m)\n" + time + "\n"
				+ "Lat: 59.3293 (59\u00b019'45.48\" N)\nLong: 18.0686 (18\u00b04'6.96\" E)\nAlt: 32 m\n"
				+ "http://maps.google.com/?z=16&q=(59.3293%2C18.0686)", message("", fix));
	}

	@Test
	public void imperialUnitsAndSouthernWesternHemispheres() throws Exception {
		prefs.edit().putString("accuracy_unit", "imperial").putBoolean("include_coords", true)
				.putBoolean("include_altitude", true).putBoolean("include_time", false)
				.putBoolean("shorten_url", false).commit();
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, "Main St 1");
		Places.found.add(address);
		Location fix = TestSupport.fix(-33.86882, -151.2093, 10f);
		fix.setAltitude(100);

		// Imperial: 10 m is about 32.8 ft, shown as 33, and 100 m is shown as 328 ft. A negative
		// latitude gives S and a negative longitude gives W, with the parts taken from the
		// absolute value: 0.86882*60 = 52.1292, then 0.1292*60 = 7.752 seconds.
		assertEquals("Main St 1\n(+/- 33 ft)\nLat: -33.86882 (33\u00b052'7.752\" S)\nLong: -151.2093 (151\u00b012'33.48\" W)\n"
				+ "Alt: 328 ft\nhttp://maps.google.com/?z=16&q=(-33.86882%2C-151.2093)", message("", fix));
	}

	@Test
	public void userTextComesFirstAndNavigationLinkWithoutInfoQuery() throws Exception {
		// nav_url_pref gives a navigation link with daddr, and with maps_workaround off that link
		// carries no z or q parameters.
		prefs.edit().putBoolean("nav_url_pref", true).putBoolean("maps_workaround", false)
				.putBoolean("include_time", false).putBoolean("shorten_url", false).commit();

		assertEquals("Pick me up\nhttp://maps.google.com/maps?daddr=59.3293%2C18.0686",
				message("Pick me up", TestSupport.fix(59.3293, 18.0686, 20f)));
	}

	@Test
	public void shortLinkFromServiceResolvesToMapLinkAndLongLinkWhenServiceIsDown() throws Exception {
		prefs.edit().putBoolean("include_address", false).putBoolean("include_time", false).commit();
		String longLink = "http://maps.google.com/?z=16&q=(59.3293%2C18.0686)";
		ShortLinkServer server = new ShortLinkServer(0);
		System.setProperty("hereiam.shortener.url", "http://127.0.0.1:" + server.getPort() + "/urlshortener/v1/url");
		try {
			String shortLink = message("", TestSupport.fix(59.3293, 18.0686, 20f));
			assertTrue(shortLink, shortLink.startsWith("http://127.0.0.1:" + server.getPort() + "/"));
			HttpURLConnection connection = (HttpURLConnection) new URL(shortLink).openConnection();
			// Redirects are not followed, so the Location header of the short link's answer can be
			// compared with the long map link.
			connection.setInstanceFollowRedirects(false);
			assertEquals(longLink, connection.getHeaderField("Location"));
			// With the server stopped, the shortener call fails and the message falls back to the
			// long link.
			server.stop();

			assertEquals(longLink, message("", TestSupport.fix(59.3293, 18.0686, 20f)));
		} finally {
			// Stops again in case an assertion failed before the first stop.
			server.stop();
		}
	}

	@Test
	public void cachedPassiveFixIsSentWhenLocationIsOff() throws Exception {
		prefs.edit().putBoolean("include_address", false).putBoolean("include_time", false)
				.putBoolean("shorten_url", false).commit();
		// The cache service is created and started before any fix is simulated, so it can receive
		// them.
		Robolectric.buildService(LocationCacheService.class).create().startCommand(0, 1);
		shadowOf(lm).simulateLocation(TestSupport.fix(57.7089, 11.9746, 30f));
		// Too coarse for a GPS fix to keep
		shadowOf(lm).simulateLocation(TestSupport.fix(55.605, 13.0038, 600f));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off no fresh fix can be had, so the message can only use what the
		// cache kept: the first, 30 m fix, not the later 600 m one.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		assertEquals("http://maps.google.com/?z=16&q=(57.7089%2C11.9746)", message("", null));
	}

	@Test
	public void noFixBeforeTimeoutSendsSavedLocationMarkedAsOld() throws Exception {
		// location_timer "5" bounds the search for a fix, and no fix is ever delivered in this
		// test.
		prefs.edit().putString("location_timer", "5").putBoolean("include_address", false)
				.putBoolean("shorten_url", false).commit();
		Location saved = TestSupport.fix(57.7089, 11.9746, 40f);
		// Two hours before now (2 * 3600000 ms), which the message must flag as an old location.
		saved.setTime(System.currentTimeMillis() - 2 * 3600000L);
		AppInitializer.saveLocation(saved, TestSupport.app());
		Intent intent = TestSupport.sendIntent("");
		intent.putExtra("shareOther", true);
		TestSupport.runMessageService(intent);
		final Intent[] shared = new Intent[1];
		// Polls until the share intent appears. The intent is kept in a one-element array because
		// the anonymous class can only write into a final variable's contents.
		TestSupport.await(new Callable<Boolean>() {
			public Boolean call() {
				// The phone's time goes on until the search gives up
				ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
				return (shared[0] = shadowOf(TestSupport.app()).getNextStartedActivity()) != null;
			}
		});

		String message = shared[0].getStringExtra(Intent.EXTRA_TEXT);
		// The old-location marker character and a space start the message, and the saved
		// coordinates end it.
		assertTrue(message, message.startsWith("\u2621 "));
		assertTrue(message, message.endsWith("\nhttp://maps.google.com/?z=16&q=(57.7089%2C11.9746)"));
	}

	@Test
	public void oneFinderAnswersEachRequest() {
		TestSupport.useSavedLocation(57.7089, 11.9746, 40f);
		final List<Location> answers = new ArrayList<Location>();
		LocationCallback callback = new LocationCallback() {
			public void onLocation(Location location) {
				answers.add(location);
			}
		};
		LocationFinder finder = new LocationFinder();
		// Both calls return true and the callback holds two answers right after, with no waiting,
		// so each request is answered from the saved location at once.
		assertTrue(finder.requestLocation(TestSupport.app(), callback, false));
		assertTrue(finder.requestLocation(TestSupport.app(), callback, false));
		assertEquals(2, answers.size());
	}
}
