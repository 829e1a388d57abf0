/*
 * Covers the two ways of making a home-screen shortcut, QuickSend's shortcut menu and
 * ShortcutConfigureActivity, and checks that launching ShortcutActivity with the resulting intent
 * sends the message. menuShortcut builds the shortcut through the menu dialog and takes the launch
 * intent out of the INSTALL_SHORTCUT broadcast, while configure opens the configure screen as a
 * launcher would. Each send is followed to the end by running the next MessageService intent and
 * then awaiting the SMS or the share activity. The @Before method turns SMS on, drops SMS sent by
 * earlier tests and stores a saved fix with location services off.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	@Before
	public void smsOnWithSavedLocation() {
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true).commit();
		// Without this, awaitSms could return a message that an earlier test sent.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		TestSupport.useSavedLocation(59.3293, 18.0686, 20f);
	}

	@Test
	public void menuShortcutSendsThroughShortcutActivity() throws Exception {
		Intent shortcut = menuShortcut("Home", false);
		// Only create is run, and that already hands the send to MessageService.
		Robolectric.buildActivity(ShortcutActivity.class, shortcut).create();
		TestSupport.runNextMessageService();
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertEquals("0701234567", sms.getDestinationAddress());
		// The text starts with the stored message and carries the saved fix's latitude.
		assertTrue(sms.getText(), sms.getText().startsWith("On my way"));
		assertTrue(sms.getText(), sms.getText().contains("59.3293"));
	}

	@Test
	public void menuShortcutWithConfirmationOpensConfirmActivity() {
		// With confirm ticked, launching the shortcut opens ConfirmActivity.
		Intent shortcut = menuShortcut("Home", true);
		Robolectric.buildActivity(ShortcutActivity.class, shortcut).create();
		Intent confirm = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
	}

	@Test
	public void configuredShortcutSendsThroughShortcutActivity() throws Exception {
		ShortcutConfigureActivity config = configure();
		// left in the field: the save asks, and Yes adds it
		QuickSendTest.type(config, "0701234567 \"Anna\"");
		((EditText) config.findViewById(R.id.etMessage)).setText("On my way");
		((EditText) config.findViewById(R.id.etLabel)).setText("Anna");
		shadowOf(config).clickMenuItem(R.id.itemSave);
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);

		// The result is what the launcher receives: the name from etLabel, and the intent to
		// launch under EXTRA_SHORTCUT_INTENT.
		Intent result = shadowOf(config).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals("Anna", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// Launching the nested intent takes the same route as a menu shortcut.
		Robolectric.buildActivity(ShortcutActivity.class, (Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).create();
		TestSupport.runNextMessageService();
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertEquals("0701234567", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith("On my way"));
	}

	@Test
	public void configuredOtherAppsShortcutHandsTheMessageOver() throws Exception {
		ShortcutConfigureActivity config = configure();
		((EditText) config.findViewById(R.id.etMessage)).setText("On my way");
		((CheckBox) config.findViewById(R.id.cbSkipLocation)).setChecked(true);
		// After select(config, 3), the shortcut hands the message to an ACTION_SEND activity, not
		// to SmsManager.
		QuickSendTest.select(config, 3);
		shadowOf(config).clickMenuItem(R.id.itemSave);

		Intent shortcut = shadowOf(config).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Robolectric.buildActivity(ShortcutActivity.class, shortcut).create();
		TestSupport.runNextMessageService();
		// The share activity is started from the sending thread, so it is awaited rather than read
		// at once.
		Intent share = TestSupport.awaitStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("On my way", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Makes a shortcut to 0701234567 with the QuickSend menu and returns the intent the launcher was asked to install. */
	private static Intent menuShortcut(String label, boolean confirm) {
		// QuickSendTest helpers fill the main screen with one recipient and the message.
		QuickSendActivity activity = QuickSendTest.open(new Intent());
		QuickSendTest.add(activity, "0701234567");
		QuickSendTest.message(activity, "On my way", false);
		shadowOf(activity).clickMenuItem(R.id.itemShortcut);
		// The menu item opens a dialog holding the label field and the confirm box.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etLabel)).setText(label);
		((CheckBox) dialog.findViewById(R.id.cbConfirm)).setChecked(confirm);
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);

		Intent install = null;
		// Every recorded broadcast is scanned and the last INSTALL_SHORTCUT one is kept, so
		// broadcasts of other kinds don't matter.
		for (Intent broadcast : shadowOf(TestSupport.app()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
				install = broadcast;
			}
		}
		assertNotNull("no INSTALL_SHORTCUT broadcast", install);
		assertEquals(label, install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// Returns the intent the shortcut will launch, not the install broadcast itself.
		return install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	private static ShortcutConfigureActivity configure() {
		// ACTION_CREATE_SHORTCUT is how a launcher opens a shortcut configuration screen.
		return Robolectric.buildActivity(ShortcutConfigureActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
	}
}
