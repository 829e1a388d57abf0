/*
 * Runs the quick-send screen, where the user picks a share mode from a spinner, collects
 * recipients, writes a message, can set a delay timer, and then hands everything to MessageService
 * or TimerService in one Intent. Spinner positions 0 to 3 are fixed modes: 0 is a typed or picked
 * recipient list, 1 is the last SMS recipient, 2 is the last SMS sender, and 3 shares with other
 * apps. Any higher position is an app found by querying ACTION_SEND handlers.
 * updateViewsForShareType maps the current position to widget visibility and hints, and send,
 * createShortcut and onDestroy decode the same position again. onDestroy writes the form to the
 * "session" preferences and restoreSession reads it back near the end of onCreate. The timer
 * fields are shared by the timer dialog, send, createShortcut, resetForm and the session code.
 */
package se.garlelin.hereiam;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuickSendActivity extends SherlockActivity {
    private boolean contactsLoading = false;
    /**
     * Spinner entries, where an entry's index equals its spinner position: the four fixed modes
     * come first, then the sorted ACTION_SEND targets appended in onCreate.
     */
    ShareTypeAdapter shareTypeAdapter;
    /**
     * Recipients for position 0. Its items are saved to the session as a semicolon-joined string,
     * passed to the services as a String[], and stored for shortcuts.
     */
    ContactAdapter recipientAdapter;
    /**
     * Backs the autocomplete of the recipient field and is created empty in onCreate.
     */
    ContactSuggestionAdapter contactAdapter;
    /**
     * Set when loadContacts aborts in its outer try. The list it returns then holds only the
     * contacts read before the failure.
     */
    boolean contactsFailed = false;
    /**
     * Static, so one tracker is shared by every instance of this activity. It is assigned in
     * onCreate only while the enable_analytics preference is on, which is why each use checks it
     * for null.
     */
    static GoogleAnalyticsTracker analytics = null;
    boolean pendingFlag = false;
    /**
     * Stays null until onCreateDialog handles id 0, hence the null check in resetForm.
     */
    TimerDialog timerDialog;
    /**
     * Together with timerMinutes, this gives the send delay. When both are zero, sending is
     * immediate.
     */
    int timerHours;
    int timerMinutes;
    boolean timerRepeat;
    /**
     * Used only while timerRepeat is set. A value of 0 shows the repeat marker without a count in
     * updateTimerText.
     */
    int repeatCount;
    /**
     * Refreshed by updateViewsForShareType whenever position 1 is shown, and passed as an extra by
     * send. It can be null, or left over from an earlier selection of that mode.
     */
    LabelPair lastRecipient;
    /**
     * Same as lastRecipient, but for position 2 and AppInitializer.getLastSmsSender.
     */
    LabelPair lastSender;
    /**
     * Handed to TimerDialog when it is created, so the time chosen in the dialog reaches this
     * activity.
     */
    private TimeSelectionCallback timerListener = new QuickSendSettingsListener(this);
    /**
     * Given to QuickSendContactsLoader in onCreate.
     */
    Handler handler = new ContactsResultHandler(this);

    /**
     * May return null, because the tracker is created only when analytics is enabled.
     */
    static GoogleAnalyticsTracker getAnalytics() {
        return analytics;
    }

    /**
     * Builds one LabelPair per phone number and per e-mail address, keyed by display name. For
     * example, a contact with two numbers and one address yields three pairs. It runs one query
     * over all contacts and then up to two queries per contact, so the cost grows with the size of
     * the address book. Values are not de-duplicated here, unlike in onActivityResult.
     */
    ArrayList<LabelPair> loadContacts() {
        ArrayList<LabelPair> allContacts = new ArrayList<LabelPair>();

        Cursor cursor = null;

        try {
            String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
            };

            String[] phoneProjection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            };

            String[] emailProjection = new String[] {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA
            };

            // Load all contacts

            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);

            // If the contacts query returns null, moveToNext throws. The outer catch then sets
            // contactsFailed and an empty list is returned.
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // Query for phone numbers

                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

                // HAS_PHONE_NUMBER is parsed as text. A parse failure skips to the outer catch and
                // ends the whole loop, not only this contact.
                if (hasPhoneNumber > 0) {
                    Cursor phones = null;

                    // A failing phone query is swallowed, so the contact still gets its e-mail
                    // query.
                    try {
                        phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

                        while (phones.moveToNext()) {
                            String label = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            // Numbers are kept as stored, untrimmed, and only empty strings are
                            // skipped. E-mail values below are also rejected when they are
                            // whitespace only.
                            if ((label != null) && (label.length() != 0)) {
                                allContacts.add(new LabelPair(displayName, label));
                            }
                        }
                    }
                    catch (Exception ex) {
                    }
                    finally {
                        if ((phones != null) && (!phones.isClosed())) {
                            phones.close();
                        }
                    }
                }

                // Query for e-mail addresses

                Cursor eMails = null;

                // This try has no catch. A failing e-mail query therefore reaches the outer catch,
                // stops the loop and sets contactsFailed, but the pairs collected so far are still
                // returned.
                try {
                    eMails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjection, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);

                    while (eMails.moveToNext()) {
                        String label = eMails.getString(eMails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        if ((label != null) && (label.trim().length() != 0)) {
                            allContacts.add(new LabelPair(displayName, label));
                        }
                    }
                }
                finally {
                    if ((eMails != null) && (!eMails.isClosed())) {
                        eMails.close();
                    }
                }
            }
        }
        catch (Exception ex) {
            contactsFailed = true;
        }
        finally {
            // The outer cursor is closed on every path, including after an exception.
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }

        return allContacts;
    }

    /**
     * Lists activities able to receive a plain-text ACTION_SEND. Activity matching ignores extras,
     * so the subject and text values are only filler. Each result becomes a ContactItem with the
     * activity label and icon, the activity class as description and the package as subtitle. The
     * list comes back unsorted, and onCreate sorts it.
     */
    private List queryShareTargets() {
        List targets = new ArrayList();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "subject");
        intent.putExtra(Intent.EXTRA_TEXT, "message");

        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);

        // An empty list still gives the spinner its four fixed entries.
        if ((resolveInfo == null) || (resolveInfo.isEmpty())) {
            return targets;
        }

        for (ResolveInfo entry : resolveInfo) {
            if (entry.activityInfo == null) {
                continue;
            }

            String packageName = entry.activityInfo.packageName;

            // Any package whose name contains this app's id is left out, so the app never offers
            // itself as a target.
            if ((packageName != null) && (!packageName.contains("se.garlelin.hereiam"))) {
                ContactItem item = new ContactItem(entry.loadLabel(pm).toString(), entry.loadIcon(pm));

                item.setDescription(entry.activityInfo.name);
                // restoreSession matches a saved selection against this subtitle, and onDestroy
                // saves it.
                item.setSubtitle(packageName);
                targets.add(item);
            }
        }

        return targets;
    }

    /**
     * Walks every running service (Integer.MAX_VALUE removes the cap) and returns early when
     * LocationCacheService is found. A second instance is therefore never started from here.
     */
    static void startLocationCacheService(QuickSendActivity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationCacheService.class.getName().equals(service.service.getClassName())) {
                return;
            }
        }

        activity.startService(new Intent(activity, LocationCacheService.class));
    }

    /**
     * Opens the help pager. It is reached from the help menu item and on the first counted start
     * in onCreate.
     */
    private void showHelp() {
        final Intent i = new Intent(this, FragmentTabsPager.class);

        startActivity(i);
    }

    /**
     * Non-blank text in the recipient field is added as a recipient. A blank field opens the
     * system contact picker instead, and its result comes back to onActivityResult under request
     * code 1. Text with quotes is reshaped first. For example, Work "555 123" becomes 555
     * 123%%%Work. Text after the last quote is dropped, and with three or more quotes everything
     * between the first and last quote is kept.
     */
    static void addRecipientFromInput(QuickSendActivity activity) {
        AutoCompleteTextView phoneNumberView = (AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber);
        String input = phoneNumberView.getText().toString();

        if ((input != null) && (input.trim().length() != 0)) {
            if (input.contains("\"")) {
                // A single quote character has no partner, so the input is rejected and the field
                // keeps its text for editing.
                if (input.indexOf("\"") == input.lastIndexOf("\"")) {
                    Toast.makeText(activity, activity.getString(R.string.invalid_recipient), Toast.LENGTH_SHORT).show();

                    return;
                }

                int firstQuote = input.indexOf("\"");
                int lastQuote = input.lastIndexOf("\"");

                // Quoted input is stored as <quoted part>%%%<text before the quotes>
                if ((firstQuote != -1) && (lastQuote != -1)) {
                    String prefix = input.substring(0, firstQuote).trim();
                    String quoted = input.substring(firstQuote + 1, lastQuote).trim();

                    input = quoted + "%%%" + prefix;
                }
            }

            // When addNumber returns false, a toast says the recipient was already added.
            if (!activity.recipientAdapter.addNumber(input)) {
                Toast.makeText(activity, activity.getString(R.string.recipient_already_added), Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // The picker is started only if some activity can handle ACTION_PICK on contacts,
            // which avoids an ActivityNotFoundException.
            List<ResolveInfo> handlers = activity.getPackageManager().queryIntentActivities(pickIntent, 0);

            if ((handlers != null) && (handlers.size() != 0)) {
                activity.startActivityForResult(pickIntent, 1);
            } else {
                Toast.makeText(activity, activity.getString(R.string.no_contact_app_found), Toast.LENGTH_SHORT).show();
            }
        }

        // The field is cleared on every path except the rejected single-quote case.
        phoneNumberView.setText("");
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. An exception from
     * either check counts as disabled for that provider only.
     */
    final boolean isLocationAvailable() {
        final LocationManager locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            networkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if ((gpsEnabled == false) && (networkEnabled == false)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets hints and visibility for the spinner position. Position 0 shows the recipient list,
     * input and add button. Positions 1 and 2 show one stored SMS contact. Position 3 and above
     * hide the recipient area. It is called again from restoreSession, resetForm and onResume, so
     * every branch must set every view it touches.
     */
    final void updateViewsForShareType() {
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerShareType);
        final boolean lastMessageType = (spinner.getSelectedItemPosition() == 1);
        final boolean lastSenderType = (spinner.getSelectedItemPosition() == 2);
        final boolean otherAppsShare = (spinner.getSelectedItemPosition() == 3);
        final boolean specificShare = (spinner.getSelectedItemPosition() > 3);
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        TextView lastSMS = (TextView) findViewById(R.id.tvLastSMS);
        TextView shareInfo = (TextView) findViewById(R.id.tvShareInfo);
        ListLinearLayout numberList = (ListLinearLayout) findViewById(R.id.numberList);
        AutoCompleteTextView phoneNumberView = (AutoCompleteTextView) findViewById(R.id.etPhoneNumber);
        ImageButton addButton = (ImageButton) findViewById(R.id.btnAdd);
        RelativeLayout recipients = (RelativeLayout) findViewById(R.id.rlRecipients);
        View separator = findViewById(R.id.llSeparator2);
        CheckBox skipLocation = (CheckBox) findViewById(R.id.cbSkipLocation);
        EditText message = (EditText) findViewById(R.id.etMessage);
        TextView numberListLabel = (TextView) findViewById(R.id.tvNumberList);
        ImageButton infoButton = (ImageButton) findViewById(R.id.btnInfo);

        // The info button is hidden on each call and shown again only when a stored SMS contact
        // exists while SMS is disabled.
        infoButton.setVisibility(View.GONE);
        infoButton.setOnClickListener(new SmsDisabledClickListener(this));

        if (lastMessageType) {
            // SMS counts as disabled unless the enable_sms preference is set.
            final boolean smsEnabled = settings.getBoolean("enable_sms", false);

            shareInfo.setText(skipLocation.isChecked() ? getText(R.string.share_last_sms_recipient_message_hint) :getText(R.string.share_last_sms_recipient_location_hint));
            lastSMS.setVisibility(View.VISIBLE);
            numberList.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.GONE);
            recipients.setVisibility(View.VISIBLE);
            separator.setVisibility(View.GONE);
            numberListLabel.setVisibility(View.VISIBLE);
            numberListLabel.setText(getText(R.string.last_sms_recipient_label));
            // Read again on every call, so the value used by send matches what is displayed.
            lastRecipient = AppInitializer.getLastSmsRecipient(this);

            String lastSMSText = null;

            if (lastRecipient != null) {
                // A blank label shows only the bold detail. Otherwise the label is shown bold with
                // the detail in small text on the next line, rendered through Html.fromHtml.
                if ((lastRecipient.getLabel() == null) || (lastRecipient.getLabel().trim().length() == 0)) {
                    lastSMSText = "<strong>" + lastRecipient.getDetail() + "</strong>";
                } else {
                    lastSMSText = "<strong>" + lastRecipient.getLabel() + "</strong><br /><small>" + lastRecipient.getDetail() + "</small>";
                }

                if (smsEnabled == true) {
                    // The AND with the inverted flag clears only strike-through and keeps the
                    // other paint flags. The OR below sets it.
                    lastSMS.setPaintFlags(lastSMS.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    lastSMS.setEnabled(true);
                } else {
                    infoButton.setVisibility(View.VISIBLE);
                    lastSMS.setPaintFlags(lastSMS.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    lastSMS.setEnabled(false);
                }
            } else {
                // With no stored recipient an error text is shown and lastRecipient stays null.
                // send still passes that null along.
                lastSMSText = getText(R.string.last_sms_recipient_error).toString();
            }

            lastSMS.setText(Html.fromHtml(lastSMSText));
        } else if (lastSenderType) {
            final boolean smsEnabled = settings.getBoolean("enable_sms", false);

            shareInfo.setText(skipLocation.isChecked() ? getText(R.string.share_last_sms_sender_message_hint) :getText(R.string.share_last_sms_sender_location_hint));
            lastSMS.setVisibility(View.VISIBLE);
            numberList.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.GONE);
            recipients.setVisibility(View.VISIBLE);
            separator.setVisibility(View.GONE);
            numberListLabel.setVisibility(View.VISIBLE);
            numberListLabel.setText(getText(R.string.last_sms_sender_label));
            // Same layout as position 1, but reading the last SMS sender.
            lastSender = AppInitializer.getLastSmsSender(this);

            String lastSMSText = null;

            if (lastSender != null) {
                if ((lastSender.getLabel() == null) || (lastSender.getLabel().trim().length() == 0)) {
                    lastSMSText = "<strong>" + lastSender.getDetail() + "</strong>";
                } else {
                    lastSMSText = "<strong>" + lastSender.getLabel() + "</strong><br /><small>" + lastSender.getDetail() + "</small>";
                }

                if (smsEnabled == true) {
                    lastSMS.setPaintFlags(lastSMS.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    lastSMS.setEnabled(true);
                } else {
                    infoButton.setVisibility(View.VISIBLE);
                    lastSMS.setPaintFlags(lastSMS.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    lastSMS.setEnabled(false);
                }
            } else {
                lastSMSText = getText(R.string.last_sms_sender_error).toString();
            }

            lastSMS.setText(Html.fromHtml(lastSMSText));
        } else if (otherAppsShare) {
            shareInfo.setText(skipLocation.isChecked() ? getText(R.string.share_other_apps_message_hint) : getText(R.string.share_other_apps_location_hint));
            lastSMS.setVisibility(View.GONE);
            numberList.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.GONE);
            recipients.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            numberListLabel.setVisibility(View.GONE);
        } else if (specificShare) {
            // The adapter item at the current position is the chosen app. Its name is appended to
            // the hint, followed by a period.
            ContactItem contactItem = (ContactItem) shareTypeAdapter.getItem(spinner.getSelectedItemPosition());

            if ((contactItem != null) && (contactItem.getName() != null)) {
                shareInfo.setText((skipLocation.isChecked() ? getText(R.string.share_specific_app_message_hint) : getText(R.string.share_specific_app_location_hint)) + " " + contactItem.getName() + ".");
            } else {
                shareInfo.setText("");
            }

            lastSMS.setVisibility(View.GONE);
            numberList.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.GONE);
            recipients.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            numberListLabel.setVisibility(View.GONE);
        } else {
            // Position 0, and any position without a selection, show the full recipient editor.
            shareInfo.setText(skipLocation.isChecked() ? getText(R.string.share_selected_people_message_hint) : getText(R.string.share_selected_people_location_hint));
            lastSMS.setVisibility(View.GONE);
            numberList.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            phoneNumberView.setVisibility(View.VISIBLE);
            recipients.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            numberListLabel.setVisibility(View.VISIBLE);
            numberListLabel.setText(getText(R.string.recipients_label));
        }

        // The extra hint in parentheses appears only while the location is being included.
        message.setHint(getString(R.string.message) + (skipLocation.isChecked() ? "" : " (" + getString(R.string.message_hint) + ")"));

        TextView spinnerLabel = (TextView) findViewById(R.id.tvSpinnerLabel);

        if (skipLocation.isChecked()) {
            spinnerLabel.setText(getText(R.string.share_my_message_with));
        } else {
            spinnerLabel.setText(getText(R.string.share_my_location_with));
        }
    }

    /**
     * Shows a multi-choice dialog of one contact's numbers and addresses, titled with the contact
     * name. The same checked array is given to the dialog and to MultiSelectSendListener, so the
     * OK handler works with the selections made in the dialog.
     */
    private void showRecipientChooser(String title, final List results) {
        final boolean[] checked = new boolean[results.size()];

        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }

        // A contact with a single address starts with it checked, so OK alone adds it.
        if (checked.length == 1) {
            checked[0] = true;
        }

        CharSequence[] labels = new CharSequence[results.size()];

        for (int i = 0; i < results.size(); i++) {
            // The list holds the strings collected in onActivityResult.
            labels[i] = (CharSequence) results.get(i);
        }

        AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
        choiceDialog.setMultiChoiceItems(labels, checked, new MultiChoiceListener(this));
        choiceDialog.setTitle(title);
        choiceDialog.setCancelable(true);
        choiceDialog.setPositiveButton(getString(R.string.general_ok), new MultiSelectSendListener(this, checked, title, results));
        choiceDialog.setNegativeButton(getString(R.string.general_cancel), new NoOpDialogListener(this));
        choiceDialog.show();
    }

    /**
     * Allocates a fresh widget id, stores every form setting under that id through
     * WidgetConfigureActivity, and broadcasts a launcher INSTALL_SHORTCUT request. The shortcut's
     * Intent carries only that id for ShortcutActivity, so all other settings have to be saved
     * under the id first.
     */
    static void createShortcut(QuickSendActivity activity, boolean confirmSending, String shortcutName) {
        if (analytics != null) {
            analytics.trackPageView("/CreateShortcut");
        }

        final Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerShareType);
        final CheckBox skipLocation = (CheckBox) activity.findViewById(R.id.cbSkipLocation);
        final EditText message = (EditText) activity.findViewById(R.id.etMessage);
        // The recipient items are copied into a String[] below.
        final List numbers = activity.recipientAdapter.getItems();
        final int shareType = spinner.getSelectedItemPosition();
        final boolean lastMessageType = (shareType == 1);
        final boolean lastSenderType = (shareType == 2);
        final boolean otherAppsShare = (shareType == 3);
        final boolean specificShare = (shareType > 3);
        final int widgetId = AppInitializer.nextWidgetId(activity);

        WidgetConfigureActivity.saveLastSmsRecipient(activity, widgetId, lastMessageType);
        WidgetConfigureActivity.saveLastSmsSender(activity, widgetId, lastSenderType);
        WidgetConfigureActivity.saveShareOther(activity, widgetId, otherAppsShare);
        WidgetConfigureActivity.saveShareSpecific(activity, widgetId, specificShare);

        if (specificShare) {
            WidgetConfigureActivity.saveSpecificApp(activity, widgetId, (ContactItem) activity.shareTypeAdapter.getItem(spinner.getSelectedItemPosition()));
        }

        WidgetConfigureActivity.saveNumbers(activity, widgetId, (String[]) numbers.toArray(new String[numbers.size()]));
        WidgetConfigureActivity.saveMessage(activity, widgetId, message.getText().toString());
        WidgetConfigureActivity.saveConfirm(activity, widgetId, confirmSending);
        WidgetConfigureActivity.saveSkipLocation(activity, widgetId, skipLocation.isChecked());
        // Converts the timer to milliseconds. For example, 1 h 30 min gives 3,600,000 + 1,800,000
        // = 5,400,000.
        WidgetConfigureActivity.saveTimer(activity, widgetId, (long) (activity.timerHours * 60 * 60 * 1000) + activity.timerMinutes * 60 * 1000);
        WidgetConfigureActivity.saveRepeat(activity, widgetId, activity.timerRepeat);
        WidgetConfigureActivity.saveRepeatCount(activity, widgetId, activity.repeatCount);

        final Intent shortcutIntent = new Intent(activity, ShortcutActivity.class);

        shortcutIntent.setAction("se.garlelin.hereiam.SHORTCUT");
        shortcutIntent.putExtra("appWidgetId", widgetId);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TASK takes effect only together with NEW_TASK, which is set just above.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        final Intent installIntent = new Intent();

        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity.getApplicationContext(), R.drawable.ic_launcher_shortcut));
        installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // Sent from the application context with the shortcut name and icon resource as extras.
        activity.getApplicationContext().sendBroadcast(installIntent);
    }

    /**
     * Restores the form from the "session" preferences written by onDestroy, then refreshes the
     * list, the views and the timer label. It must run after shareTypeAdapter is filled, because
     * it looks up positions in it.
     */
    private void restoreSession() {
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerShareType);
        final CheckBox skipLocation = (CheckBox) findViewById(R.id.cbSkipLocation);
        final EditText message = (EditText) findViewById(R.id.etMessage);
        final SharedPreferences sharedPrefs = getSharedPreferences("session", Context.MODE_PRIVATE);
        final int shareType = sharedPrefs.getInt("share_type", 0);

        // App positions can shift as apps are installed or removed, so the app is found again by
        // package name, ignoring case. When one package has several send activities, the first one
        // in sorted order is chosen. If no entry matches, the spinner falls back to position 0.
        if (shareType > 3) {
            String shareAppPackage = sharedPrefs.getString("share_pkg", "");
            String shareAppLabel = sharedPrefs.getString("share_app", "");

            ContactItem target = new ContactItem(shareAppLabel, null);

            target.setSubtitle(shareAppPackage);

            boolean found = false;

            for (int i = 0, iMax = shareTypeAdapter.getCount(); i < iMax; i++) {
                ContactItem item = (ContactItem) shareTypeAdapter.getItem(i);

                if (item.getSubtitle() != null && item.getSubtitle().equalsIgnoreCase(target.getSubtitle())) {
                    spinner.setSelection(i);
                    found = true;
                    break;
                }
            }

            if (found == false) {
                spinner.setSelection(0);
            }
        } else {
            spinner.setSelection(shareType);
        }

        // Recipients are stored as "a;b;". split drops trailing empty parts, giving ["a", "b"]. An
        // empty stored value splits into one empty string, which is passed to addNumber like any
        // other part.
        String stored = sharedPrefs.getString("recipients", "");
        List<String> numbers = new ArrayList<String>();

        if (stored != null) {
            String[] parts = stored.split(";");

            if ((parts != null) && (parts.length > 0)) {
                for (String part : parts) {
                    numbers.add(part);
                }
            }
        }

        for (String number : numbers) {
            recipientAdapter.addNumber(number);
        }

        skipLocation.setChecked(sharedPrefs.getBoolean("no_location", false));
        message.setText(sharedPrefs.getString("message", ""));

        // The stored milliseconds become whole seconds. For example, 5,400,000 ms gives 5400 s, so
        // hours = 1 and minutes = (5400 - 3600) / 60 = 30. Leftover seconds are dropped.
        long time = sharedPrefs.getLong("timer_time", 0) / 1000;

        timerHours = ((int) time) / 3600;
        timerMinutes = ((int) time - (timerHours * 3600)) / 60;
        timerRepeat = sharedPrefs.getBoolean("timer_repeat", false);
        repeatCount = sharedPrefs.getInt("timer_num_repeat", 0);

        recipientAdapter.notifyDataSetChanged();
        updateViewsForShareType();
        updateTimerText();
    }

    /**
     * Asks for confirmation before sending. The yes and no buttons are handled by
     * RefreshDialogListener and QuickSendIgnoreClickListener.
     */
    static void showSendConfirmation(QuickSendActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.general_confirm));
        builder.setMessage(activity.getString(R.string.confirm_sending_question));
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(activity.getString(R.string.general_yes), new RefreshDialogListener(activity));
        builder.setNegativeButton(activity.getString(R.string.general_no), new QuickSendIgnoreClickListener(activity));
        builder.create().show();
    }

    /**
     * Returns every field to its default, including the timer state, then refreshes the dependent
     * views.
     */
    static void resetForm(QuickSendActivity activity) {
        ((AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber)).setText("");
        ((Spinner) activity.findViewById(R.id.spinnerShareType)).setSelection(0);
        activity.recipientAdapter.clear();
        activity.recipientAdapter.notifyDataSetChanged();
        ((EditText) activity.findViewById(R.id.etMessage)).setText("");
        ((CheckBox) activity.findViewById(R.id.cbSkipLocation)).setChecked(false);
        activity.timerHours = 0;
        activity.timerMinutes = 0;
        activity.timerRepeat = false;
        activity.repeatCount = 0;
        activity.updateViewsForShareType();
        activity.updateTimerText();

        // The cached timer dialog would otherwise keep showing the old time the next time it
        // opens.
        if (activity.timerDialog != null) {
            activity.timerDialog.resetTime();
        }
    }

    /**
     * Validates the form and starts the matching service. Text still sitting in the recipient
     * field for position 0 triggers a yes/cancel/no dialog and stops here. Otherwise it checks
     * recipients and the timer, builds one Intent with all settings, and either starts it directly
     * or, when no location provider is enabled and location is wanted, asks first.
     */
    static void send(QuickSendActivity activity) {
        final AutoCompleteTextView phoneNumberView = (AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber);
        final Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerShareType);

        if ((spinner.getSelectedItemPosition() == 0) && (phoneNumberView.getText().toString().trim().length() != 0)) {
            String pending = phoneNumberView.getText().toString().trim();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(activity.getString(R.string.recipient_field_not_empty_header));
            // The $1 placeholder in the question is replaced by the pending text.
            builder.setMessage(activity.getString(R.string.recipient_field_not_empty_question).replace("$1", pending));
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setPositiveButton(activity.getText(R.string.general_yes), new ConfirmDialogListener2(activity));
            builder.setNeutralButton(activity.getText(R.string.general_cancel), new NeutralDialogListener(activity));
            builder.setNegativeButton(activity.getText(R.string.general_no), new ClearNumberListener(activity));
            builder.show();
        } else {
            final List numbers = activity.recipientAdapter.getItems();
            final EditText message = (EditText) activity.findViewById(R.id.etMessage);
            final CheckBox skipLocation = (CheckBox) activity.findViewById(R.id.cbSkipLocation);
            final String messageText = message.getText().toString();
            final int shareType = spinner.getSelectedItemPosition();

            // Only position 0 needs listed recipients. The other modes choose their target
            // themselves.
            if (numbers.isEmpty() && (shareType <= 0)) {
                Toast.makeText(activity, activity.getText(R.string.no_recipient_added), Toast.LENGTH_SHORT).show();
            } else {
                // Page views are tracked only while the preference is on and a tracker exists.
                if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enable_analytics", true) && (analytics != null)) {
                    analytics.trackPageView("QuickSend");
                }

                // A new widget id is taken for every send and ends up in the Intent action, so
                // each send's Intent carries a distinct action string.
                final int widgetId = AppInitializer.nextWidgetId(activity);
                final boolean lastMessageType = (spinner.getSelectedItemPosition() == 1);
                final boolean lastSenderType = (spinner.getSelectedItemPosition() == 2);
                final boolean otherAppsShare = (spinner.getSelectedItemPosition() == 3);
                final boolean specificShare = (spinner.getSelectedItemPosition() > 3);

                // The chosen app is the one setting stored under the widget id. Everything else
                // travels as extras.
                if (specificShare) {
                    WidgetConfigureActivity.saveSpecificApp(activity, widgetId, (ContactItem) activity.shareTypeAdapter.getItem(spinner.getSelectedItemPosition()));
                }

                final Intent intent = new Intent();

                intent.setClass(activity, MessageService.class);
                intent.putExtra("confirmed", true);
                intent.setAction("se.garlelin.hereiam.SEND_MESSAGE" + widgetId);
                intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
                intent.putExtra("editMessage", messageText);
                intent.putExtra("editRecipients", activity.recipientAdapter.getItems().toArray(new String[activity.recipientAdapter.getCount()]));
                intent.putExtra("useLastSmsRecipient", lastMessageType);
                intent.putExtra("useLastSmsSender", lastSenderType);
                intent.putExtra("shareOther", otherAppsShare);
                intent.putExtra("shareSpecific", specificShare);
                // Both stored SMS contacts are sent whatever the mode, and either may be null.
                intent.putExtra("lastSender", activity.lastSender);
                intent.putExtra("lastRecipient", activity.lastRecipient);
                intent.putExtra("skipLocation", skipLocation.isChecked());

                final boolean timerSet = !((activity.timerHours == 0) && (activity.timerMinutes == 0));

                // The same Intent is redirected to TimerService with the delay in milliseconds
                // added. For example, 0 h 5 min gives 300,000. All earlier extras stay in place.
                if (timerSet) {
                    intent.setClass(activity, TimerService.class);
                    intent.putExtra("timer", (long) (activity.timerHours * 60 * 60 * 1000) + activity.timerMinutes * 60 * 1000);
                    intent.putExtra("repeat", activity.timerRepeat);
                    intent.putExtra("numRepeats", activity.repeatCount);
                } else if (activity.timerRepeat) {
                    new AlertDialog.Builder(activity).setIcon(R.drawable.ic_dialog_alert).setTitle(activity.getText(R.string.repeat_invalid_time)).setMessage(activity.getText(R.string.repeat_invalid_time_info)).setPositiveButton(activity.getString(R.string.general_ok), null).show();

                    return;
                }

                final boolean locationAvailable = activity.isLocationAvailable();
                final boolean skipLocationSet = skipLocation.isChecked();

                // The location check matters only when location is included. The dialog offers
                // location settings, sending anyway with the prepared Intent, or cancelling.
                if (!locationAvailable && !skipLocationSet) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    if (timerSet) {
                        builder.setTitle(activity.getText(R.string.general_warning));
                        builder.setMessage(activity.getText(R.string.timer_without_location_service));
                    } else {
                        builder.setTitle(activity.getString(R.string.no_location_service));
                        builder.setMessage(activity.getText(R.string.sending_without_location_service));
                    }

                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(activity.getText(R.string.edit_location_settings), new OpenLocationSettingsListener(activity));
                    builder.setNeutralButton(activity.getText(timerSet ? R.string.timer_start_without_location_service : R.string.general_send), new StartServiceOnClickListener(activity, intent));
                    builder.setNegativeButton(activity.getText(R.string.general_cancel), new DismissDialogListener(activity));
                    builder.show();
                } else {
                    activity.startService(intent);
                }
            }
        }
    }

    public final void setContactsLoading(boolean contactsLoading) {
        this.contactsLoading = contactsLoading;
    }

    /**
     * Handles the contact picker result under request code 1. Other codes and non-OK results do
     * nothing. The contact's phone numbers and e-mail addresses are gathered, trimmed and
     * de-duplicated, then offered through showRecipientChooser.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Cursor c = null;

        try {
            if (resultCode == android.app.Activity.RESULT_OK) {
                switch (requestCode) {
                    case 1:
                    {
                        // A result without a contact URI ends here with a toast.
                        if ((data == null) || (data.getData() == null)) {
                            Toast.makeText(this, getString(R.string.failed_to_load_contact), Toast.LENGTH_SHORT).show();

                            return;
                        }

                        Uri contactUri = data.getData();

                        if (contactUri != null) {
                            List addresses = new ArrayList();
                            Cursor cph = null;
                            Cursor cem = null;

                            try {
                                c = getContentResolver().query(contactUri, null, null, null, null);

                                // An empty cursor means the contact could not be read and produces
                                // the same toast as a contact without any addresses.
                                if (c.moveToFirst()) {
                                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                                    String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                    // Query for phone numbers

                                    int hasPhoneNumber = Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

                                    if (hasPhoneNumber > 0) {
                                        try {
                                            cph = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

                                            while (cph.moveToNext()) {
                                                String label = cph.getString(cph.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                                // Duplicates are checked against the trimmed value.
                                                // Phones come first and e-mails after, in the order
                                                // the cursors return them.
                                                if ((label != null) && (label.length() != 0) && !(addresses.contains(label.trim()))) {
                                                    addresses.add(label.trim());
                                                }
                                            }
                                        }
                                        catch (Exception e) {
                                        }
                                        finally {
                                            if ((cph != null) && (!cph.isClosed())) {
                                                try {
                                                    cph.close();
                                                    cph = null;
                                                }
                                                catch (Exception e) {
                                                }
                                            }
                                        }
                                    }

                                    // Query for e-mail addresses

                                    try {
                                        cem = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);

                                        while (cem.moveToNext()) {
                                            String label = cem.getString(cem.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                            if ((label != null) && (label.trim().length() != 0) && !(addresses.contains(label.trim()))) {
                                                addresses.add(label.trim());
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                    }
                                    finally {
                                        if ((cem != null) && (!cem.isClosed())) {
                                            cem.close();
                                            cem = null;
                                        }
                                    }

                                    if (!addresses.isEmpty()) {
                                        showRecipientChooser(displayName, addresses);
                                    } else {
                                        Toast.makeText(this, getString(R.string.no_email_or_phone), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(this, getString(R.string.no_email_or_phone), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                // Any failure outside the swallowed inner queries, such as a null
                                // cursor or a bad HAS_PHONE_NUMBER value, ends in this toast.
                                Toast.makeText(this, getText(R.string.failed_to_load_contact), Toast.LENGTH_SHORT).show();
                            } finally {
                                if ((c != null) && (!c.isClosed())) {
                                    try {
                                        c.close();
                                        c = null;
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        finally {
            // Covers a failed inner close. After a successful inner close, c is set to null, so
            // this block skips it.
            if ((c != null) && (!c.isClosed())) {
                try {
                    c.close();
                    c = null;
                }
                catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Sets up the screen in an order later steps rely on. The layout is inflated before any
     * findViewById, and the spinner adapter is filled before restoreSession searches it. Listeners
     * are attached, and the start counter, rating prompt and changelog are handled before the
     * session is restored. A shared text from the launching Intent is applied last, so it replaces
     * the restored message.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer.initialize(getBaseContext());

        new Thread(new RefreshRunnable(this)).start();

        final Intent intent = getIntent();

        setTitle("Share Where Pro");

        // Init Google Analytics

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean("enable_analytics", true)) {
            try {
                // The sample rate is set to 100 and the version name is attached. Any failure here
                // is ignored, which can leave analytics assigned even if the session was not
                // started.
                analytics = GoogleAnalyticsTracker.getInstance();

                analytics.setSampleRate(100);

                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String versionNum = pinfo.versionName;

                    analytics.setProductVersion("HereIAm", versionNum);
                } catch (PackageManager.NameNotFoundException ex) {
                    analytics.setProductVersion("HereIAm", "N/A");
                }

                analytics.startNewSession("UA-XXXXXXXX-X", this);
            } catch (Exception ex) {
            }
        }

        // Configure UI

        setContentView(R.layout.quick_send);

        // Uses reflection to force the private flag behind ViewConfiguration.hasPermanentMenuKey
        // to false, so the action bar shows its own overflow menu even on devices with a menu key.
        // If the field is missing or inaccessible, nothing changes.
        try {
             ViewConfiguration config = ViewConfiguration.get(this);
             Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

             if (menuKeyField != null) {
                 menuKeyField.setAccessible(true);
                 menuKeyField.setBoolean(config, false);
             }
        }
        catch (Exception e) {
        }

        ImageButton addButton = (ImageButton) findViewById(R.id.btnAdd);
        recipientAdapter = new ContactAdapter(this);

        ListLinearLayout recipientList = (ListLinearLayout) findViewById(R.id.numberList);

        recipientList.setAdapter(recipientAdapter);
        addButton.setImageResource(R.drawable.ic_menu_friendslist);

        AutoCompleteTextView phoneNumberView = (AutoCompleteTextView) findViewById(R.id.etPhoneNumber);

        // The text watcher also gets the add button so it can react to typing. Item clicks and the
        // enter key have their own listeners.
        phoneNumberView.addTextChangedListener(new QuickSendTextWatcher(this, addButton));
        phoneNumberView.setOnItemClickListener(new QuickSendItemClickListener(this));
        phoneNumberView.setOnEditorActionListener(new QuickSendEnterKeyListener(this));
        contactAdapter = new ContactSuggestionAdapter(this, new ArrayList<LabelPair>());
        phoneNumberView.setAdapter(contactAdapter);

        // The loader thread posts back through handler, so it can run while the rest of the UI is
        // built.
        final Thread contactsLoader = new QuickSendContactsLoader(this, handler);

        contactsLoader.start();

        final EditText message = (EditText) findViewById(R.id.etMessage);
        final TextView spinnerLabel = (TextView) findViewById(R.id.tvSpinnerLabel);
        final String shareWith = getText(R.string.share_my_location_with).toString();

        // The initial hint assumes location is included. updateViewsForShareType, called from
        // restoreSession, later replaces it to match the restored checkbox.
        message.setHint(getString(R.string.message) + " (" + getString(R.string.message_hint) + ")");
        spinnerLabel.setText(shareWith);

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerShareType);
        // The array must have at least four entries. Their order defines the fixed positions 0 to
        // 3 used everywhere else.
        final String[] shareTypes = getResources().getStringArray(R.array.shareTypes);
        final List<ContactItem> specificEntries = new ArrayList<ContactItem>();

        final ContactItem entry0 = new ContactItem(shareTypes[0], getResources().getDrawable(R.drawable.sms_and_mail));
        final ContactItem entry1 = new ContactItem(shareTypes[1], getResources().getDrawable(R.drawable.sms_send));
        final ContactItem entry2 = new ContactItem(shareTypes[2], getResources().getDrawable(R.drawable.sms_rec));
        final ContactItem entry3 = new ContactItem(shareTypes[3], getResources().getDrawable(R.drawable.droid));

        specificEntries.add(entry0);
        specificEntries.add(entry1);
        specificEntries.add(entry2);
        specificEntries.add(entry3);

        shareTypeAdapter = new ShareTypeAdapter(this, specificEntries);

        List<ContactItem> shareTargets = queryShareTargets();

        // Only the app targets are sorted, so the four fixed modes keep their positions.
        Collections.sort(shareTargets, new ShareTypeComparator());
        shareTypeAdapter.addAll(shareTargets);
        spinner.setAdapter(shareTypeAdapter);

        addButton.setOnClickListener(new QuickSendButtonClickListener(this));
        spinner.setOnItemSelectedListener(new QuickSendSpinnerListener(this));

        Button sendButton = (Button) findViewById(R.id.btnYes);

        sendButton.setOnClickListener(new QuickSendOptionsClickListener(this));

        Button resetButton = (Button) findViewById(R.id.btnNo);

        resetButton.setOnClickListener(new SendClickListener(this));

        LinearLayout timerView = (LinearLayout) findViewById(R.id.llTimer);

        timerView.setOnClickListener(new ShowDialogClickListener(this));

        CheckBox skipLocation = (CheckBox) findViewById(R.id.cbSkipLocation);

        skipLocation.setOnCheckedChangeListener(new ToggleChangeListener(this));

        // Rate app and notify of updates

        int startCount = getSharedPreferences("rate_app", Context.MODE_PRIVATE).getInt("num_starts", 0) + 1;
        // The start count is stored right away, so the checks below read the new value.
        final Editor startEditor = getSharedPreferences("rate_app", Context.MODE_PRIVATE).edit();

        startEditor.putInt("num_starts", startCount);
        startEditor.commit();

        final PackageManager packageManager = getPackageManager();
        final Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.garlelin.hereiam"));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intentMarket, 0);

        // Prompts appear only if some app can open the store page.
        if ((list != null) && (list.size() != 0)) {
            final boolean enableAnalytics = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_analytics", true);
            final SharedPreferences settings = getSharedPreferences("rate_app", Context.MODE_PRIVATE);
            final boolean neverAsk = settings.getBoolean("never_rate", false);

            if (neverAsk == false) {
                final int numStarts = settings.getInt("num_starts", 0);

                // The first counted start opens the help screen, but only when the store check
                // above passed and rating was not declined.
                if (numStarts == 1) {
                    showHelp();
                }

                // The rating dialog appears on start 15 and on every multiple of 35 (35, 70, 105
                // and so on).
                if ((numStarts == 15) || ((numStarts % 35) == 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setMessage(getText(R.string.rate_app_question)).setCancelable(false).setTitle(getText(R.string.rate_app_header)).setIcon(R.drawable.ic_launcher).setPositiveButton(getText(R.string.general_yes), new RateNowListener(this, enableAnalytics, settings, intentMarket)).setNeutralButton(getText(R.string.rate_ask_me_later), new RateLaterListener(this, enableAnalytics)).setNegativeButton(getText(R.string.general_no), new RateNeverListener(this, settings, enableAnalytics));

                    final AlertDialog alert = builder.create();

                    alert.show();
                }
            }
        }

        String versionName = "";

        // If the package lookup fails, versionName stays empty.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionName = pinfo.versionName;
        }
        catch (NameNotFoundException e) {
        }

        final PackageManager changelogPackageManager = getPackageManager();
        final Intent changelogMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.garlelin.hereiam"));
        final List<ResolveInfo> changelogMarketHandlers = changelogPackageManager.queryIntentActivities(changelogMarketIntent, 0);

        if ((changelogMarketHandlers != null) && (changelogMarketHandlers.size() != 0)) {
            final boolean enableAnalytics = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_analytics", true);
            final SharedPreferences settings = getSharedPreferences("rate_app", Context.MODE_PRIVATE);
            final boolean neverAsk = settings.getBoolean("never_rate", false);
            final SharedPreferences changelogSettings = getSharedPreferences("changelog", Context.MODE_PRIVATE);
            final String lastVersionChecked = changelogSettings.getString("lastVersion", "");
            Editor editor = changelogSettings.edit();

            // The current version is saved before the comparison, so the changelog appears once
            // per upgrade. It does not appear on a fresh install, because the stored value is
            // still empty then.
            editor.putString("lastVersion", versionName);
            editor.commit();

            if ((lastVersionChecked != null) && (lastVersionChecked.equals("") == false) && (lastVersionChecked.equals(versionName) == false)) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View changelogLayout = inflater.inflate(R.layout.changelog, null);

                final ScrollView scrollView = (ScrollView) changelogLayout.findViewById(R.id.changeLogScroll);

                // Posted so the scroll happens after the view has been laid out and its height is
                // known.
                scrollView.post(new ScrollToBottomRunnable(this, scrollView));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getText(R.string.help_changelog_header));
                builder.setIcon(R.drawable.ic_launcher);
                builder.setView(changelogLayout);

                // When rating was declined, the rating text is hidden and only OK is offered.
                // Otherwise the dialog buttons double as rating choices.
                if (neverAsk == true) {
                    final TextView rateApp = (TextView) changelogLayout.findViewById(R.id.rateApp);

                    if (rateApp != null) {
                        rateApp.setVisibility(View.GONE);
                    }

                    builder.setPositiveButton(getText(R.string.general_ok), new CancelDialogListener2(this));
                } else {
                    builder.setPositiveButton(getText(R.string.general_yes), new RateNowSecondListener(this, enableAnalytics, settings, changelogMarketIntent)).setNeutralButton(getText(R.string.rate_ask_me_later), new RemindLaterListener(this, enableAnalytics)).setNegativeButton(getText(R.string.general_no), new NeverRateListener(this, settings, enableAnalytics));
                }

                final AlertDialog alert = builder.create();

                alert.show();
            }
        }

        restoreSession();

        if (intent != null) {
            final String action = intent.getAction();
            final String type = intent.getType();

            // Only plain shared text is taken, and it overwrites whatever message restoreSession
            // put in place.
            if (Intent.ACTION_SEND.equals(action) && (type != null)) {
                if (type.contains("text/")) {
                    final String body = intent.getStringExtra(Intent.EXTRA_TEXT);

                    if (body != null) {
                        final EditText messageContent = (EditText) findViewById(R.id.etMessage);

                        messageContent.setText(body);
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The framework caches a dialog after it is first created for an id, so the timer
            // values are passed in here only once. Later resets go through
            // timerDialog.resetTime() in resetForm.
            case 0:
                timerDialog = new TimerDialog(this, timerListener, timerHours, timerMinutes, timerRepeat, repeatCount);
                dialog = timerDialog;

                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing first keeps items from piling up when the menu is built again.
        menu.clear();

        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.main_menu, menu);

        return true;
    }

    /**
     * Stops analytics and saves the form to the "session" preferences for restoreSession. commit
     * writes synchronously before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (analytics != null) {
            analytics.dispatch();
            analytics.stopSession();
        }

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerShareType);
        final CheckBox skipLocation = (CheckBox) findViewById(R.id.cbSkipLocation);
        final EditText message = (EditText) findViewById(R.id.etMessage);
        final List<String> numbers = recipientAdapter.getItems();
        final int shareType = spinner.getSelectedItemPosition();
        final Editor sessionState = getSharedPreferences("session", Context.MODE_PRIVATE).edit();

        sessionState.putInt("share_type", shareType);

        // An app is saved by package and label rather than by position, since positions depend on
        // the installed apps. Modes 0 to 3 store empty strings.
        if (shareType > 3) {
            ContactItem item = (ContactItem) spinner.getSelectedItem();

            sessionState.putString("share_pkg", item.getSubtitle());
            sessionState.putString("share_app", item.getName());
        } else {
            sessionState.putString("share_pkg", "");
            sessionState.putString("share_app", "");
        }

        String numbersString = "";

        if (numbers != null) {
            // Recipients are joined with a trailing semicolon. For example, two recipients a and b
            // become "a;b;".
            for (String number : numbers) {
                numbersString += number + ";";
            }
        }

        sessionState.putString("recipients", numbersString);
        sessionState.putBoolean("no_location", skipLocation.isChecked());
        sessionState.putString("message", message.getText().toString());
        // Milliseconds, computed the same way as in send. For example, 2 h 0 min gives 7,200,000.
        sessionState.putLong("timer_time", (long) (timerHours * 60 * 60 * 1000) + (timerMinutes * 60 * 1000));
        sessionState.putBoolean("timer_repeat", timerRepeat);
        sessionState.putInt("timer_num_repeat", repeatCount);

        sessionState.commit();

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Before Honeycomb, the hardware menu key opens the ActionBarSherlock options menu
        // directly.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (keyCode == KeyEvent.KEYCODE_MENU)) {
            getSherlock().dispatchOpenOptionsMenu();

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Unknown items return false so other handlers can take them.
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.itemSettings) {
            final Intent settingsActivity = new Intent(this, HereIAmActivity.class);

            startActivity(settingsActivity);
        } else if (id == R.id.itemHelp) {
            showHelp();
        } else if (id == R.id.itemShortcut) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.create_shortcut).setIcon(R.drawable.ic_launcher_shortcut);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated view goes to ShortcutLabelConfirmListener, which is expected to read
            // the shortcut settings from it.
            View view = inflater.inflate(R.layout.shortcut_settings, null);

            builder.setView(view);
            builder.setPositiveButton(getText(R.string.general_ok), new ShortcutLabelConfirmListener(this, view));
            builder.setNegativeButton(getText(R.string.general_cancel), new QuickSendNeutralClickListener(this));
            builder.show();
        } else if (id == R.id.itemFeedback) {
            String versionName = "";

            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                versionName = pinfo.versionName;
            }
            catch (NameNotFoundException e) {
            }

            // Builds a mailto Intent with the version in the subject and AppInitializer's device
            // info at the start of the body.
            final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:feedback@mail.example?subject=Share Where Pro " + versionName + "&body=" + AppInitializer.getDeviceInfo() + "Feedback: "));

            startActivity(emailIntent);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The last SMS contacts may have changed while the activity was in the background, so the
        // views are rebuilt.
        recipientAdapter.notifyDataSetChanged();
        updateViewsForShareType();
    }

    /**
     * Formats the timer as zero-padded hours and minutes, with a repeat marker when repeating. For
     * example, 1 h 5 min repeating 3 times shows 01:05, then the repeat_short string followed by x
     * 3 in parentheses. Hours of 100 or more show three digits.
     */
    final void updateTimerText() {
        TextView timerText = (TextView) findViewById(R.id.tvTimer);
        String hoursPart = "" + (timerHours < 10 ? "0" : "") + timerHours;
        String minutesPart = "" + (timerMinutes < 10 ? "0" : "") + timerMinutes;
        String labelText = hoursPart + ":" + minutesPart;

        if (timerRepeat) {
            String repeat = getString(R.string.repeat_short);

            if (repeatCount == 0) {
                labelText += " (" + repeat + ")";
            } else {
                labelText += " (" + repeat + " x " + repeatCount + ")";
            }
        }

        timerText.setText(labelText);
    }
}
