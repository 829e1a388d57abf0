/*
 * Lets the user set up a home-screen shortcut: a share mode, recipients, a message, a label, two
 * checkboxes and an optional repeat timer. onCreate builds the views and the share-type spinner,
 * starts a background contact load that reports back through handler, and attaches the listener
 * objects, each of which holds this activity. The spinner position is read the same way in
 * updateShareFields and saveShortcut: 0 is selected people, 1 the last SMS recipient, 2 the last
 * SMS sender, 3 other apps, and 4 onward a specific installed app. The repeat fields are shared by
 * updateTimerText, onCreateDialog and saveShortcut. saveShortcut stores everything under widgetId
 * through WidgetConfigureActivity and returns a shortcut intent as the activity result.
 */
package se.garlelin.hereiam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * onNavigationItemSelected always returns false, so action-bar navigation events are never handled
 * here.
 */
public class ShortcutConfigureActivity extends SherlockActivity implements ActionBar.OnNavigationListener {
	/**
	 * Backs the numberList view; its getItems() strings are exactly what saveShortcut stores as
	 * the shortcut's numbers.
	 */
	ContactAdapter recipients;
	/**
	 * Suggestion source for the address field; onCreate creates it empty and attaches it before
	 * the loader thread starts.
	 */
	ContactSuggestionAdapter contactAdapter;
	/**
	 * Assigned once in onCreate from AppInitializer.nextWidgetId; every save call in saveShortcut
	 * and the shortcut intent's "appWidgetId" extra use this key.
	 */
	int widgetId;

	/**
	 * Static, so it is shared by every instance of this activity; it stays null unless analytics
	 * is enabled, and onDestroy checks for that.
	 */
	private static GoogleAnalyticsTracker analyticsTracker;
	private ShareTypeAdapter shareTypeAdapter;

	/**
	 * Repeat count shown in the timer text; 0 prints the repeat marker without a count.
	 */
	int repeatCount;

	private TimerDialog repeatDialog;

	private boolean contactsLoading = false;

	/**
	 * Set by loadContacts when the contact scan fails partway.
	 */
	boolean contactsFailed = false;

	/**
	 * Handed to the TimerDialog built in onCreateDialog.
	 */
	private TimeSelectionCallback timeSetCallback = new ShortcutTimeListener(
			this);

	/**
	 * Repeat time, read by updateTimerText, onCreateDialog and saveShortcut; 0 hours with 0
	 * minutes is refused by saveShortcut while repeat is enabled.
	 */
	int repeatHours;
	int repeatMinutes;
	boolean repeatEnabled;

	/**
	 * Formats the repeat time as zero-padded HH:MM and adds the repeat marker when repeat is on.
	 * For example, 2 hours, 5 minutes, enabled, count 3 gives "02:05 (" + repeat_short + " x 3)";
	 * with count 0 the " x 3" part is left out.
	 */
	void updateTimerText() {
		final TextView timer = (TextView) findViewById(R.id.tvTimer);

		String text = (repeatHours < 10 ? "0" : "") + repeatHours + ":"
				+ (repeatMinutes < 10 ? "0" : "") + repeatMinutes;

		if (repeatEnabled) {
			String repeatText = getString(R.string.repeat_short);
			if (repeatCount == 0) {
				text += " (" + repeatText + ")";
			} else {
				text += " (" + repeatText + " x " + repeatCount + ")";
			}
		}

		timer.setText(text);
	}

	/**
	 * Shows a multi-choice dialog of one contact's addresses, titled with the contact name. The
	 * same selected array is handed to the dialog and to SendToSelectedListener, along with the
	 * name and the address list.
	 */
	private void showAddressChoice(String name, List addresses) {
		boolean[] selected = new boolean[addresses.size()];

		for (int i = 0; i < selected.length; ++i) {
			selected[i] = false;
		}

		// With only one address it is pre-checked, so the user can confirm with a single tap.
		if (selected.length == 1) {
			selected[0] = true;
		}

		CharSequence[] charAddresses = new CharSequence[addresses.size()];

		for (int i = 0; i < addresses.size(); ++i) {
			// The list holds the trimmed Strings collected in onActivityResult, so each item casts
			// to CharSequence.
			charAddresses[i] = (CharSequence) (addresses.get(i));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMultiChoiceItems(charAddresses, selected,
				new ShortcutMultiChoiceListener(this));
		builder.setTitle(name);
		builder.setCancelable(true);

		builder.setPositiveButton(getText(R.string.general_ok),
				new SendToSelectedListener(this, selected, name, addresses));
		builder.setNegativeButton(getText(R.string.general_cancel),
				new DismissClickListener(this));

		builder.show();

	}

	/**
	 * Shows or hides the recipient views and picks the hint texts for the current spinner
	 * position. The selected-people case is the final else, so it also covers position -1, when
	 * nothing is selected. Every text hint has a message variant and a location variant, chosen by
	 * the skip-location checkbox.
	 */
	void updateShareFields() {
		final Spinner shareType = (Spinner) findViewById(R.id.spinnerShareType);
		final CheckBox skipLocation = (CheckBox) findViewById(R.id.cbSkipLocation);
		final EditText message = (EditText) findViewById(R.id.etMessage);
		final boolean recipientOfLastSms = shareType.getSelectedItemPosition() == 1;
		final boolean senderOfLastSms = shareType.getSelectedItemPosition() == 2;
		final boolean toOtherApps = shareType.getSelectedItemPosition() == 3;
		final boolean toSpecificApp = shareType.getSelectedItemPosition() > 3;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final boolean SKIP_LOCATION = skipLocation.isChecked();

		final TextView last_sms = (TextView) findViewById(R.id.tvLastSMS);
		final TextView share_info = (TextView) findViewById(R.id.tvShareInfo);
		final ListLinearLayout numberList = (ListLinearLayout) findViewById(R.id.numberList);
		final AutoCompleteTextView addressText = (AutoCompleteTextView) findViewById(R.id.etPhoneNumber);

		final ImageButton addButton = (ImageButton) findViewById(R.id.btnAdd);

		final View separator = findViewById(R.id.llSeparator2);

		final RelativeLayout rlRecipients = (RelativeLayout) findViewById(R.id.rlRecipients);

		final TextView numberListLabel = (TextView) findViewById(R.id.tvNumberList);

		final ImageButton lastSmsInfo = (ImageButton) findViewById(R.id.btnInfo);

		// Hidden at the start of every call; only the branches with a known last contact and SMS
		// disabled make it visible again.
		lastSmsInfo.setVisibility(View.GONE);

		lastSmsInfo.setOnClickListener(new SmsDisabledClickListener2(this));

		if (recipientOfLastSms) {
			// The "enable_sms" preference defaults to false, so until it is set the last contact
			// is shown struck through and disabled.
			final boolean REPLY_TO_MESSAGE = prefs
					.getBoolean("enable_sms", false);
			share_info.setText(SKIP_LOCATION ? getText(R.string.share_last_sms_recipient_message_hint)
					: getText(R.string.share_last_sms_recipient_location_hint));
			last_sms.setVisibility(View.VISIBLE);
			numberList.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			addressText.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
			rlRecipients.setVisibility(View.VISIBLE);
			numberListLabel.setVisibility(View.VISIBLE);
			numberListLabel.setText(getText(R.string.last_sms_recipient_label));

			// The contact is rendered as HTML: a blank label shows only the bold detail, and a
			// label "Ann" with detail "555" gives "<strong>Ann</strong><br /><small>555</small>".
			LabelPair lastRecipient = AppInitializer.getLastSmsRecipient(ShortcutConfigureActivity.this);

			String recipientText = "";
			if (lastRecipient != null) {
				if (lastRecipient.getLabel() == null || lastRecipient.getLabel().trim().length() == 0) {
					recipientText = "<strong>" + lastRecipient.getDetail() + "</strong>";
				} else {
					recipientText = "<strong>" + lastRecipient.getLabel() + "</strong>"
							+ "<br /><small>" + lastRecipient.getDetail() + "</small>";
				}

				if (REPLY_TO_MESSAGE) {
					// Clearing the flag with AND-NOT undoes a strike-through set by an earlier
					// call, since the same TextView is reused across mode changes.
					last_sms.setPaintFlags(last_sms.getPaintFlags()
							& (~(Paint.STRIKE_THRU_TEXT_FLAG)));
					last_sms.setEnabled(true);
				} else {
					lastSmsInfo.setVisibility(View.VISIBLE);
					last_sms.setPaintFlags(last_sms.getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
					last_sms.setEnabled(false);
				}
			} else {
				// With no known last recipient, only the error text is set; the info button stays
				// hidden and the enabled state is left as it was.
				recipientText = getText(R.string.last_sms_recipient_error)
						.toString();
			}
			last_sms.setText(Html.fromHtml(recipientText));
		} else if (senderOfLastSms) {
			final boolean REPLY_TO_MESSAGE = prefs
					.getBoolean("enable_sms", false);
			share_info.setText(SKIP_LOCATION ? getText(R.string.share_last_sms_sender_message_hint)
					: getText(R.string.share_last_sms_sender_location_hint));
			last_sms.setVisibility(View.VISIBLE);
			numberList.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			addressText.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
			rlRecipients.setVisibility(View.VISIBLE);
			numberListLabel.setVisibility(View.VISIBLE);
			numberListLabel.setText(getText(R.string.last_sms_sender_label));

			LabelPair lastSender = AppInitializer.getLastSmsSender(ShortcutConfigureActivity.this);

			String recipientText = "";
			if (lastSender != null) {
				if (lastSender.getLabel() == null || lastSender.getLabel().trim().length() == 0) {
					recipientText = "<strong>" + lastSender.getDetail() + "</strong>";
				} else {
					recipientText = "<strong>" + lastSender.getLabel() + "</strong>"
							+ "<br /><small>" + lastSender.getDetail() + "</small>";
				}

				if (REPLY_TO_MESSAGE) {
					last_sms.setPaintFlags(last_sms.getPaintFlags()
							& (~(Paint.STRIKE_THRU_TEXT_FLAG)));
					last_sms.setEnabled(true);
				} else {
					lastSmsInfo.setVisibility(View.VISIBLE);
					last_sms.setPaintFlags(last_sms.getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
					last_sms.setEnabled(false);
				}
			} else {
				recipientText = getText(R.string.last_sms_sender_error)
						.toString();
			}
			last_sms.setText(Html.fromHtml(recipientText));
		} else if (toOtherApps) {
			share_info.setText(SKIP_LOCATION ? getText(R.string.share_other_apps_message_hint)
					: getText(R.string.share_other_apps_location_hint));
			last_sms.setVisibility(View.GONE);
			numberList.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			addressText.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
			rlRecipients.setVisibility(View.GONE);
			numberListLabel.setVisibility(View.GONE);
		} else if (toSpecificApp) {
			// Positions above 3 index the sorted share apps that onCreate appended after the four
			// fixed items; a null item or name leaves the info text empty.
			ContactItem item = (ContactItem) (shareTypeAdapter
					.getItem(shareType.getSelectedItemPosition()));

			if (item == null || item.getName() == null) {
				share_info.setText("");
			} else {
				share_info.setText((SKIP_LOCATION ? getText(R.string.share_specific_app_message_hint)
						: getText(R.string.share_specific_app_location_hint))
						+ " " + item.getName() + ".");
			}
			last_sms.setVisibility(View.GONE);
			numberList.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			addressText.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
			rlRecipients.setVisibility(View.GONE);
			numberListLabel.setVisibility(View.GONE);
		} else {
			// Selected-people mode shows the address field, the add button and the recipient list.
			share_info.setText(SKIP_LOCATION ? getText(R.string.share_selected_people_message_hint)
					: getText(R.string.share_selected_people_location_hint));
			last_sms.setVisibility(View.GONE);
			numberList.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
			addressText.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
			rlRecipients.setVisibility(View.VISIBLE);
			numberListLabel.setVisibility(View.VISIBLE);
			numberListLabel.setText(getText(R.string.recipients_label));
		}

		// The message hint gains the parenthetical message_hint only when location is included.
		message.setHint(getString(R.string.message)
				+ (SKIP_LOCATION ? "" : " (" + getString(R.string.message_hint) + ")"));

	}

	/**
	 * Created at field initialisation, so it exists before onCreate hands it to
	 * ContactLoaderThread.
	 */
	final Handler handler = new ContactLoadHandler(this);

	/**
	 * Runs on ContactLoaderThread, off the UI thread. Each phone number and each email becomes its
	 * own LabelPair, so one contact can give several entries. Any failure outside the per-contact
	 * phone query sets contactsFailed and returns what was collected so far.
	 */
	final ArrayList loadContacts() {
		ArrayList cleanContacts = new ArrayList();

		Cursor phones = null;
		Cursor emails = null;
		Cursor cursor = null;
		try {

			String id = ContactsContract.Contacts._ID;
			String display_name = ContactsContract.Contacts.DISPLAY_NAME;
			String has_phones = ContactsContract.Contacts.HAS_PHONE_NUMBER;

			String contact_id = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
			String phone_number = ContactsContract.CommonDataKinds.Phone.NUMBER;

			String email_contact_id = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
			String email_address = ContactsContract.CommonDataKinds.Email.DATA;

			// A null selection queries every contact.
			String filter = null;

			cursor = getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, new String[] { id,
							display_name, has_phones }, filter, null, null);

			while (cursor.moveToNext()) {
				String contactId = cursor.getString(cursor
						.getColumnIndex(id));

				String name = cursor
						.getString(cursor
								.getColumnIndex(display_name));
				// HAS_PHONE_NUMBER is parsed as an int; a null or non-numeric value throws into
				// the outer catch, which ends the whole scan with contactsFailed set.
				if (Integer
						.parseInt(cursor.getString(cursor
								.getColumnIndex(has_phones))) > 0) {

					// Get all phone numbers.

					try {
						// Phone numbers are checked only for empty strings and are stored
						// untrimmed, and no duplicates are removed.
						phones = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										new String[] { contact_id,
												phone_number },
										contact_id + " = " + contactId, null,
										null);
						while (phones.moveToNext()) {
							String phoneNumber = phones
									.getString(phones
											.getColumnIndex(phone_number));
							if (phoneNumber != null
									&& phoneNumber.length() != 0) {
								cleanContacts
										.add(new LabelPair(name, phoneNumber));
							}
						}
					} catch (Exception e) {
					} finally {
						if (phones != null && !phones.isClosed()) {
							phones.close();
						}
					}
				}

				try {
					// The email query has no catch of its own, so a failure here ends the scan
					// through the outer catch, unlike a phone failure.
					emails = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									new String[] { email_contact_id,
											email_address },
									email_contact_id + " = " + contactId, null,
									null);
					while (emails.moveToNext()) {
						String email = emails.getString(emails
								.getColumnIndex(email_address));

						// Emails are tested after trimming but stored as read.
						if (email != null && email.trim().length() != 0) {
							cleanContacts.add(new LabelPair(name, email));
						}
					}
				} finally {
					if (emails != null && !emails.isClosed()) {
						emails.close();
					}
				}
			}
		} catch (Exception e) {
			contactsFailed = true;
		} finally {
			// The contact cursor is closed on every path; the per-contact cursors are closed in
			// their own finally blocks.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return cleanContacts;
	}

	/**
	 * Checks run in order, and each failing one stops before anything is saved. First, repeat
	 * enabled at 00:00 shows a warning. Next, in selected-people mode, text still in the address
	 * field opens a yes/cancel/no question. Last, an empty recipient list at position 0 or -1
	 * shows a toast. Only when all checks pass are the settings written and the activity finished
	 * with RESULT_OK.
	 */
	final void saveShortcut() {
		final boolean REPEAT_INVALID = repeatEnabled && repeatHours == 0
				&& repeatMinutes == 0;

		if (REPEAT_INVALID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setTitle(getText(R.string.repeat_invalid_time));
			builder.setMessage(getText(R.string.repeat_invalid_time_info));
			builder.setPositiveButton(getText(R.string.general_ok), null);
			builder.show();
		} else {
			final AutoCompleteTextView nrView = (AutoCompleteTextView) findViewById(R.id.etPhoneNumber);
			final Spinner shareType = (Spinner) findViewById(R.id.spinnerShareType);

			// Only selected-people mode (position 0) asks about text left in the address field;
			// the other modes ignore that field.
			if (shareType.getSelectedItemPosition() == 0
					&& nrView.getText().toString().trim().length() != 0) {
				String entry = nrView.getText().toString().trim();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getText(R.string.recipient_field_not_empty_header));
				builder.setMessage(getString(
						R.string.recipient_field_not_empty_question).replace(
						"$1", entry));
				builder.setCancelable(false);
				builder.setIcon(R.drawable.ic_dialog_alert);

				builder.setPositiveButton(getText(R.string.general_yes),
						new ShortcutOkClickListener(this));
				builder.setNeutralButton(getText(R.string.general_cancel),
						new NoOpClickListener(this));
				builder.setNegativeButton(getText(R.string.general_no),
						new ClearPhoneNumberListener(this));
				builder.show();
			} else {
				List recipientList = recipients.getItems();

				final EditText message = (EditText) findViewById(R.id.etMessage);
				final EditText label = (EditText) findViewById(R.id.etLabel);
				final CheckBox confirmSend = (CheckBox) findViewById(R.id.cbConfirm);
				final CheckBox skipLocation = (CheckBox) findViewById(R.id.cbSkipLocation);

				String messageText = message.getText().toString();

				int shareTypePosition = shareType.getSelectedItemPosition();

				// Positions above 0 need no recipient list, so an empty list is saved as an empty
				// numbers array.
				if (recipientList.isEmpty() && shareTypePosition <= 0) {
					Toast.makeText(this, getText(R.string.no_recipient_added),
							Toast.LENGTH_SHORT).show();
				} else {
					final boolean recipientOfLastSms = shareType
							.getSelectedItemPosition() == 1;
					final boolean senderOfLastSms = shareType
							.getSelectedItemPosition() == 2;
					final boolean toOtherApps = shareType
							.getSelectedItemPosition() == 3;
					final boolean toSpecificApp = shareType
							.getSelectedItemPosition() > 3;

					// All four mode flags are written each time, so at most one is true; position
					// 0 stores all four as false.
					WidgetConfigureActivity.saveLastSmsRecipient(this, widgetId,
							recipientOfLastSms);
					WidgetConfigureActivity.saveLastSmsSender(this, widgetId,
							senderOfLastSms);

					WidgetConfigureActivity.saveShareOther(this, widgetId, toOtherApps);
					WidgetConfigureActivity.saveShareSpecific(this, widgetId, toSpecificApp);

					if (toSpecificApp) {
						ContactItem item = (ContactItem) (shareTypeAdapter
								.getItem(shareType.getSelectedItemPosition()));
						// The stored item is the one built in loadShareApps, with the activity
						// class name as description and the package name as subtitle.
						WidgetConfigureActivity.saveSpecificApp(this, widgetId, item);
					}

					// Entries keep the form addRecipient gave them, so some are stored as
					// Name%%%address.
					String[] numbers = (String[]) recipientList
							.toArray(new String[recipientList.size()]);

					String labelText = label.getText().toString();
					// A blank label falls back to shortcut_text, and that same text becomes the
					// shortcut's visible name below.
					if (labelText == null || labelText.trim().length() == 0) {
						labelText = getText(R.string.shortcut_text).toString();
					}

					WidgetConfigureActivity.saveMessage(this, widgetId, messageText);
					WidgetConfigureActivity.saveNumbers(this, widgetId, numbers);

					WidgetConfigureActivity.saveLabel(this, widgetId, labelText);
					WidgetConfigureActivity.saveConfirm(this, widgetId, confirmSend.isChecked());
					WidgetConfigureActivity.saveSkipLocation(this, widgetId,
							skipLocation.isChecked());

					// Interval in milliseconds; for example, 1 hour 30 minutes gives 3,600,000 +
					// 1,800,000 = 5,400,000.
					long repeatTimeInterval = (long) (repeatHours * 60 * 60 * 1000)
							+ (repeatMinutes * 60 * 1000);

					WidgetConfigureActivity.saveTimer(this, widgetId,
							repeatTimeInterval);
					WidgetConfigureActivity.saveRepeat(this, widgetId, repeatEnabled);
					WidgetConfigureActivity.saveRepeatCount(this, widgetId,
							repeatCount);

					// The shortcut opens ShortcutActivity with a custom action, and the widget id
					// extra lets it load the settings saved above.
					Intent shortcutIntent = new Intent(this,
							ShortcutActivity.class);
					shortcutIntent.setAction("se.garlelin.hereiam.SHORTCUT");
					shortcutIntent.putExtra("appWidgetId",
							widgetId);
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shortcutIntent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					shortcutIntent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

					// The result uses the launcher's shortcut extras: the intent to launch, the
					// name and an icon resource.
					Intent intent = new Intent();
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
							shortcutIntent);
					intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, labelText);
					intent.putExtra(
							Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(
									getApplicationContext(),
									R.drawable.ic_launcher_shortcut));

					// The result must be set before finish so the caller receives it.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	/**
	 * Lists activities that accept a plain-text ACTION_SEND. Intent resolution ignores the subject
	 * and text extras; only the action and the MIME type decide the matches.
	 */
	private List loadShareApps() {
		ArrayList items = new ArrayList();

		PackageManager pm = getPackageManager();

		Intent testIntent = new Intent(Intent.ACTION_SEND);
		testIntent.setType("text/plain");
		testIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
		testIntent.putExtra(Intent.EXTRA_TEXT, "message");

		List list = pm.queryIntentActivities(testIntent, 0);

		if (list != null && !list.isEmpty()) {
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				ResolveInfo info = (ResolveInfo) iter.next();
				if (info.activityInfo != null) {
					String packageName = info.activityInfo.packageName;
					// Any package whose name contains this app's package string is left out, so
					// the app never offers itself.
					if (packageName != null && !packageName.contains("se.garlelin.hereiam")) {
						// Each app becomes a ContactItem with its label and icon, the activity
						// class name as description and the package name as subtitle; no matches
						// give an empty list.
						ContactItem item = new ContactItem(info.loadLabel(pm)
								.toString(), info.loadIcon(pm));
						item.setDescription(info.activityInfo.name);
						item.setSubtitle(info.activityInfo.packageName);
						items.add(item);
					}
				}
			}
		}

		return items;
	}

	/**
	 * Static so the click, editor and text listeners can call it with the activity. `addr "Name"`
	 * is stored as Name%%%addr. For example, `555 123 "Ann"` becomes "Ann%%%555 123". A blank
	 * field opens the contact picker instead.
	 */
	static void addRecipient(ShortcutConfigureActivity activity) {
		final AutoCompleteTextView nrView = (AutoCompleteTextView) activity
				.findViewById(R.id.etPhoneNumber);

		String entry = nrView.getText().toString();

		if (entry != null && entry.trim().length() != 0) {
			// An entry of the form  address "Name"  is stored as Name%%%address
			if (entry.contains("\"")) {
				// A single quote mark is rejected, and the method returns before the field is
				// cleared, so the user can correct the entry.
				if (entry.indexOf("\"") == entry.lastIndexOf("\"")) {
					Toast.makeText(activity,
							activity.getText(R.string.invalid_recipient),
							Toast.LENGTH_SHORT).show();
					return;
				}

				int first = entry.indexOf("\"");
				int last = entry.lastIndexOf("\"");

				if (first != -1 && last != -1) {
					// Text after the last quote is dropped: x "Bo" y gives address "x" and name
					// "Bo", stored as "Bo%%%x".
					String address = entry.substring(0, first).trim();
					String name = entry.substring(first + 1, last).trim();
					entry = name + "%%%" + address;
				}
			}

			// addNumber returns false for an entry already in the list, and the list stays
			// unchanged.
			if (!activity.recipients.addNumber(entry)) {
				Toast.makeText(activity,
						activity.getText(R.string.recipient_already_added),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// Request code 1 here matches the only case handled in onActivityResult.
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			List list = activity.getPackageManager().queryIntentActivities(
					intent, 0);

			// The picker is started only if some activity can handle it; otherwise a toast is
			// shown.
			if (list != null && list.size() != 0) {
				activity.startActivityForResult(intent, 1);
			} else {
				Toast.makeText(activity,
						activity.getText(R.string.no_contact_app_found),
						Toast.LENGTH_SHORT).show();
			}
		}

		// The field is cleared on every path except the single-quote rejection.
		nrView.setText("");
	}

	/**
	 * The only writer of contactsLoading.
	 */
	public final void setContactsLoading(boolean contactsLoading) {
		this.contactsLoading = contactsLoading;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();

					if (uri != null) {
						List addresses = new ArrayList();

						Cursor cursor = null;
						Cursor phones = null;
						Cursor emails = null;

						// Stays empty if the contact row is missing, though the name is only used
						// once a row has been read.
						String name = "";

						try {
							cursor = getContentResolver().query(uri, null, null,
									null, null);
							if (cursor.moveToFirst()) {

								final String contactId = cursor
										.getString(cursor
												.getColumnIndex(ContactsContract.Contacts._ID));

								String display_name = cursor
										.getString(cursor
												.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
								name = display_name;

								if (Integer
										.parseInt(cursor.getString(cursor
												.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
									// Get all phone numbers.
									try {
										// Phone and email query failures are swallowed, so the
										// dialog still opens with whatever was gathered.
										phones = getContentResolver()
												.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
														null,
														ContactsContract.CommonDataKinds.Phone.CONTACT_ID
																+ " = "
																+ contactId,
														null, null);
										while (phones.moveToNext()) {
											String number = phones
													.getString(phones
															.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

											if (number != null
													&& number.length() != 0
													&& !addresses
															.contains(number
																	.trim())) {
												addresses.add(number.trim());
											}
										}
									} catch (Exception e) {
									} finally {
										if (phones != null
												&& !phones.isClosed()) {
											try {
												phones.close();
											} catch (Exception e) {
											}
										}
									}
								}
								try {
									emails = getContentResolver()
											.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
													null,
													ContactsContract.CommonDataKinds.Email.CONTACT_ID
															+ " = "
															+ contactId, null,
													null);
									while (emails.moveToNext()) {
										String address = emails
												.getString(emails
														.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
										if (address != null
												&& address.trim().length() != 0
												&& !addresses.contains(address
														.trim())) {
											addresses.add(address.trim());
										}
									}
								} catch (Exception e) {
								} finally {
									if (emails != null && !emails.isClosed()) {
										emails.close();
									}
								}
								if (!addresses.isEmpty()) {
									showAddressChoice(name, addresses);
								} else {
									Toast.makeText(this,
											getText(R.string.no_email_or_phone),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(this,
										getText(R.string.no_email_or_phone),
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(this,
									getText(R.string.failed_to_load_contact),
									Toast.LENGTH_SHORT).show();
						} finally {
							if (cursor != null && !cursor.isClosed()) {
								try {
									cursor.close();
								} catch (Exception e) {
								}
							}
						}
					}
				} else {
					Toast.makeText(this,
							getText(R.string.failed_to_load_contact),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		List recipientList = recipients.getItems();

		final EditText message = (EditText) findViewById(R.id.etMessage);
		final EditText label = (EditText) findViewById(R.id.etLabel);

		String messageText = message.getText().toString();
		String labelText = label.getText().toString();

		boolean dataEntered = false;

		if (messageText != null && messageText.trim().length() > 0) {
			dataEntered = true;
		} else if (labelText != null && labelText.trim().length() > 0) {
			dataEntered = true;
		} else if (recipientList.size() != 0) {
			dataEntered = true;
		}

		if (dataEntered) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.save_changes_question));
			builder.setCancelable(false);
			builder.setIcon(R.drawable.ic_dialog_alert);

			builder.setPositiveButton(getText(R.string.general_yes),
					new ShortcutCancelListener(this));
			builder.setNeutralButton(getText(R.string.general_cancel),
					new NoOpClickListener2(this));
			builder.setNegativeButton(getText(R.string.general_no),
					new FinishActivityListener(this));
			builder.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppInitializer.initialize(getBaseContext());

		setTitle(getText(R.string.create_shortcut));

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Analytics is on unless the preference is set to false, and any exception from the
		// tracker is swallowed so setup continues.
		boolean USE_ANALYTICS = prefs.getBoolean("enable_analytics", true);

		this.widgetId = AppInitializer.nextWidgetId(this);

		if (USE_ANALYTICS) {
			try {
				analyticsTracker = GoogleAnalyticsTracker.getInstance();

				analyticsTracker.setSampleRate(100);

				try {
					String versionName = getPackageManager().getPackageInfo(
							this.getPackageName(), 0).versionName;
					analyticsTracker.setProductVersion("HereIAm", versionName);
				} catch (PackageManager.NameNotFoundException e) {
					analyticsTracker.setProductVersion("HereIAm", "N/A");
				}

				analyticsTracker.startNewSession("UA-00000000-0", this);
				analyticsTracker.trackPageView("/ConfigureShortcut");
				analyticsTracker.dispatch();
			} catch (Exception e) {
			}
		}

		setContentView(R.layout.shortcut_config);

		try {
			// In order to show overflow button in ActionBar for all devices:

			ViewConfiguration config = ViewConfiguration.get(this);

			// If the private field is missing or inaccessible, the exception is ignored and the
			// menu-key behaviour stays as the platform sets it.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");

			if (menuKeyField != null) {

				menuKeyField.setAccessible(true);

				menuKeyField.setBoolean(config, false);

			}

		} catch (Exception ex) {
		}

		ImageButton addButton = (ImageButton) findViewById(R.id.btnAdd);

		recipients = new ContactAdapter(this);

		ListLinearLayout numbers = (ListLinearLayout) findViewById(R.id.numberList);

		numbers.setAdapter(recipients);

		addButton.setImageResource(R.drawable.ic_menu_friendslist);

		AutoCompleteTextView nrText = (AutoCompleteTextView) findViewById(R.id.etPhoneNumber);

		nrText.addTextChangedListener(new PhoneNumberTextWatcher(this, addButton));
		nrText.setOnItemClickListener(new ContactItemClickListener(this));
		nrText.setOnEditorActionListener(new EnterKeyListener(this));

		LinearLayout llTimer = (LinearLayout) findViewById(R.id.llTimer);

		llTimer.setOnClickListener(new ShowDialogClickListener2(this));

		contactAdapter = new ContactSuggestionAdapter(this,
				new ArrayList());

		nrText.setAdapter(contactAdapter);

		Thread t = new ContactLoaderThread(this, handler);

		t.start();

		final Spinner shareType = (Spinner) findViewById(R.id.spinnerShareType);

		// The first four string-array entries become the fixed items at positions 0 to 3, in the
		// order the position checks in updateShareFields and saveShortcut expect.
		String[] shareArray = getResources().getStringArray(
				R.array.shareTypes);

		ArrayList shareList = new ArrayList();

		ContactItem smsAndEmail = new ContactItem(
				shareArray[0],
				getResources().getDrawable(R.drawable.sms_and_mail));

		ContactItem recipientOfLastSMS = new ContactItem(
				shareArray[1],
				getResources().getDrawable(R.drawable.sms_send));

		ContactItem senderOfLastSMS = new ContactItem(
				shareArray[2],
				getResources().getDrawable(R.drawable.sms_rec));

		ContactItem toOtherApps = new ContactItem(
				shareArray[3],
				getResources().getDrawable(R.drawable.droid));

		shareList.add(smsAndEmail);
		shareList.add(recipientOfLastSMS);
		shareList.add(senderOfLastSMS);
		shareList.add(toOtherApps);

		shareTypeAdapter = new ShareTypeAdapter(this, shareList);

		// Installed share apps are sorted with ShareTypeComparator and appended after the fixed
		// items, so they take positions 4 and up.
		List shareApps = loadShareApps();
		Collections.sort(shareApps, new ShareTypeComparator());

		shareTypeAdapter.addAll(shareApps);

		shareType.setAdapter(shareTypeAdapter);

		addButton.setOnClickListener(new ShortcutSendClickListener(this));

		CheckBox cb = (CheckBox) findViewById(R.id.cbSkipLocation);

		cb.setOnCheckedChangeListener(new ShortcutCheckedListener(this));

		shareType.setOnItemSelectedListener(new ShortcutSpinnerListener(this));

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			repeatDialog = new TimerDialog(this, timeSetCallback, repeatHours,
					repeatMinutes, repeatEnabled, repeatCount);
			return repeatDialog;
		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps repeated calls from adding duplicate items.
		menu.clear();

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.widget_menu, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		// The tracker is null when analytics was never enabled.
		if (analyticsTracker != null) {
			analyticsTracker.stopSession();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		// Before Honeycomb the hardware menu key opens the
		// ActionBarSherlock options menu.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && keyCode == KeyEvent.KEYCODE_MENU) {
			getSherlock().dispatchOpenOptionsMenu();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onNavigationItemSelected(int i, long l) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save runs the same checks as saveShortcut always does, help opens FragmentTabsPager, and
		// settings opens HereIAmActivity; other items fall through as unhandled.
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.itemSave:
			saveShortcut();
			result = true;
			break;
		case R.id.itemHelp:
			Intent intent = new Intent(this, FragmentTabsPager.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			result = true;
			break;
		case R.id.itemSettings:
			startActivity(new Intent(this, HereIAmActivity.class));
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		// Refreshes the recipient list, share fields and timer text so they match state changed
		// while the activity was paused.
		super.onResume();
		recipients.notifyDataSetChanged();
		updateShareFields();
		updateTimerText();
	}
}
