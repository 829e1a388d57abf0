/*
 * Shows a widget's preset message, recipients and timer so the user can confirm, edit and send
 * them. onCreate loads the widget's settings by widget id, fills the recipient adapter, and picks
 * one recipient display: the last SMS recipient, the last SMS sender, sharing to other apps, or a
 * manual recipient list. setEditMode switches between read-only and editable views. Edit mode can
 * add typed numbers, or contacts picked through onActivityResult and showRecipientChooser.
 * sendMessage validates the input, then sends the launching intent to MessageService, or to
 * TimerService when a timer is set.
 */
package se.garlelin.hereiam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity that lets the user confirm, edit and send a message from a widget.
 */
public class ConfirmActivity extends SherlockActivity {



	/**
	 * Holds the recipients currently shown. setEditMode(false) empties it and refills it from
	 * recipients, so edits made in edit mode are lost on undo.
	 */
	ContactAdapter adapter;

	/**
	 * Copy of the adapter's entries taken once in onCreate after the widget's numbers are loaded.
	 * It is the state that leaving edit mode restores.
	 */
	List recipients;

	/**
	 * Message loaded from the widget settings, or "" if none. setEditMode(false) writes it back
	 * into the message field.
	 */
	String originalMessage;
	
	/**
	 * Starts false. It is set true in onCreate only for one special widget id.
	 */
	boolean editMode = false;
	
	/**
	 * The intent that started this activity. sendMessage reuses it, changing its target class,
	 * action and extras instead of building a new intent.
	 */
	Intent intent;



	/**
	 * Read from the widget id extra, or else parsed from the action suffix. It keys every
	 * per-widget setting read here.
	 */
	int widgetId;

	/**
	 * Timer delay. When both hours and minutes are zero, the message is sent at once without a
	 * timer.
	 */
	int hours;
	int minutes;
	boolean repeat;
	/**
	 * Count shown in the timer label. Zero shows the repeat marker without a count.
	 */
	int numRepeats;
	
	// "dynamic" recipients
	boolean useLastSmsRecipient;
	/**
	 * Together with useLastSmsRecipient, these flags mark dynamic recipients. If any is true, the
	 * manual recipient list is hidden, and sendMessage skips its empty-list and typed-number
	 * checks.
	 */
	boolean useLastSmsSender;
	boolean shareOther;
	boolean shareSpecific;
	
	/**
	 * Loaded in onCreate only when its mode flag is set; otherwise it stays null and is put into
	 * the send intent as null.
	 */
	LabelPair lastRecipient;
	LabelPair lastSender;


	/**
	 * Receives the values chosen in the TimerDialog built by onCreateDialog.
	 */
	private TimeSelectionCallback dialogCallback = new ConfirmTimeListener(this);



	/**
	 * Updates the timer label according to the current values for hours, minutes,
	 * number of repeats set by the user. 
	 */
	final void updateTimerLabel() {
		TextView tvTimer = (TextView) findViewById(R.id.tvTimer);

		// Zero-pads both parts, e.g. hours 2, minutes 5 gives "02:05".
		String timerLabel = (hours<10?"0":"")+hours+":"
		+(minutes<10?"0":"")+minutes;

		if (repeat) {
			// This local String shadows the boolean field repeat inside the block.
			String repeat = getString(R.string.repeat_short);

			// E.g. with numRepeats 3 the label becomes "02:05 (R x 3)", where R is the
			// repeat_short text; with 0 it is "02:05 (R)".
			if (numRepeats==0) {
				timerLabel += " ("+repeat+")";
			} else {
				timerLabel += " ("+repeat+" x "+numRepeats+")";
			}
		}

		tvTimer.setText(timerLabel);

	}



	/**
	 * Displays a dialog that lets the user choose which of a contact's phone
	 * numbers and e-mail addresses to add as recipients.
	 */
	private void showRecipientChooser(String displayName, final List addresses) {

		// One flag per entry in addresses, in the same order. The dialog ticks and unticks these
		// flags, and the OK listener reads them.
		final boolean[] checkBoxArray = new boolean[addresses.size()];
		for (int i=0; i<checkBoxArray.length; i++) {
			checkBoxArray[i] = false;
		}
		// If there is only one number, choose that one by default
		if (checkBoxArray.length == 1) {
			// Pre-ticks the only entry so the user can confirm with OK alone.
			checkBoxArray[0] = true;
		}

		CharSequence[] items = new CharSequence[addresses.size()];

		for (int i=0; i<addresses.size(); i++) {
			// Each entry is cast to CharSequence, so addresses must hold strings or other
			// CharSequences.
			items[i] = (CharSequence) addresses.get(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMultiChoiceItems(items, checkBoxArray, new ConfirmMultiChoiceListener(this));


		builder.setTitle(displayName);
		builder.setCancelable(true);
		// The OK listener receives the same checkBoxArray the dialog ticks, so it sees the final
		// choices.
		builder.setPositiveButton(getString(R.string.general_ok), new ConfirmContactSelectionListener(this, checkBoxArray, displayName, addresses));

		builder.setNegativeButton(getString(R.string.general_cancel), new ConfirmEmptyClickListener(this));

		builder.show();

	} 




	/**
	 * Sets the display of the message/recipients componentes according to the mode the
	 * user is in (edit or not edit mode).
	 */
	final void setEditMode(boolean editMode) {

		EditText etMessage = (EditText) findViewById(R.id.etMessage);
		Button btnEdit = (Button) findViewById(R.id.btnEdit);
		
		// True only when no dynamic recipient mode is set, so this method depends on those flags
		// being loaded first.
		boolean static_phones = !(useLastSmsRecipient || useLastSmsSender || shareOther || shareSpecific);

		// Lets list rows offer removal only in edit mode.
		adapter.setRemovable(editMode);	
		adapter.notifyDataSetChanged();

		if (!editMode) {

			btnEdit.setText(getString(R.string.general_edit));


			findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
			// Leaving edit mode always hides the add button and the number field, even for a
			// static recipient list.
			findViewById(R.id.btnAdd).setVisibility(View.GONE);


			AutoCompleteTextView etPhoneNumber = (AutoCompleteTextView) findViewById(R.id.etPhoneNumber);

			etPhoneNumber.setVisibility(View.GONE);
			// Clears any half-typed number so that sendMessage's typed-number prompt does not fire
			// after undo.
			etPhoneNumber.setText("");

			etMessage.setFocusable(false);
			etMessage.setFocusableInTouchMode(false);

			// Undo step: drops every added or removed recipient and restores the snapshot in
			// recipients.
			adapter.clear();

			for (String receiver : (List<String>)recipients) {
				adapter.addNumber(receiver);
			}

			adapter.notifyDataSetChanged();


			// Discards message edits by restoring the loaded message.
			etMessage.setText(originalMessage);

		} else {
			btnEdit.setText(getString(R.string.general_undo));
			if (static_phones) {
				findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
				findViewById(R.id.etPhoneNumber).setVisibility(View.VISIBLE);

			} else {
				findViewById(R.id.btnAdd).setVisibility(View.GONE);
				findViewById(R.id.etPhoneNumber).setVisibility(View.GONE);	
			}

			etMessage.setFocusable(true);
			etMessage.setFocusableInTouchMode(true);
			// Falls back to a plain focus request if touch-mode focus is refused, then moves the
			// cursor to the end and asks for the soft keyboard.
			if (!etMessage.requestFocusFromTouch()) {
				etMessage.requestFocus();
			}

			etMessage.setSelection(etMessage.getText().length());
			InputMethodManager imm = (InputMethodManager)getSystemService(
			Context.INPUT_METHOD_SERVICE);	
			imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
		}
	}



	/**
	 * Adds the recipient typed in the phone number field, or opens the contact
	 * picker if the field is empty.
	 */
	static void addRecipient(ConfirmActivity activity) {
		EditText etPhoneNumber = (EditText) activity.findViewById(R.id.etPhoneNumber);
		String number = etPhoneNumber.getText().toString();

		// A non-blank field is added directly. addNumber returns false for an entry that is
		// already present, which shows a toast instead.
		if (number != null && number.trim().length() != 0) {
			if (!activity.adapter.addNumber(number)) {
				Toast.makeText(activity, activity.getString(R.string.recipient_already_added), Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// Opens the contact picker only if some activity can handle ACTION_PICK. Request code
			// 1 is the one onActivityResult handles.
			List<ResolveInfo> handlers = activity.getPackageManager().queryIntentActivities(pickIntent, 0);

			if (handlers != null && handlers.size() != 0) {
				activity.startActivityForResult(pickIntent, 1);
			} else {
				Toast.makeText(activity, activity.getString(R.string.no_contact_app_found), Toast.LENGTH_SHORT).show();
			}
		}

		// The field is cleared in every branch, including after a duplicate.
		etPhoneNumber.setText("");
	}




	/**
	 * Checks whether location providers are enabled.
	 * 
	 * @return true if any location provider is enabled
	 */
	final boolean isLocationEnabled() {


		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean gps_enabled = false;
		// Each provider check is wrapped separately, so a provider that throws counts as disabled
		// without hiding the other provider's result.
		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {}

		boolean network_enabled = false;
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {}

		return gps_enabled || network_enabled;

	}



	/**
	 * Checks the recipients and timer settings and starts the service that sends
	 * the message, asking the user first if location services are disabled.
	 */
	static void sendMessage(ConfirmActivity activity) {
		AutoCompleteTextView etPhoneNumber = (AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber);

		// Fails only when the manual list is empty and no dynamic recipient mode is on, since
		// dynamic modes need no listed recipients.
		if (activity.adapter.getCount() == 0 && !activity.useLastSmsRecipient && !activity.useLastSmsSender
				&& !activity.shareOther && !activity.shareSpecific) {
			Toast.makeText(activity, activity.getString(R.string.no_recipient_added), Toast.LENGTH_SHORT).show();
		} else if (etPhoneNumber.getText().toString().trim().length() != 0 && !activity.useLastSmsRecipient
				&& !activity.useLastSmsSender && !activity.shareOther && !activity.shareSpecific) {
			// A number still typed in the field but not added triggers a question dialog. Its yes,
			// cancel and no buttons go to separate listeners.
			String typedRecipient = etPhoneNumber.getText().toString().trim();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.recipient_field_not_empty_header));
			// The "$1" placeholder in the question text is replaced by the typed number.
			builder.setMessage(activity.getString(R.string.recipient_field_not_empty_question).replace("$1", typedRecipient));
			builder.setCancelable(false);
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setPositiveButton(activity.getString(R.string.general_yes), new ConfirmOkListener(activity));
			builder.setNeutralButton(activity.getString(R.string.general_cancel), new ConfirmCancelListener(activity));
			builder.setNegativeButton(activity.getString(R.string.general_no), new ConfirmClearNumberListener(activity));
			builder.show();
		} else {
			String message = ((EditText) activity.findViewById(R.id.etMessage)).getText().toString();

			// The send target defaults to MessageService. It is switched to TimerService below
			// when a timer is set.
			activity.intent.setClass(activity, MessageService.class);
			activity.intent.putExtra("confirmed", true);
			// The action is suffixed with the widget id, so intents for different widgets are not
			// equal.
			activity.intent.setAction("se.garlelin.hereiam.SEND_MESSAGE" + activity.widgetId);
			activity.intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
			activity.intent.putExtra("editMessage", message);
			activity.intent.putExtra("editRecipients",
					activity.adapter.getItems().toArray(new String[activity.adapter.getCount()]));
			activity.intent.putExtra("useLastSmsRecipient", activity.useLastSmsRecipient);
			activity.intent.putExtra("useLastSmsSender", activity.useLastSmsSender);
			activity.intent.putExtra("shareOther", activity.shareOther);
			activity.intent.putExtra("shareSpecific", activity.shareSpecific);
			activity.intent.putExtra("lastSender", activity.lastSender);
			activity.intent.putExtra("lastRecipient", activity.lastRecipient);

			boolean hasTimer = !(activity.hours == 0 && activity.minutes == 0);

			if (hasTimer) {
				activity.intent.setClass(activity, TimerService.class);
				// E.g. hours 1, minutes 30 gives 3,600,000 + 1,800,000 = 5,400,000 ms.
				long timerMillis = (long) (activity.hours * 60 * 60 * 1000) + activity.minutes * 60 * 1000;
				activity.intent.putExtra("timer", timerMillis);
				activity.intent.putExtra("repeat", activity.repeat);
				activity.intent.putExtra("numRepeats", activity.numRepeats);
			} else if (activity.repeat) {
				new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert)
						.setTitle(activity.getString(R.string.repeat_invalid_time))
						.setMessage(activity.getString(R.string.repeat_invalid_time_info))
						.setPositiveButton(activity.getString(R.string.general_ok), null).show();
				return;
			}

			boolean locationEnabled = activity.isLocationEnabled();
			boolean locationExcluded = WidgetConfigureActivity.getSkipLocation(activity, activity.widgetId);

			// The location warning is skipped when the widget is set to skip location. In the
			// dialog, the neutral button still starts the service with the prepared intent.
			if (!locationEnabled && !locationExcluded) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if (hasTimer) {
					builder.setTitle(activity.getString(R.string.general_warning));
					builder.setMessage(activity.getString(R.string.timer_without_location_service));
				} else {
					builder.setTitle(activity.getString(R.string.no_location_service));
					builder.setMessage(activity.getString(R.string.sending_without_location_service));
				}
				builder.setCancelable(false);
				builder.setIcon(R.drawable.ic_dialog_alert);
				builder.setPositiveButton(activity.getString(R.string.edit_location_settings), new OpenLocationSettingsListener2(activity));
				builder.setNeutralButton(activity.getText(hasTimer ? R.string.timer_start_without_location_service
						: R.string.general_send), new StartServiceListener(activity));
				builder.setNegativeButton(activity.getString(R.string.general_cancel), new ConfirmDismissListener(activity));
				builder.show();
			} else {
				activity.startService(activity.intent);
				// Finishes only on a direct send; the dialog paths leave the activity open.
				activity.finish();
			}
		}
	}





	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode) 
			{
			// Result of the contact picker started in addRecipient.
			case 1:
				if (data == null || data.getData() == null) {
					Toast.makeText(this, 
					R.string.failed_to_load_contact, 
					Toast.LENGTH_SHORT).show();
				} else {
					Uri uri = data.getData();

					if (uri != null) {
						Cursor c = null;
						try {
							List numbers = new ArrayList();

							c = getContentResolver().query(uri, null, null, null, null);

							// Reads the contact's id, display name and has-phone flag from the
							// first row of the picked contact URI.
							if (c.moveToFirst()) {
								String id = 
									c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
								String displayName = 
									c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
								String hasPhone = 
									c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

								// Phone rows are queried only when the contact reports a phone
								// number.
								if (Integer.parseInt(hasPhone) > 0) {
									Cursor cp = null;
									try 
									{
										cp = getContentResolver().query(
										ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
										null, 
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
										new String[] { id }, 
										null);



										while (cp.moveToNext()) {
											String phoneNumber = cp.getString(cp.getColumnIndex(
											ContactsContract.CommonDataKinds.Phone.NUMBER));

											// Numbers are stored trimmed, and an entry already in
											// the list is skipped.
											if (phoneNumber != null 
											&& phoneNumber.length() != 0 && !numbers.contains(phoneNumber.trim())) {
												numbers.add(phoneNumber.trim());
											}
										}
									}
									catch (Exception ex) {}
									finally 
									{
										if (cp != null && !cp.isClosed()) {
											try {
												cp.close();
											} catch (Exception ex) {}
										}
									}
								}

								Cursor cmail = null;

								try {
									cmail = getContentResolver().query(
									ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
									new String[] { id }, 
									null);


									// E-mail addresses go into the same list as phone numbers, so
									// the chooser offers both.
									while (cmail.moveToNext()) {

										// This would allow you get several email addresses
										String emailAddress = cmail.getString(cmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

										if (emailAddress != null && emailAddress.trim().length() != 0 &&
										!numbers.contains(emailAddress.trim())) {
											numbers.add(emailAddress.trim());	
										}
									}
								} catch (Exception ex) {
								} finally {
									if (cmail != null && !cmail.isClosed()) {
										cmail.close();
									}	
								}


								// Empty when the contact has neither a phone number nor an e-mail
								// address.
								if (numbers.isEmpty()) {
									Toast.makeText(this, getString(R.string.no_email_or_phone), Toast.LENGTH_SHORT).show();
								} else {
									showRecipientChooser(displayName, numbers);
								}




							} else {
								Toast.makeText(this, 
								getString(R.string.no_email_or_phone), 
								Toast.LENGTH_SHORT).show();
							}
						} catch (Exception ex) {
							Toast.makeText(this, getString(R.string.failed_to_load_contact), Toast.LENGTH_SHORT).show();
						} finally {
							if (c != null && !c.isClosed()) {
								try {
									c.close();
								} catch (Exception ex) {}
							}
						}
					}
				}
				break;

			}
		}
	}





	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		requestWindowFeature((long) Window.FEATURE_NO_TITLE);

		AppInitializer.initialize(
		getBaseContext());


		setContentView(R.layout.confirm_send);


		originalMessage = "";

		recipients = new ArrayList();

		// The launching intent is kept because sendMessage later reuses it.
		intent = getIntent();

		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(
			AppWidgetManager.EXTRA_APPWIDGET_ID, 
			AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a widget id extra, the id is taken from the end of the action
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID &&
		intent.getAction().startsWith("se.garlelin.hereiam.CONFIRM_MESSAGE")) {
			// Example: an action "se.garlelin.hereiam.CONFIRM_MESSAGE42" gives widget id 42. A
			// suffix that is not a number throws NumberFormatException.
			widgetId = 
				Integer.valueOf(intent.getAction().replace("se.garlelin.hereiam.CONFIRM_MESSAGE", ""));
		} 


		boolean skipLocation = WidgetConfigureActivity.getSkipLocation(this, widgetId);

		// initialize values with their default values

		long timerSeconds = WidgetConfigureActivity.getTimer(this, widgetId)/1000;
		// The cast applies before the division. E.g. 5,400,000 ms gives 5400 s, hours 1, minutes
		// (5400 − 3600) / 60 = 30; leftover seconds are dropped.
		hours = (int) timerSeconds/3600;
		minutes = ((int) timerSeconds - hours*3600)/60;
		repeat = WidgetConfigureActivity.getRepeat(this, widgetId);
		numRepeats = WidgetConfigureActivity.getRepeatCount(this, widgetId);

		adapter = new ContactAdapter(this);
		((ListLinearLayout)findViewById(R.id.numberList)).setAdapter(adapter);

		ImageButton btnAddContact = (ImageButton) findViewById(R.id.btnAdd);

		Button btnYes = (Button) findViewById(R.id.btnYes);
		Button btnNo = (Button) findViewById(R.id.btnNo);

		EditText etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
		EditText etMessage = (EditText) findViewById(R.id.etMessage);


		String msgString = getString(R.string.message);
		if (!skipLocation) {
			// The extra hint is shown only when the widget includes location.
			msgString += " ("+getString(R.string.message_hint)+")";
		}
		etMessage.setHint(msgString);



		etPhoneNumber.addTextChangedListener(
		new ConfirmPhoneFieldWatcher(this, btnAddContact));



		btnAddContact.setImageResource(R.drawable.ic_menu_friendslist);
		etPhoneNumber.setOnEditorActionListener(new ConfirmEnterKeyListener(this));

		btnYes.setOnClickListener(new ConfirmReloadListener(this));	


		btnNo.setOnClickListener(new ConfirmFinishListener(this));

		btnAddContact.setOnClickListener(new ConfirmSendListener(this));





		String msg = WidgetConfigureActivity.getMessage(this, widgetId);
		if (msg != null) {
			etMessage.setText(msg);

			// Saved so setEditMode(false) can restore it.
			originalMessage = msg;
		}

		// Add phone numbers
		String[] numbers = WidgetConfigureActivity.getNumbers(this, widgetId);
		if (numbers != null && numbers.length > 0) {
			for (String n : numbers) {
				adapter.addNumber(n);
			}
			adapter.notifyDataSetChanged();
		}


		// The snapshot must be taken before setEditMode runs, because leaving edit mode refills
		// the adapter from it.
		for (String s : adapter.getItems()) {
			recipients.add(s);
		}


		// Show the timer dialog on click
		findViewById(R.id.llTimer).setOnClickListener(new ConfirmShowDialogListener(this));

		useLastSmsRecipient = WidgetConfigureActivity.getLastSmsRecipient(this, widgetId);
		useLastSmsSender = WidgetConfigureActivity.getLastSmsSender(this, widgetId);
		shareOther = WidgetConfigureActivity.getShareOther(this, widgetId);
		shareSpecific = WidgetConfigureActivity.getShareSpecific(this, widgetId);

		
		
		// Update timer label from preset values
		updateTimerLabel();

		TextView tvLastSMS = (TextView) findViewById(R.id.tvLastSMS);
		final ListLinearLayout numberList = (ListLinearLayout) findViewById(R.id.numberList);
		final AutoCompleteTextView tvPhoneNumber = (AutoCompleteTextView) findViewById(R.id.etPhoneNumber);
		ImageButton btnAdd = (ImageButton) findViewById(R.id.btnAdd);
		View llSeparator1 = findViewById(R.id.llSeparator1);
		TextView tvNumberList = (TextView) findViewById(R.id.tvNumberList);
		final ImageButton btnInfo = (ImageButton)findViewById(R.id.btnInfo);
		btnInfo.setVisibility(View.GONE);
		btnInfo.setOnClickListener(new ConfirmSmsHintListener(this));
		

		if (useLastSmsRecipient) {
			String lastSmsText;

			// When the "enable_sms" preference is off, the last-recipient entry is struck through
			// and disabled, and the info button is shown.
			boolean reqSms = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_sms", false);

			tvLastSMS.setVisibility(View.VISIBLE);
			numberList.setVisibility(View.GONE);
			btnAdd.setVisibility(View.GONE);
			tvPhoneNumber.setVisibility(View.GONE);
			llSeparator1.setVisibility(View.GONE);


			tvNumberList.setVisibility(View.VISIBLE);
			tvNumberList.setText(getString(R.string.last_sms_recipient_label));
			


			lastRecipient = AppInitializer.getLastSmsRecipient(this);

			if (lastRecipient != null) {
				if (lastRecipient.getLabel() != null && lastRecipient.getLabel().trim().length() != 0) {
					// A non-blank label is shown bold with the detail in small text below; without
					// a label, the detail alone is bold.
					lastSmsText = "<strong>"+lastRecipient.getLabel() + "</strong><br /><small>" + lastRecipient.getDetail()+"</small>";
				} else {
					lastSmsText = "<strong>"+lastRecipient.getDetail() + "</strong>";
				}

				if (reqSms) {				
					tvLastSMS.setPaintFlags(tvLastSMS.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					tvLastSMS.setEnabled(true);
				} else {
					btnInfo.setVisibility(View.VISIBLE);
					tvLastSMS.setPaintFlags(tvLastSMS.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					tvLastSMS.setEnabled(false);
				}
			} else {
				lastSmsText = getString(R.string.last_sms_recipient_error);
			}


			tvLastSMS.setText(Html.fromHtml(lastSmsText));

		} else if (useLastSmsSender) {
			
			String lastSmsText;

			boolean reqSms = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_sms", false);

			tvLastSMS.setVisibility(View.VISIBLE);
			numberList.setVisibility(View.GONE);
			btnAdd.setVisibility(View.GONE);
			tvPhoneNumber.setVisibility(View.GONE);
			llSeparator1.setVisibility(View.GONE);


			tvNumberList.setVisibility(View.VISIBLE);
			tvNumberList.setText(getString(R.string.last_sms_sender_label));
			
			// Same display rules as the last-recipient branch, but for the last SMS sender.
			lastSender = AppInitializer.getLastSmsSender(this);

			if (lastSender != null) {
				if (lastSender.getLabel() != null && lastSender.getLabel().trim().length() != 0) {
					lastSmsText = "<strong>"+lastSender.getLabel() + "</strong><br /><small>" + lastSender.getDetail()+"</small>";
				} else {
					lastSmsText = "<strong>"+lastSender.getDetail() + "</strong>";
				}
				if (reqSms) {
					tvLastSMS.setPaintFlags(tvLastSMS.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					tvLastSMS.setEnabled(true);
				} else {
					btnInfo.setVisibility(View.VISIBLE);
					tvLastSMS.setPaintFlags(tvLastSMS.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					tvLastSMS.setEnabled(false);
				}
			} else {
				lastSmsText = getString(R.string.last_sms_sender_error);
			}


			tvLastSMS.setText(Html.fromHtml(lastSmsText));
			
			
		} else if (shareOther || shareSpecific) {
			tvLastSMS.setVisibility(View.VISIBLE);
			tvLastSMS.setPaintFlags(tvLastSMS.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			tvLastSMS.setEnabled(true);
			
			numberList.setVisibility(View.GONE);
			btnAdd.setVisibility(View.GONE);
			tvPhoneNumber.setVisibility(View.GONE);
			
			llSeparator1.setVisibility(View.VISIBLE);
			
			tvNumberList.setVisibility(View.VISIBLE);

			if (shareOther) {
				tvLastSMS.setText(R.string.other_apps_label);
			} else {
				// For a specific app, the stored app's name is shown; a missing app or name shows
				// an error text.
				ContactItem ci = 			WidgetConfigureActivity.getSpecificApp(this, widgetId);

				if (ci != null && ci.getName() != null) {
					tvLastSMS.setText(ci.getName());
				} else {
					tvLastSMS.setText(R.string.other_apps_error);
				}
			}
			
		} else {
			tvLastSMS.setVisibility(View.GONE);
			numberList.setVisibility(View.VISIBLE);
			btnAdd.setVisibility(View.VISIBLE);
			tvPhoneNumber.setVisibility(View.VISIBLE);
			
			llSeparator1.setVisibility(View.VISIBLE);
			
			tvNumberList.setVisibility(View.VISIBLE);
			tvNumberList.setText(getString(R.string.recipients_label));
		}

		// Enable/disable editing components as to be consistent with
		// the settings
		setEditMode(editMode);


		findViewById(R.id.btnEdit).setOnClickListener(new ConfirmToggleListener(this));




		// Open in edit mode for this special widget id
		if (widgetId == -559039810) {
			editMode = true;
			setEditMode(editMode);
		}






	}







	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch(id) {
		
		// Dialog id 0 builds a TimerDialog with the current timer values. Any other id returns
		// null.
		case 0:
			TimerDialog d = new TimerDialog(
			this, 
			dialogCallback, 
			hours, 
			minutes, 
			repeat,
			numRepeats);

			dialog = d;
			break;
		}
		return dialog;

	}

	



}
