/*
 * Drives the send-by-request feature end to end under Robolectric. Settings are made either
 * through SendByRequestActivity or by writing straight into the sbr_prefs file. An incoming SMS is
 * faked by building a raw PDU and broadcasting it, and the SendByRequestService intent this starts
 * is run by hand to get its notification. Each notification action is then fired and the service
 * it starts is run the same way, so a test follows the chain receiver, service, notification,
 * MessageService, SmsManager. setUp turns enable_sms on in the default preferences and opens the
 * sbr_prefs handle that the tests seed and read back.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class SendByRequestTest {

	/**
	 * Handle on the sbr_prefs file, where this feature's keys are kept apart from the default
	 * preferences.
	 */
	private SharedPreferences sbr;

	@Before
	public void setUp() {
		sbr = TestSupport.app().getSharedPreferences("sbr_prefs", Context.MODE_PRIVATE);
		// enable_sms lives in the default preferences, not in sbr_prefs, and is switched on before
		// each test.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true).commit();
	}

	/** An SMS-DELIVER PDU as the radio hands it over: no SMSC, national number, GSM 7-bit text. */
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0x04);
		// The address length counts digits, not bytes: "0701234567" writes 10 though its digits
		// fill 5 bytes.
		out.write(from.length());
		out.write(0x81);
		// Digits are packed in pairs, so an odd count is padded with F: "123" becomes "123F".
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written swapped and parsed as hex: for "123F" the pairs give 0x21 and
			// 0xF3, and for "0701234567" the first pair "07" gives 0x70.
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0);
		out.write(0);
		out.write(new byte[] { 0x42, 0x10, 0x51, 0x21, 0, 0, 0 }, 0, 7);
		// The text length is counted in characters, not in packed bytes.
		out.write(text.length());
		// Each character takes seven bits, rounded up to whole bytes: the 13 characters of "Where
		// are you" take (91 + 7) / 8 = 12 bytes.
		byte[] packed = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0; i < text.length(); i++) {
			int bit = i * 7;
			// Character i starts at bit i*7; its low bits are ORed into the byte holding that bit,
			// shifted up by the offset, and the compound assignment drops whatever is pushed past
			// bit 7.
			packed[bit / 8] |= text.charAt(i) << (bit % 8);
			// The seven bits cover offsets bit%8 to bit%8+6, so they spill into the next byte only
			// when the offset is above 1; for i = 1 (bit 7, offset 7) one bit lands in byte 0 and
			// the other six go into byte 1, shifted down by 1.
			if (bit % 8 > 1) {
				packed[bit / 8 + 1] |= text.charAt(i) >> (8 - bit % 8);
			}
		}
		out.write(packed, 0, packed.length);
		return out.toByteArray();
	}

	/** Delivers the SMS as the phone does, to the receivers the manifest declares. */
	static void receiveSms(String from, String text) {
		// pdus and format are the extras that Telephony.Sms.Intents.getMessagesFromIntent reads
		// from an SMS_RECEIVED intent.
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu(from, text) });
		intent.putExtra("format", "3gpp");
		TestSupport.app().sendBroadcast(intent);
		// Runs the receiver on the main looper now, so any service it starts is already recorded
		// when this returns.
		ShadowLooper.idleMainLooper();
	}

	/** Runs SendByRequestService on the request as Android would and waits for its notification. */
	static Notification requestNotification(final Intent request) throws Exception {
		// startCommand calls onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(SendByRequestService.class, request).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification may be posted after startCommand returns, so this polls through
		// TestSupport.await, which idles the main looper between checks.
		TestSupport.await(new Callable<Boolean>() {
			public Boolean call() {
				// The notification is looked up by the tag the request intent carries and by id 2.
				return shadowOf(nm).getNotification(request.getStringExtra("notificationTag"), 2) != null;
			}
		});
		return shadowOf(nm).getNotification(request.getStringExtra("notificationTag"), 2);
	}

	@Test
	public void trustedRequestIsAnsweredWithLocationBySms() throws Exception {
		SendByRequestActivity activity = Robolectric.buildActivity(SendByRequestActivity.class).setup().get();
		// Checking cbSBR raises a dialog, which is accepted on the next line.
		activity.findViewById(R.id.cbSBR).performClick();
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("0701234567 \"Anna\"");
		// The number is typed with a quoted name after it; the ticker text later shows that name
		// with the number.
		activity.findViewById(R.id.btnAdd).performClick();
		// Saving through the menu finishes the activity, which is how the next assert tells that
		// the save went through.
		shadowOf(activity).clickMenuItem(R.id.itemSave);
		assertTrue(activity.isFinishing());

		// No private phrase is enabled here, so any text from the listed number starts a request.
		receiveSms("0701234567", "Where are you");
		Intent request = TestSupport.nextStarted(SendByRequestService.class);
		Notification notification = requestNotification(request);
		assertTrue(notification.tickerText.toString(), notification.tickerText.toString().contains("Anna (0701234567)"));

		// Location services are switched off and a fix is saved, so the reply uses the saved fix
		// without waiting for GPS.
		TestSupport.useSavedLocation(59.3293, 18.0686, 20f);
		// actions[1] answers with the location; actions[0] dismisses, as
		// dismissClearsRequestNotification shows.
		notification.actions[1].actionIntent.send();
		// The action hands an intent to MessageService, which is run here; the SMS itself is
		// awaited because it goes out from the app's sending thread.
		TestSupport.runNextMessageService();
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertEquals("0701234567", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().contains("59.3293"));
	}

	@Test
	public void onlyTrustedNumberWithPhraseWhileOnStartsRequest() {
		// TABLES is a static map, so it is cleared before only the phone_lookup table is served,
		// with one row naming the sender.
		QuickSendTest.Rows.TABLES.clear();
		QuickSendTest.Rows.TABLES.put("com.android.contacts/phone_lookup", new String[][] { { "display_name" }, { "Bo" } });
		QuickSendTest.Rows.serve("com.android.contacts");
		// trusted_numbers holds entries that each end with ';', here one with a name before '%%%'
		// and one bare number; enable_phrase with private_phrase makes the phrase a requirement.
		sbr.edit().putBoolean("enable_sbr", true).putBoolean("enable_phrase", true).putString("private_phrase", "Secret")
				.putString("trusted_numbers", "Anna%%%0701234567;0709876543;").commit();

		// First a listed number without the phrase, then the phrase from an unlisted number:
		// neither of them starts a service.
		receiveSms("0701234567", "Where are you");
		receiveSms("0705555555", "Secret");
		assertNull(shadowOf(TestSupport.app()).getNextStartedService());

		// The phrase only needs to appear inside the text: "The Secret" from a listed number
		// starts the request.
		receiveSms("0709876543", "The Secret");
		Intent request = TestSupport.nextStarted(SendByRequestService.class);
		// The sender becomes the only recipient, and its name comes from the contacts lookup
		// served above, because the list holds this number bare.
		assertArrayEquals(new String[] { "0709876543" }, request.getStringArrayExtra("editRecipients"));
		assertEquals("Bo", request.getStringExtra("contactName"));
		assertTrue(request.getBooleanExtra("isSendRequest", false));
		assertTrue(request.getIntExtra("appWidgetId", 0) != 0);

		// With enable_sbr off, the same matching SMS starts nothing.
		sbr.edit().putBoolean("enable_sbr", false).commit();
		receiveSms("0709876543", "The Secret");
		assertNull(shadowOf(TestSupport.app()).getNextStartedService());
	}

	@Test
	public void dismissClearsRequestNotification() throws Exception {
		// One bare number and no phrase, so any text from that number starts a request.
		sbr.edit().putBoolean("enable_sbr", true).putString("trusted_numbers", "0701234567;").commit();
		receiveSms("0701234567", "Where are you");
		Intent request = TestSupport.nextStarted(SendByRequestService.class);
		// actions[0] dismisses; its pending intent starts SendByRequestService again, and the next
		// line picks that intent up and runs it.
		requestNotification(request).actions[0].actionIntent.send();

		// Running the dismiss intent must remove the notification under the request's tag and id
		// 2, and it must start no further service.
		Robolectric.buildService(SendByRequestService.class, TestSupport.nextStarted(SendByRequestService.class)).create().startCommand(0, 2);
		NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(request.getStringExtra("notificationTag"), 2));
		assertNull(shadowOf(TestSupport.app()).getNextStartedService());
	}

	@Test
	public void privatePhraseNeedsFiveCharactersTypedTwiceAlike() {
		SendByRequestActivity activity = Robolectric.buildActivity(SendByRequestActivity.class).setup().get();
		activity.findViewById(R.id.cbPrivatePhrase).performClick();
		// Four characters trip the length check, which is shown by the
		// private_phrase_too_short_header title.
		assertNotSaved(activity, "abcd", "abcd", R.string.private_phrase_too_short_header);
		// Five characters that differ between the two fields fail with the private_phrase title
		// instead.
		assertNotSaved(activity, "abcde", "abcdf", R.string.private_phrase);

		((EditText) activity.findViewById(R.id.etPrivatePhrase2)).setText("abcde");
		shadowOf(activity).clickMenuItem(R.id.itemSave);
		assertTrue(activity.isFinishing());
		// A valid save turns enable_phrase on and stores the phrase as typed.
		assertTrue(sbr.getBoolean("enable_phrase", false));
		assertEquals("abcde", sbr.getString("private_phrase", null));
	}

	private void assertNotSaved(SendByRequestActivity activity, String phrase1, String phrase2, int title) {
		((EditText) activity.findViewById(R.id.etPrivatePhrase1)).setText(phrase1);
		((EditText) activity.findViewById(R.id.etPrivatePhrase2)).setText(phrase2);
		shadowOf(activity).clickMenuItem(R.id.itemSave);
		// The two failures are told apart only by the dialog title.
		assertEquals(activity.getText(title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Once the dialog is accepted, the activity stays open and nothing is written, so
		// enable_phrase is still absent from sbr_prefs.
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		assertFalse(sbr.contains("enable_phrase"));
	}

	@Test
	public void trustedNumbersAreReloadedRemovedAndSavedOnBack() {
		// One number is seeded before the activity opens, so it must come back as the list's only
		// row.
		sbr.edit().putString("trusted_numbers", "0701111111;").commit();
		SendByRequestActivity activity = Robolectric.buildActivity(SendByRequestActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.numberList);
		assertEquals(1, rows.getChildCount());
		((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("0702222222");
		activity.findViewById(R.id.btnAdd).performClick();
		// Row 0 is the seeded number; the saved result shows that removal took it and kept the
		// added one.
		rows.getChildAt(0).findViewById(R.id.btnRemove).performClick();

		// Back with unsaved changes asks first, and accepting saves and finishes.
		activity.onBackPressed();
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Each entry is written with a trailing ';', the last one included.
		assertEquals("0702222222;", sbr.getString("trusted_numbers", null));
	}
}
