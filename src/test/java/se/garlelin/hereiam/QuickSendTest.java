/*
 * Drives QuickSendActivity, the screen where the user adds recipients, writes a message, picks how
 * to share and sends. Tests open the activity through Robolectric and act on its views through the
 * static helpers at the end. They then run the MessageService that the send started and check the
 * outcome: an SMS in the shadow SmsManager, a share intent, a notification, or the extras handed
 * to the service. Rows stands in for the SMS and contacts providers, serving the tables each test
 * puts in its static TABLES map. Spinner positions used here: 1 last SMS recipient, 2 last SMS
 * sender, 3 any app, 4 the installed share app.
 */
package se.garlelin.hereiam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class QuickSendTest {

	@Before
	public void smsOn() {
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true).commit();
		Rows.TABLES.clear();
		// the phone's SmsManager outlives a test
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@Test
	public void sendsLocationBySmsToAddedRecipient() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", true).commit();
		TestSupport.quickSend("Here", "0701234567");
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertEquals("0701234567", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith("Here"));
		assertTrue(sms.getText(), sms.getText().contains("59.3293"));
	}

	@Test
	public void sendsToLastSmsRecipientOrSender() throws Exception {
		Rows.TABLES.put("sms/sent", new String[][] { { "address" }, { "070-9876543" } });
		Rows.TABLES.put("sms/inbox", new String[][] { { "address" }, { "0701112233" } });
		// Every phone lookup answers Bo, so the last-recipient label shows a name.
		Rows.TABLES.put("com.android.contacts/phone_lookup", new String[][] { { "display_name" }, { "Bo" } });
		Rows.serve("sms", "com.android.contacts");
		QuickSendActivity activity = open(new Intent());
		// With skipLocation true, the SMS text is just the message, as the exact "Call me" below
		// shows.
		message(activity, "Call me", true);

		select(activity, 1);
		assertTrue(text(activity, R.id.tvLastSMS).contains("Bo"));
		send(activity);
		TestSupport.runNextMessageService();
		// The stored number 070-9876543 arrives without its dash.
		assertEquals("0709876543", TestSupport.awaitSms().getDestinationAddress());

		// Cleared so that the next check sees only the second send.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		select(activity, 2);
		send(activity);
		TestSupport.runNextMessageService();
		ShadowSmsManager.TextSmsParams sms = TestSupport.awaitSms();
		assertEquals("0701112233", sms.getDestinationAddress());
		assertEquals("Call me", sms.getText());
	}

	@Test
	public void smsOffShowsInfoButtonBesideLastSenderAndKeepsRowButtons() {
		// SMS is off for this test only, overriding the setting from @Before.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("enable_sms", false).commit();
		Rows.TABLES.put("sms/inbox", new String[][] { { "address" }, { "0701112233" } });
		Rows.serve("sms", "com.android.contacts");
		QuickSendActivity activity = open(new Intent());
		add(activity, "0701");
		View rowInfo = list(activity).getChildAt(0).findViewById(R.id.btnInfo);
		// The row's info button is shown while SMS is off.
		assertEquals(View.VISIBLE, rowInfo.getVisibility());

		select(activity, 2);
		// This info button sits in the same parent as the last-sender label; the row's own button
		// stays visible after the spinner changes.
		View lastSmsInfo = ((View) activity.findViewById(R.id.tvLastSMS).getParent()).findViewById(R.id.btnInfo);
		assertEquals(View.VISIBLE, lastSmsInfo.getVisibility());
		assertEquals(View.VISIBLE, rowInfo.getVisibility());
	}

	@Test
	public void lastSmsRecipientWithoutAnySentSmsSendsNothing() throws Exception {
		// Header row only, so the sent box is empty.
		Rows.TABLES.put("sms/sent", new String[][] { { "address" } });
		Rows.serve("sms");
		QuickSendActivity activity = open(new Intent());
		message(activity, "Call me", true);
		select(activity, 1);
		assertEquals(activity.getString(R.string.last_sms_recipient_error), text(activity, R.id.tvLastSMS));
		send(activity);
		TestSupport.runNextMessageService();

		final NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for any notification, then reads the first one.
		TestSupport.await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(activity.getString(R.string.no_recipient_added), note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(activity.getString(R.string.last_sms_recipient_error), note.extras.getString(Notification.EXTRA_TEXT));
		// Nothing was sent, since there was no recipient.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void sharesThroughOtherAppsOrOneChosenApp() throws Exception {
		// Installed before the activity opens, so the spinner lists it.
		installShareTarget("com.chat");
		QuickSendActivity activity = open(new Intent());
		message(activity, "Meet here", true);
		// four fixed entries and the chat app; the app's own share screen is left out
		assertEquals(5, ((Spinner) activity.findViewById(R.id.spinnerShareType)).getCount());

		select(activity, 3);
		send(activity);
		TestSupport.runNextMessageService();
		Intent share = TestSupport.awaitStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// No package is set, so any app that takes the text can receive it.
		assertNull(share.getPackage());
		assertEquals("Meet here", share.getStringExtra(Intent.EXTRA_TEXT));

		select(activity, 4);
		send(activity);
		TestSupport.runNextMessageService();
		share = TestSupport.awaitStartedActivity();
		// Position 4 targets the installed app's package directly.
		assertEquals("com.chat", share.getPackage());
		assertEquals("Meet here", share.getStringExtra(Intent.EXTRA_TEXT));

		// the chosen app is removed before the next send: a failure notice, no crash
		shadowOf(TestSupport.app().getPackageManager()).removeActivity(new ComponentName("com.chat", "com.chat.Share"));
		// checkActivities(true) makes starting an activity with no match fail as it would on a
		// device, and the app must turn that failure into the other_apps_error notification.
		shadowOf(TestSupport.app()).checkActivities(true);
		send(activity);
		TestSupport.runNextMessageService();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.await(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> activity.getString(R.string.other_apps_error)
				.equals(n.extras.getString(Notification.EXTRA_TEXT))));
	}

	@Test
	public void buildsRecipientListFromTypedEntries() throws Exception {
		QuickSendActivity activity = open(new Intent());
		add(activity, "0701234567 \"Anna\"");
		// A number followed by a quoted name is stored as the name, %%%, then the number, and the
		// row shows the name first.
		assertEquals(Arrays.asList("Anna%%%0701234567"), activity.recipientAdapter.getItems());
		assertTrue(((TextView) list(activity).getChildAt(0).findViewById(R.id.tvNumber)).getText().toString().startsWith("Anna"));

		add(activity, "0702 \"Bo");
		// An unclosed quote is rejected with a toast, and the typed text is kept for correction.
		assertEquals(activity.getString(R.string.invalid_recipient), ShadowToast.getTextOfLatestToast());
		assertEquals("0702 \"Bo", text(activity, R.id.etPhoneNumber));
		add(activity, "0703");
		add(activity, " 0703 ");
		// Surrounding spaces are trimmed before the duplicate check, so " 0703 " matches 0703 and
		// the list stays at two rows.
		assertEquals(activity.getString(R.string.recipient_already_added), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(activity).getChildCount());
		list(activity).getChildAt(1).findViewById(R.id.btnRemove).performClick();
		assertEquals(Arrays.asList("Anna%%%0701234567"), activity.recipientAdapter.getItems());
		assertEquals(1, list(activity).getChildCount());

		message(activity, "Hi", true);
		send(activity);
		TestSupport.runNextMessageService();
		// The stored entry is sent to its number alone, without the name.
		assertEquals("0701234567", TestSupport.awaitSms().getDestinationAddress());
	}

	@Test
	public void textLeftInRecipientFieldIsAddedOrDroppedOnSend() {
		QuickSendActivity activity = open(new Intent());
		add(activity, "0701");
		type(activity, "0702");
		send(activity);
		// Text left in the field brings up a question; No sends to the list only and clears the
		// field.
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertArrayEquals(new String[] { "0701" }, TestSupport.nextStarted(MessageService.class).getStringArrayExtra("editRecipients"));
		assertEquals("", text(activity, R.id.etPhoneNumber));

		type(activity, "0703");
		send(activity);
		// Yes adds the typed number, so the service gets both.
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new String[] { "0701", "0703" }, TestSupport.nextStarted(MessageService.class).getStringArrayExtra("editRecipients"));
	}

	@Test
	public void restoresSessionAndTakesTextSharedIn() {
		// Needed so that spinner position 4 exists both in the first activity and when the session
		// is restored.
		installShareTarget("com.chat");
		ActivityController<QuickSendActivity> first = Robolectric.buildActivity(QuickSendActivity.class).setup();
		add(first.get(), "0701");
		add(first.get(), "0702");
		message(first.get(), "Hi", true);
		select(first.get(), 4);
		// Pause, stop and destroy end the first activity, and the next activity must find its
		// recipients, message, skip box and spinner position again.
		first.pause().stop().destroy();

		QuickSendActivity again = open(new Intent());
		assertEquals(Arrays.asList("0701", "0702"), again.recipientAdapter.getItems());
		assertEquals("Hi", text(again, R.id.etMessage));
		assertTrue(((CheckBox) again.findViewById(R.id.cbSkipLocation)).isChecked());
		assertEquals(4, ((Spinner) again.findViewById(R.id.spinnerShareType)).getSelectedItemPosition());

		Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
		// Text shared in replaces the message, while the restored recipients stay.
		QuickSendActivity sharedTo = open(shared);
		assertEquals("Look at this", text(sharedTo, R.id.etMessage));
		assertEquals(2, sharedTo.recipientAdapter.getCount());
	}

	@Test
	public void addsContactsFromSuggestionsAndPicker() throws Exception {
		// Anna has two phones and one email, so the contact adapter ends with 3 entries once
		// loading finishes, which the test waits for.
		Rows.TABLES.put("com.android.contacts/contacts", new String[][] { { "_id", "display_name", "has_phone_number" }, { "7", "Anna", "1" } });
		Rows.TABLES.put("com.android.contacts/data/phones", new String[][] { { "contact_id", "data1" }, { "7", "0701" }, { "7", "0702" } });
		Rows.TABLES.put("com.android.contacts/data/emails", new String[][] { { "contact_id", "data1" }, { "7", "anna@mail.example" } });
		Rows.serve("com.android.contacts");
		Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.people", "com.people.Pick"));
		// Registers an app that answers ACTION_PICK on contacts, so the add button can start a
		// pick below.
		shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(pick, picker);
		final QuickSendActivity activity = open(new Intent());

		TestSupport.await(() -> activity.contactAdapter.originalItems.size() == 3);
		AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber);
		field.requestFocus();
		field.setText("mail");
		// Filtering on "mail" leaves only the email entry.
		TestSupport.await(() -> activity.contactAdapter.getCount() == 1);
		field.showDropDown();
		// Idles the main looper so the dropdown is laid out before the key events select from it.
		ShadowLooper.idleMainLooper();
		// down to the suggestion, then Enter
		field.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// The chosen suggestion is stored as name%%%address.
		assertEquals(Arrays.asList("Anna%%%anna@mail.example"), activity.recipientAdapter.getItems());

		activity.findViewById(R.id.btnAdd).performClick();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The picker's result points at contact 7, Anna.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists all three of Anna's entries; item 1 is the number 0702, confirmed with
		// OK.
		assertEquals(3, chooser.getListView().getCount());
		shadowOf(chooser).clickOnItem(1);
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Anna%%%anna@mail.example", "Anna%%%0702"), activity.recipientAdapter.getItems());
	}

	@Test
	public void skipLocationBoxDecidesTheNoLocationWarning() {
		// A saved location exists, yet the warning below still appears when the location is not
		// skipped.
		TestSupport.useSavedLocation(59.3293, 18.0686, 20f);
		QuickSendActivity activity = open(new Intent());
		add(activity, "0701");
		message(activity, "Hi", true);
		send(activity);
		// With the skip box checked there is no warning, and the service is told to skip the
		// location.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		assertTrue(TestSupport.nextStarted(MessageService.class).getBooleanExtra("skipLocation", false));

		((CheckBox) activity.findViewById(R.id.cbSkipLocation)).setChecked(false);
		send(activity);
		// Unchecked, the warning titled no_location_service appears before anything starts.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(activity.getString(R.string.no_location_service), shadowOf(warning).getTitle().toString());
		// The neutral button still sends, now with skipLocation false.
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(TestSupport.nextStarted(MessageService.class).getBooleanExtra("skipLocation", true));
	}

	/** Stands in for the phone's SMS and contacts providers: each query gets the table whose key starts its authority and path. */
	public static class Rows extends ContentProvider {
		/**
		 * Keys are matched as prefixes of authority plus path, in insertion order, and row 0 of
		 * each table holds its column names. Projection, selection, arguments and order are
		 * ignored, so every query of a matching uri returns the whole table.
		 */
		static final Map<String, String[][]> TABLES = new LinkedHashMap<String, String[][]>();

		static void serve(String... authorities) {
			for (String authority : authorities) {
				// Each authority gets its own provider instance, and all instances read the same
				// static TABLES.
				Robolectric.buildContentProvider(Rows.class).create(authority);
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			for (Map.Entry<String, String[][]> table : TABLES.entrySet()) {
				// The first key that prefixes the uri wins, so a shorter key put in earlier would
				// hide a longer one that shares its start.
				if ((uri.getAuthority() + uri.getPath()).startsWith(table.getKey())) {
					MatrixCursor cursor = new MatrixCursor(table.getValue()[0]);
					for (int i = 1; i < table.getValue().length; i++) {
						cursor.addRow(table.getValue()[i]);
					}
					return cursor;
				}
			}
			// When no table matches, the query returns a null cursor.
			return null;
		}

		@Override
		public boolean onCreate() {
			// Returns true to report a successful create, with no state to set up.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** An installed app that takes plain-text ACTION_SEND. */
	static void installShareTarget(String pkg) {
		// The component is named pkg.Share, the name that sharesThroughOtherAppsOrOneChosenApp
		// removes for com.chat.
		ComponentName component = new ComponentName(pkg, pkg + ".Share");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// text/plain is well formed, so this checked exception cannot occur; it is turned into
			// an AssertionError instead of a throws clause.
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	static QuickSendActivity open(Intent intent) {
		// setup takes the activity through create, start, resume and making it visible.
		return Robolectric.buildActivity(QuickSendActivity.class, intent).setup().get();
	}

	static void type(Activity activity, String text) {
		((AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber)).setText(text);
	}

	/**
	 * Types into the recipient field and presses add, the same path a user takes.
	 */
	static void add(Activity activity, String text) {
		type(activity, text);
		activity.findViewById(R.id.btnAdd).performClick();
	}

	static void message(Activity activity, String text, boolean skipLocation) {
		((EditText) activity.findViewById(R.id.etMessage)).setText(text);
		((CheckBox) activity.findViewById(R.id.cbSkipLocation)).setChecked(skipLocation);
	}

	static void select(Activity activity, int shareType) {
		((Spinner) activity.findViewById(R.id.spinnerShareType)).setSelection(shareType);
		// Runs the spinner's selection callback, which is posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ListLinearLayout list(Activity activity) {
		return (ListLinearLayout) activity.findViewById(R.id.numberList);
	}

	/** Send, then Yes in the confirmation dialog. */
	static void send(QuickSendActivity activity) {
		// btnYes opens a confirmation dialog, and that dialog's positive button does the send.
		activity.findViewById(R.id.btnYes).performClick();
		TestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
	}
}
