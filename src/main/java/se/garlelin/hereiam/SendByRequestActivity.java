package se.garlelin.hereiam;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for the send-by-request settings: an enable flag, an optional private phrase typed twice,
 * and a list of trusted numbers, all kept in the "sbr_prefs" preferences.
 */
public class SendByRequestActivity extends SherlockActivity {

    private static GoogleAnalyticsTracker analyticsTracker;
    ContactAdapter recipientAdapter;
    ContactSuggestionAdapter suggestionAdapter;
    private boolean contactsLoading = false;
    boolean contactsFailed = false;
    private boolean sbrEnabled = false;
    private boolean phraseEnabled = false;
    private String privatePhrase = "";
    private String confirmedPhrase = "";
    private List initialTrustedNumbers = new ArrayList();
    Handler handler = new SendByRequestMessageHandler(this);

    /**
     * Requires recipientAdapter to exist already, because stored numbers are added to it directly.
     */
    private void loadSettings() {
        CheckBox sbrView = (CheckBox) findViewById(R.id.cbSBR);
        CheckBox phraseView = (CheckBox) findViewById(R.id.cbPrivatePhrase);
        EditText phraseView1 = (EditText) findViewById(R.id.etPrivatePhrase1);
        EditText phraseView2 = (EditText) findViewById(R.id.etPrivatePhrase2);

        SharedPreferences settings = this.getSharedPreferences("sbr_prefs", MODE_PRIVATE);
        sbrEnabled = settings.getBoolean("enable_sbr", false);
        phraseEnabled = settings.getBoolean("enable_phrase", false);
        privatePhrase = settings.getString("private_phrase", "");
        // Only one phrase is stored, so both phrase fields start with the same text.
        confirmedPhrase = settings.getString("private_phrase", "");
        String trustedNumbers = settings.getString("trusted_numbers", "");
        if (trustedNumbers != null) {
            // Numbers are stored each followed by ';', e.g. "123;456;"; split drops the trailing
            // empty piece and gives ["123", "456"].
            String[] numbers = trustedNumbers.split(";");
            if (numbers != null && numbers.length > 0) {
                for (String number : numbers) {
                    recipientAdapter.addNumber(number);
                }
                recipientAdapter.notifyDataSetChanged();
            }
        }

        // Copies the loaded numbers into a separate list so that later additions to the adapter
        // leave this baseline as it is; onBackPressed compares against it.
        List<String> trustedNums = recipientAdapter.getItems();
        for (String trustedNum : trustedNums) {
            initialTrustedNumbers.add(trustedNum);
        }

        sbrView.setChecked(sbrEnabled);
        phraseView.setChecked(phraseEnabled);
        phraseView1.setText(privatePhrase);
        phraseView2.setText(confirmedPhrase);
    }

    /**
     * Show an dialog, asking the user to choose a recipient from a list of numbers.
     */
    private void showRecipientChoiceDialog(String name, List phoneNumbers) {
        // The same array is passed to the dialog and to the OK listener, so both refer to one
        // selection state.
        boolean[] checked = new boolean[phoneNumbers.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        // If only one number exists, check it as default
        if (checked.length == 1) {
            checked[0] = true;
        }
        CharSequence[] numbers = new CharSequence[phoneNumbers.size()];
        for (int i = 0; i < phoneNumbers.size(); i++) {
            numbers[i] = (CharSequence) phoneNumbers.get(i);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMultiChoiceItems(numbers, checked, new SendByRequestMultiChoiceListener(this));
        builder.setTitle(name);
        builder.setCancelable(true);

        builder.setPositiveButton(getText(R.string.general_ok),
                new SendByRequestRecipientsListener(this, checked, name, phoneNumbers)
        );
        builder.setNegativeButton(getText(R.string.general_cancel), new SendByRequestDialogNoOpListener(this));
        builder.show();
    }

    final void saveSettings() {
        CheckBox sbrView = (CheckBox) findViewById(R.id.cbSBR);
        CheckBox phraseViewCheck = (CheckBox) findViewById(R.id.cbPrivatePhrase);
        EditText phraseView1 = (EditText) findViewById(R.id.etPrivatePhrase1);
        EditText phraseView2 = (EditText) findViewById(R.id.etPrivatePhrase2);
        // Saves only if the phrase is off, or it has at least 5 characters and both entries match.
        // Otherwise a dialog is shown and the screen stays open.
        if (!phraseViewCheck.isChecked() || (phraseView1.getText().toString().length() >= 5)) {
            if (!phraseViewCheck.isChecked() || (phraseView1.getText().toString().equals(phraseView2.getText().toString()))) {
                SharedPreferences settings = getSharedPreferences("sbr_prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("enable_sbr", sbrView.isChecked());
                editor.putBoolean("enable_phrase", phraseViewCheck.isChecked());
                // The phrase text is stored even when the phrase checkbox is off.
                editor.putString("private_phrase", phraseView1.getText().toString());
                String trustedNumbers = "";
                for (String number : recipientAdapter.getItems()) {
                    // e.g. ["123", "456"] becomes "123;456;", the form loadSettings splits on ';'.
                    trustedNumbers += number + ";";
                }
                editor.putString("trusted_numbers", trustedNumbers);
                // Writes synchronously, so the values are stored before finish() closes the
                // screen.
                editor.commit();
                this.finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getText(R.string.private_phrase));
                builder.setMessage(getText(R.string.private_phrase));
                builder.setCancelable(false);
                builder.setIcon(R.drawable.ic_dialog_alert);
                builder.setPositiveButton(
                        getText(R.string.general_ok),
                        new SendByRequestDismissListener(this)
                );
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.private_phrase_too_short_header));
            builder.setMessage(getText(R.string.private_phrase_too_short_text));
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setPositiveButton(
                    getText(R.string.general_ok),
                    new SendByRequestNoticeListener(this)
            );
            builder.show();
        }
    }

    /**
     * Collects a (name, number) pair for every non-empty number of every contact that has a phone.
     * A failure inside one contact's number query skips that contact's remaining numbers. A
     * failure in the outer query returns the pairs collected so far.
     */
    final ArrayList readContacts() {
        ArrayList contacts = new ArrayList();

        Cursor cur = null, pCur = null;
        try {
            cur = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, null);
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    try {
                        // One phone query per contact, selected by the contact id read from the
                        // provider.
                        pCur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        while (pCur.moveToNext()) {
                            String contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (contactNumber != null && contactNumber.length() != 0) {
                                contacts.add(new LabelPair(name, contactNumber));
                            }
                        }
                    } catch (Exception e) {
                        // Ignore
                    } finally {
                        if (pCur != null && !pCur.isClosed()) {
                            pCur.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            contactsFailed = true;
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return contacts;
    }

    /**
     * Adds the typed recipient to the trusted list. If the field is empty, it opens the system
     * contact picker instead.
     */
    static void addRecipientFromInput(SendByRequestActivity activity) {
        AutoCompleteTextView phone = (AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber);
        String recipient = phone.getText().toString();
        if (recipient != null && recipient.trim().length() != 0) {
            if (recipient.contains("\"")) {
                // A single quote character is not a valid entry
                if (recipient.indexOf("\"") == recipient.lastIndexOf("\"")) {
                    Toast.makeText(activity, activity.getText(R.string.invalid_recipient), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Text before the first quote is the number and text inside the quotes is the name.
                // e.g. 555 123 "Ann" becomes "Ann%%%555 123". Anything after the last quote is
                // dropped.
                int firstQuote = recipient.indexOf("\"");
                int lastQuote = recipient.lastIndexOf("\"");
                if (firstQuote != -1 && lastQuote != -1) {
                    String beforeQuotes = recipient.substring(0, firstQuote).trim();
                    firstQuote++;
                    String quoted = recipient.substring(firstQuote, lastQuote).trim();
                    recipient = quoted + "%%%" + beforeQuotes;
                }
            }
            // A false result is reported as the recipient already being added.
            if (!activity.recipientAdapter.addNumber(recipient)) {
                Toast.makeText(activity, activity.getText(R.string.recipient_already_added), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Nothing entered, let the user pick a contact instead
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // Opens the picker only if some app can handle the pick intent, so the start cannot
            // fail for lack of a handler.
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (list != null && list.size() != 0) {
                // Request code 1 must match case 0x01 in onActivityResult.
                activity.startActivityForResult(intent, 1);
            } else {
                Toast.makeText(activity, activity.getText(R.string.no_contact_app_found), Toast.LENGTH_SHORT).show();
            }
        }
        // The field is cleared on every path except the lone-quote rejection, which returns early
        // and leaves the text for correcting.
        phone.setText("");
    }

    public final void setContactsLoading(boolean contactsLoading) {
        this.contactsLoading = contactsLoading;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0x01:
                    // The user has chosen a contact to send to. We must find it
                    // and possibly ask the user to choose between several numbers.
                    if (data != null && data.getData() != null) {
                        Uri contactData = data.getData();
                        if (contactData != null) {
                            Cursor cur = null, pCur = null;
                            List phoneNumbers = new ArrayList();
                            String name;
                            try {
                                // A null projection returns all columns, which covers _ID,
                                // DISPLAY_NAME and HAS_PHONE_NUMBER.
                                cur = this.getContentResolver().query(contactData, null, null, null, null);
                                if (cur.moveToFirst()) {
                                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                                    name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                        try {
                                            pCur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                                            while (pCur.moveToNext()) {
                                                String contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                // Numbers are trimmed and de-duplicated, so the
                                                // choice dialog lists each one once.
                                                if (contactNumber != null && contactNumber.length() != 0 && !phoneNumbers.contains(contactNumber.trim())) {
                                                    phoneNumbers.add(contactNumber.trim());
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Ignore
                                        } finally {
                                            if (pCur != null && !pCur.isClosed()) {
                                                try {
                                                    pCur.close();
                                                } catch (Exception e) {
                                                    // Ignore
                                                }
                                            }
                                        }
                                    }
                                    if (!phoneNumbers.isEmpty()) {
                                        showRecipientChoiceDialog(name, phoneNumbers);
                                    } else {
                                        // If the contact has no numbers, nothing to do.
                                        Toast.makeText(this, getText(R.string.no_phone), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(this, getText(R.string.no_phone), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(this, getText(R.string.failed_to_load_contact), Toast.LENGTH_SHORT).show();
                            } finally {
                                if (cur != null && !cur.isClosed()) {
                                    try {
                                        cur.close();
                                    } catch (Exception e) {
                                        // Ignore
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, getText(R.string.failed_to_load_contact), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks whether to save only if the screen differs from what loadSettings read. The numbers are
     * compared by count and then by membership, so a different order alone is not a change.
     */
    @Override
    public void onBackPressed() {
        CheckBox sbrView = (CheckBox) findViewById(R.id.cbSBR);
        CheckBox phraseViewCheck = (CheckBox) findViewById(R.id.cbPrivatePhrase);
        EditText phraseView1 = (EditText) findViewById(R.id.etPrivatePhrase1);
        EditText phraseView2 = (EditText) findViewById(R.id.etPrivatePhrase2);

        boolean changed = false;

        List<String> numbers;
        if (sbrEnabled != sbrView.isChecked()) {
            changed = true;
        } else if (phraseEnabled != phraseViewCheck.isChecked()) {
            changed = true;
        } else if (privatePhrase != null && !privatePhrase.equals(phraseView1.getText().toString())) {
            changed = true;
        } else if (confirmedPhrase != null && !confirmedPhrase.equals(phraseView2.getText().toString())) {
            changed = true;
        } else if ((numbers = recipientAdapter.getItems()).size() != initialTrustedNumbers.size()) {
            changed = true;
        } else {
            for (String number : numbers) {
                if (!initialTrustedNumbers.contains(number)) {
                    changed = true;
                    break;
                }
            }
        }

        if (!changed) {
            // We haven't changed any settings. No point in offering to save.
            super.onBackPressed();
        } else {
            // Yes, Cancel and No each get their own listener, and the dialog cannot be dismissed
            // any other way.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.save_changes_question));
            builder.setMessage(getText(R.string.save_send_by_request_config_question));
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setPositiveButton(getText(R.string.general_yes), new SendByRequestConfirmListener(this));
            builder.setNeutralButton(getText(R.string.general_cancel), new SendByRequestNeutralListener(this));
            builder.setNegativeButton(getText(R.string.general_no), new SendByRequestFinishListener(this));
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.send_by_request_name));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Analytics is on unless the preference turns it off. Any failure while getting the
        // tracker is ignored so the screen still opens.
        if (prefs.getBoolean("enable_analytics", true)) {
            try {
                SendByRequestActivity.analyticsTracker = QuickSendActivity
                        .getAnalytics();
                if (SendByRequestActivity.analyticsTracker != null) {
                    SendByRequestActivity.analyticsTracker
                            .trackPageView("/SetupSendByRequest");
                }
            } catch (final Exception e) {
            }
        }

        setContentView(R.layout.send_by_request);

        // Hide hardware menu button if we can
        try {
            final ViewConfiguration config = ViewConfiguration.get(this);
            final Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (final Exception ex) {
            // Ignore
        }

        ImageButton addButton = (ImageButton) findViewById(R.id.btnAdd);

        recipientAdapter = new ContactAdapter(this);
        ListLinearLayout numberList = (ListLinearLayout) findViewById(R.id.numberList);
        numberList.setAdapter(recipientAdapter);
        addButton.setImageResource(R.drawable.ic_menu_friendslist);

        AutoCompleteTextView phone = (AutoCompleteTextView) findViewById(R.id.etPhoneNumber);
        phone.addTextChangedListener(new SendByRequestTextWatcher(this, addButton));
        phone.setOnItemClickListener(new SendByRequestItemClickListener(this));
        phone.setOnEditorActionListener(new SendByRequestEnterKeyListener(this));

        suggestionAdapter = new ContactSuggestionAdapter(this, new ArrayList());
        phone.setAdapter(suggestionAdapter);

        // Contacts for the suggestions are loaded by the loader, which is given the handler.
        SendByRequestContactsLoader loader = new SendByRequestContactsLoader(this, handler);
        loader.start();
        addButton.setOnClickListener(new SendByRequestButtonClickListener(this));

        // Must run after recipientAdapter is created. It also runs before the checkbox listener is
        // attached, so the setChecked call in loadSettings does not trigger
        // BlockingAppsCheckListener.
        loadSettings();
        CheckBox sbrView = (CheckBox) findViewById(R.id.cbSBR);
        sbrView.setOnCheckedChangeListener(new BlockingAppsCheckListener(this));
        ImageButton showPhrase1Button = (ImageButton) findViewById(R.id.ibShowPhrase1);
        showPhrase1Button.setOnClickListener(new PrivatePhraseOneRevealListener(this));
        ImageButton showPhrase2Button = (ImageButton) findViewById(R.id.ibShowPhrase2);
        showPhrase2Button.setOnClickListener(new PrivatePhraseTwoRevealListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        getSupportMenuInflater().inflate(R.menu.sbr_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The tracker is static and shared, so it may be null if analytics is off or failed to
        // load.
        if (SendByRequestActivity.analyticsTracker != null) {
            SendByRequestActivity.analyticsTracker.dispatch();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        // Handle hardware menu button
        final int sdk = Build.VERSION.SDK_INT;
        // Below API 11 the hardware menu key opens the action bar's options menu.
        if ((sdk < Build.VERSION_CODES.HONEYCOMB) && (keyCode == KeyEvent.KEYCODE_MENU)) {
            getSherlock().dispatchOpenOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.itemSave:
                // saveSettings finishes the screen only when the input passes its checks.
                saveSettings();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // effectively refresh everything
        recipientAdapter.notifyDataSetChanged();
    }
}
