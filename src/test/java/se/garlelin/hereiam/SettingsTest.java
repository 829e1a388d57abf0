/*
 * Checks the settings screen HereIAmActivity by tapping rows as a user would, then reading back
 * checkbox states, the default preferences and the dialogs shown. tap finds the preference's
 * position in the root adapter, clicks that list item, and idles the main looper so that dialogs
 * and started activities are recorded before the asserts. The tests cover reaching the screen from
 * QuickSendActivity's menu, the coupling between app_email and auto_email, the warnings when
 * enable_sms is checked, and the entry that opens SendByRequestActivity.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps the preference's row in the settings list. */
	private static void tap(HereIAmActivity settings, String key) {
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched by object identity against the Preference the screen holds; a key
			// with no row clicks nothing, and the test goes on silently.
			if (rows.getItem(i) == settings.findPreference(key)) {
				// The view is passed as null and the position doubles as the id.
				settings.getListView().performItemClick(null, i, i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static boolean checked(HereIAmActivity settings, String key) {
		return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
	}

	private static HereIAmActivity open() {
		return Robolectric.buildActivity(HereIAmActivity.class).setup().get();
	}

	@Test
	public void menuOpensSettingsWhereAutoEmailTurnsAppEmailOffAndMoreInfoOpensHelpPage() {
		QuickSendActivity quickSend = Robolectric.buildActivity(QuickSendActivity.class).setup().get();
		shadowOf(quickSend).clickMenuItem(R.id.itemSettings);
		Intent started = shadowOf(quickSend).getNextStartedActivity();
		assertEquals(HereIAmActivity.class.getName(), started.getComponent().getClassName());

		// The settings screen is built from the very intent the menu started.
		HereIAmActivity settings = Robolectric.buildActivity(HereIAmActivity.class, started).setup().get();
		// One tap checks auto_email and at once writes app_email false into the default
		// preferences.
		tap(settings, "auto_email");
		assertTrue(checked(settings, "auto_email"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("app_email", true));
		// Accepting the dialog that auto_email raises opens an https page with ACTION_VIEW.
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		Intent help = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https", help.getData().getScheme());
	}

	@Test
	public void appEmailAndAutoEmailStayExclusive() {
		HereIAmActivity settings = open();
		// Tapping app_email leaves auto_email checked and raises a dialog titled general_password,
		// which is then cancelled.
		tap(settings, "app_email");
		assertTrue(checked(settings, "auto_email"));
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getText(R.string.general_password), shadowOf(password).getTitle());
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);

		// Tapping auto_email flips both back, app_email on and auto_email off, and assertSame
		// shows that no further dialog appeared.
		tap(settings, "auto_email");
		assertTrue(checked(settings, "app_email"));
		assertFalse(checked(settings, "auto_email"));
		assertSame(password, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void enablingSmsWarnsOfRatesOrOfPhoneThatCannotSend() {
		// With telephony reported present, the first tap checks the box and shows the rates
		// notice.
		shadowOf(TestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		HereIAmActivity settings = open();
		tap(settings, "enable_sms");
		assertEquals(settings.getText(R.string.sms_rates_notice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		// The second tap unchecks the box and shows nothing new: the latest dialog is still the
		// accepted one, no longer showing.
		tap(settings, "enable_sms");
		assertFalse("notice on unchecking", ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Without telephony, the tap shows the cannot-send message instead, yet the box ends up
		// checked.
		shadowOf(TestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		tap(settings, "enable_sms");
		assertEquals(settings.getText(R.string.device_cannot_send_sms), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(checked(settings, "enable_sms"));
	}

	@Test
	public void sendByRequestEntryOpensItsScreen() {
		HereIAmActivity settings = open();
		tap(settings, "sbr_text");
		assertEquals(SendByRequestActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
