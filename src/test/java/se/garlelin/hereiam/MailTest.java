package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	private GreenMail smtp;

	/** The user's mail account on an SMTP server on this machine, and the app's own mail sending. */
	@Before
	public void startSmtpServer() {
		// Port 0 lets the system pick a free port, so the real port can only be read back after
		// start, which is why the property is set after smtp.start().
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The address, login name and password here must match the preferences set below, or the
		// server refuses the login, as in the wrong-password test.
		smtp.setUser("me@example.com", "me@example.com", "secret");
		smtp.start();
		System.setProperty("hereiam.smtp.host", "127.0.0.1");
		System.setProperty("hereiam.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		// commit rather than apply, so the values are written before the test's send reads them.
		prefs.edit().putBoolean("app_email", false).putBoolean("shorten_url", false)
				.putString("email_address", "me@example.com").putString("email_password", "secret")
				.putString("email_subject", "Where I am").commit();
	}

	@After
	public void stopSmtpServer() {
		smtp.stop();
		System.clearProperty("hereiam.smtp.port");
	}

	/** The mails the server stored, one per recipient's mailbox. */
	private MimeMessage[] awaitMails(final int count) throws Exception {
		// GreenMail stores one copy per recipient mailbox, so a mail to two addresses counts as 2
		// here; waiting stops once at least count copies are stored.
		TestSupport.await(new Callable<Boolean>() {
			public Boolean call() {
				return smtp.getReceivedMessages().length >= count;
			}
		});
		return smtp.getReceivedMessages();
	}

	@Test
	public void quickSendMailsAllAddressesInOneMail() throws Exception {
		TestSupport.quickSend("Here", "anna@example.com", "bo@example.com");
		MimeMessage[] mails = awaitMails(2);
		assertEquals(2, mails.length);
		// Both copies carry the same Message-ID, which shows one mail went to both addresses
		// rather than one mail per address.
		assertEquals(mails[0].getMessageID(), mails[1].getMessageID());
		assertEquals("anna@example.com, bo@example.com", mails[0].getHeader("To", ", "));
		assertEquals("me@example.com", mails[0].getFrom()[0].toString());
		assertEquals("Where I am", mails[0].getSubject());
		// SMTP returns line breaks as CRLF; normalizing them lets the test check that the user
		// text is the first line. The coordinates appear with the comma URL-encoded as %2C, as in
		// the map link.
		String body = ((String) mails[0].getContent()).replace("\r\n", "\n");
		assertTrue(body, body.startsWith("Here\n") && body.contains("59.3293%2C18.0686"));
	}

	@Test
	public void individualMailsSendOneMailPerAddress() throws Exception {
		// With ind_email on, each address gets its own mail, so each stored copy has a single
		// address in its To header.
		prefs.edit().putBoolean("ind_email", true).commit();
		TestSupport.runMessageService(TestSupport.sendIntent("Here", "anna@example.com", "bo@example.com"));
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));

		MimeMessage[] mails = awaitMails(2);
		assertEquals(2, mails.length);
		String[] to = { mails[0].getHeader("To", ", "), mails[1].getHeader("To", ", ") };
		// Sorted because the two separate sends may arrive in either order.
		Arrays.sort(to);
		assertArrayEquals(new String[] { "anna@example.com", "bo@example.com" }, to);
	}

	@Test
	public void refusedLoginShowsInvalidAccount() throws Exception {
		// The server holds "secret" for this user, so this login is refused.
		prefs.edit().putString("email_password", "wrong").commit();
		TestSupport.runMessageService(TestSupport.sendIntent("Here", "anna@example.com"));
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));

		final NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The expected text is the general error, a colon and a space, then the invalid-account
		// reason, looked for among each notification's inbox-style text lines.
		final String error = TestSupport.app().getString(R.string.general_error) + ": "
				+ TestSupport.app().getString(R.string.invalid_email_account);
		TestSupport.await(new Callable<Boolean>() {
			public Boolean call() {
				for (Notification n : shadowOf(nm).getAllNotifications()) {
					CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
					if (lines != null && Arrays.asList(lines).toString().contains(error)) {
						return true;
					}
				}
				return false;
			}
		});
		// Checked only after the notification has appeared, so the failed send has had its chance
		// to deliver and delivered nothing.
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void phoneMailAppGetsAllAddressesInOneSend() throws Exception {
		// app_email hands the mail to the phone's mail app through ACTION_SEND instead of the SMTP
		// server.
		prefs.edit().putBoolean("app_email", true).commit();
		TestSupport.runMessageService(TestSupport.sendIntent("Here", "anna@example.com", "bo@example.com"));
		TestSupport.deliverFix(TestSupport.fix(59.3293, 18.0686, 20f));

		Intent send = TestSupport.awaitStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "anna@example.com", "bo@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Where I am", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Here\n"));
		// No further started activity is queued: both addresses went in the one EXTRA_EMAIL array.
		assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
