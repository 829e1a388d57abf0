/*
 * Robolectric tests of what follows a send: the notification action that shows the sent text, the
 * notice for a failed SMS, the failed-location notice with its settings and retry actions, and an
 * action carrying an extra suffix. Each test starts MessageService through
 * TestSupport.runMessageService, feeds a fix with deliverFix and only then waits for the SMS with
 * awaitSms. The helpers below find a notification by the title of an action it offers.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class AfterSendTest {

	/**
	 * Every notification the tests look for is read back from this manager through its shadow.
	 */
	private final NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void sendBySms() {
		// SmsManager.getDefault() is one object for all tests: forget earlier tests' SMS
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Committed rather than applied, so the values are written before the test starts its
		// send.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true)
				.putBoolean("shorten_url", false).commit();
	}

	/** Waits for a notification that offers the action with the given title. */
	private Notification awaitNotificationWithAction(final int title) throws Exception {
		// A one-element array, because the anonymous Callable cannot assign a local of this
		// method; it records the first notification that matched.
		final Notification[] found = new Notification[1];
		TestSupport.await(new Callable<Boolean>() {
			public Boolean call() {
				for (Notification n : shadowOf(nm).getAllNotifications()) {
					if (action(n, title) != null) {
						found[0] = n;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	private static PendingIntent action(Notification n, int title) {
		// A notification without actions gives null, and so does one whose actions all have other
		// titles; titles are compared as text with the string resource.
		for (int i = 0; n.actions != null && i < n.actions.length; i++) {
			if (TestSupport.app().getString(title).equals(n.actions[i].title.toString())) {
				return n.actions[i].actionIntent;
			}
		}
		return null;
	}

	@Test
	public void viewMessageActionShowsTheGeneratedMessage() throws Exception {
		TestSupport.runMessageService(TestSupport.sendIntent("Here", "0701234567"));
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));
		// Captured before the action fires, so the viewer's text is compared with what actually
		// went out.
		String sent = TestSupport.awaitSms().getText();

		action(awaitNotificationWithAction(R.string.view_message), R.string.view_message).send();
		Intent view = shadowOf(TestSupport.app()).getNextStartedActivity();
		MessageViewer viewer = Robolectric.buildActivity(MessageViewer.class, view).setup().get();
		assertEquals(sent, ((TextView) viewer.findViewById(R.id.tvMessage)).getText().toString());
	}

	@Test
	public void failedSmsStatusNamesTheRecipientAndSuccessStaysQuiet() throws Exception {
		// The recipient is written as name%%%number; the expected text shows the name with the
		// number in brackets.
		TestSupport.runMessageService(TestSupport.sendIntent("Here", "Anna%%%0709876543"));
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));
		PendingIntent status = TestSupport.awaitSms().getSentIntent();
		// The tag SMSStatusReceiver posts under, with id 1: the status intent's action, which ends
		// in the recipient's number.
		String tag = "se.garlelin.hereiam.smsstatus0709876543";

		// RESULT_OK makes the receiver return at once; idling the main looper lets the broadcast
		// be handled before the check.
		status.send(TestSupport.app(), Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(nm).getNotification(tag, 1));

		status.send(TestSupport.app(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		ShadowLooper.idleMainLooper();
		Notification failed = shadowOf(nm).getNotification(tag, 1);
		assertNotNull(failed);
		assertEquals("Failed to send SMS to Anna (0709876543)", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void noLocationOffersSettingsAndRetryThatSendsAgain() throws Exception {
		LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		TestSupport.runMessageService(TestSupport.sendIntent("Here", "0701234567"));
		// The send is left with a 500 m fix and, after the next step, with no enabled provider;
		// the test then expects the failed-location notice and no SMS.
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 500f));
		// GPS goes off before a fix good enough came
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		Notification failed = awaitNotificationWithAction(R.string.general_retry);
		assertEquals(TestSupport.app().getString(R.string.failed_to_retrieve_location),
				failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(action(failed, R.string.general_settings)).getSavedIntent().getAction());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		action(failed, R.string.general_retry).send();
		// The retry action starts the service again; runNextMessageService runs that new start,
		// and after the second send the old notice must be gone.
		TestSupport.runNextMessageService();
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));
		assertEquals("0701234567", TestSupport.awaitSms().getDestinationAddress());
		assertFalse(shadowOf(nm).getAllNotifications().contains(failed));
	}

	@Test
	public void taggedActionWithoutWidgetIdStillSends() throws Exception {
		Intent intent = TestSupport.sendIntent("Here", "0701234567");
		// Appends a suffix after '#'; the send must still reach the number.
		intent.setAction(intent.getAction() + "#widget_5_1700000000000");
		TestSupport.runMessageService(intent);
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));
		assertEquals("0701234567", TestSupport.awaitSms().getDestinationAddress());
	}
}
