/*
 * Runs the configuration screen for a home-screen widget that shares a message, optionally with
 * the device location, and provides static helpers that store and read each widget's settings.
 * Every setting lives in its own private SharedPreferences file under the key "widget_" plus the
 * widget id, e.g. id 42 gives "widget_42". onCreate reads those values into the views and then
 * takes a snapshot in the saved fields, which onBackPressed compares against to decide whether to
 * ask about saving. saveWidgetConfig checks the input, writes every value, refreshes the widget
 * through WidgetProvider and returns the widget id as the activity result. The share type spinner
 * position decides which recipient views updateShareTypeViews shows.
 */
package se.garlelin.hereiam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WidgetConfigureActivity extends SherlockActivity implements ActionBar.OnNavigationListener
{
	/**
	 * Stays INVALID_APPWIDGET_ID until onCreate reads EXTRA_APPWIDGET_ID from the launching
	 * intent; every per-widget preference key below is built from it.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Snapshot of the values shown right after onCreate restores them; onBackPressed compares the
	 * live views and timer fields against these to detect unsaved changes.
	 */
	private String savedMessage;
	private String savedLabel;
	private int savedShareType;
	private int savedColor;
	private List savedRecipients;
	private boolean savedConfirm;
	private boolean savedSkipLocation;
	private int savedHours;
	private int savedMinutes;
	private boolean savedRepeat;
	private int savedRepeatCount;
	private int savedFontSize;

	/**
	 * Timer values being edited: onCreate seeds them from the stored timer, onCreateDialog hands
	 * them to TimerDialog, updateTimerText shows them and saveWidgetConfig stores them as
	 * milliseconds.
	 */
	int hours;
    int minutes;
    boolean repeat;
    int repeatCount;

	/**
	 * contactsLoading is set only through setContactsLoading; contactsFailed is raised by
	 * loadContacts when reading contacts throws.
	 */
	private boolean contactsLoading = false;
	boolean contactsFailed = false;

    /**
     * Holds the last TimerDialog built by onCreateDialog for id 0.
     */
    private TimerDialog timerDialog;
    
	//Handler used by the background contact loader for the autocomplete view.
	Handler handler = new ContactsLoadHandler(this);

    /**
     * Google Analytics tracker.
     */
    private static GoogleAnalyticsTracker tracker;
    
    /**
     * Falls back to 16 when nothing was saved for this widget; onCreate uses the result to pick
     * the matching font size spinner entry.
     */
    public static int getWidgetFontSize(Context context, int appWidgetId) {
    	SharedPreferences prefs = context.getSharedPreferences("widget_fontsize", Context.MODE_PRIVATE);
        int fontSize = prefs.getInt("widget_" + appWidgetId, 16);
        return fontSize;
    }
	    
    final void updateTimerText()
    {
    	TextView tv = (TextView)findViewById(R.id.tvTimer);
    	// Zero-pads both parts to two digits, e.g. hours 5 and minutes 7 give "05:07"; with repeat
    	// on and repeatCount 3 it becomes "05:07 (R x 3)", R being the repeat_short string, and a
    	// count of 0 drops the " x n" part.
    	String text = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
    	if (repeat)
    	{
    		String rep = getString(R.string.repeat_short);
    		if (repeatCount == 0)
    			text += " " + "(" + rep + ")";
    		else
    			text += " " + "(" + rep + " x " + repeatCount + ")";
    	}
    	tv.setText(text);
    }

	/**
	 * Like every save helper here, this opens its own preferences file and commits synchronously,
	 * so the value is written before the method returns; the matching getter reads the same file
	 * and key.
	 */
	public static void saveRepeatCount(
			Context context, int appWidgetId, int repeatCount) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				"widget_numrepeat", Context.MODE_PRIVATE).edit();
		prefs.putInt("widget_" + appWidgetId, repeatCount);
		prefs.commit();
	}

    /**
     * The timer is in milliseconds, as computed by saveWidgetConfig; getTimer returns 0 when
     * nothing is stored.
     */
    public static void saveTimer(Context context, int appWidgetId, long timer)
    {
    	SharedPreferences.Editor prefs = context.getSharedPreferences("widget_timer", Context.MODE_PRIVATE).edit();
        prefs.putLong("widget_" + appWidgetId, timer);
        prefs.commit();
    }

    public static void saveMessage(Context context, int appWidgetId,
            String message) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_message", Context.MODE_PRIVATE).edit();
        // A null message is stored as an empty string, the same value getMessage returns when
        // nothing was saved.
        prefs.putString("widget_" + appWidgetId, message == null ?
                "" : message);
        prefs.commit();
    }

    public static void saveSpecificApp(Context context, int appWidgetId,
            ContactItem item) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_specificapp", Context.MODE_PRIVATE).edit();
        // With a null item nothing is put, so the commit leaves any earlier package and name in
        // place. The package name is kept in the item's subtitle, which onCreate later matches
        // against the share type list.
        if (item != null) {
            prefs.putString("widget_" + appWidgetId + "pkg",
                    item.getSubtitle());
            prefs.putString("widget_" + appWidgetId + "name",
                    item.getName());
        }
        prefs.commit();
    }
    
    public static void saveLastSmsRecipient(
            Context context, int appWidgetId, boolean lastSmsRecipient) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_lastsmsrec", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("widget_" + appWidgetId, lastSmsRecipient);
        prefs.commit();
    }

    public static void saveNumbers(Context context, int appWidgetId,
    		String[] numbers) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_numbers", Context.MODE_PRIVATE).edit();
        // Joins the numbers with a trailing separator, e.g. {"a", "b"} becomes "a;b;", and null
        // becomes an empty string; getNumbers splits this back apart.
        String value = "";
        if (numbers != null)
        {
	        for (String number : numbers)
	        	value += number + ";";
        }
        prefs.putString("widget_" + appWidgetId, value);
        prefs.commit();
    }

    /**
     * Lets the user pick which of a contact's numbers and e-mail addresses to add. The selected
     * array is shared with the multi-choice listener and the OK listener, so the ticks made in the
     * dialog are what WidgetContactSelectionListener receives together with numberList.
     */
    private void showRecipientChoices(String contactName, final List numberList)
    {
    	//Initialize selected array.
    	final boolean selected[] = new boolean[numberList.size()];
    	for (int i = 0; i < selected.length; ++i)
    		selected[i] = false;
    	
    	//If only one item is available, pre-select it.
    	if (selected.length == 1)
    		selected[0] = true;

    	// Each entry is cast to CharSequence, so numberList must hold strings, as onActivityResult
    	// builds it.
    	CharSequence[] items = new CharSequence[numberList.size()];
    	for (int i = 0; i < numberList.size(); ++i)
    		items[i] = (CharSequence)numberList.get(i);

    	//Create dialog where the user may select one or more items.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMultiChoiceItems(items, selected,
				new WidgetMultiChoiceListener(this));
		builder.setTitle(contactName);
		// The dialog can be dismissed with back or with the cancel button; only the OK button
		// hands the selection on.
		builder.setCancelable(true);
		builder.setPositiveButton(getText(R.string.general_ok),
				new WidgetContactSelectionListener(this, selected, contactName, numberList));
		builder.setNegativeButton(getText(R.string.general_cancel),
				new WidgetDismissListener(this));
		builder.show();
    }
    
    /**
     * Rebuilds the recipient area for the share type position: 0 is selected people, 1 the last
     * SMS recipient, 2 the last SMS sender, 3 other apps, and anything above 3 one app from
     * loadShareApps. Every branch sets the visibility of every view it touches, so the result
     * depends only on the current spinner position and the skip-location box, not on what was
     * shown before.
     */
    final void updateShareTypeViews()
    {
        CheckBox chkNoLocation = (CheckBox)findViewById(R.id.cbSkipLocation);

    	Spinner shareType = (Spinner)findViewById(R.id.spinnerShareType);
    	EditText etMessage = (EditText)findViewById(R.id.etMessage);

    	// These positions match the order in which onCreate fills shareTypeAdapter: four fixed
    	// entries first, then the sorted apps.
    	boolean lastSmsRecipient = shareType.getSelectedItemPosition() == 1;
    	boolean lastSmsSender = shareType.getSelectedItemPosition() == 2;
    	boolean shareOtherApps = shareType.getSelectedItemPosition() == 3;
    	boolean shareSpecificApp = shareType.getSelectedItemPosition() > 3;

    	PreferenceManager.getDefaultSharedPreferences(this);

    	boolean noLocation = chkNoLocation.isChecked();

    	TextView tvLastSms = (TextView)findViewById(R.id.tvLastSMS);
    	TextView tvShareInfoMsg = (TextView)findViewById(R.id.tvShareInfo);
    	
    	ListLinearLayout nl = (ListLinearLayout)findViewById(R.id.numberList);
    	AutoCompleteTextView aet = (AutoCompleteTextView)findViewById(R.id.etPhoneNumber);
    	ImageButton btnAdd = (ImageButton)findViewById(R.id.btnAdd);
    	View llSeparator2 = findViewById(R.id.llSeparator2);
    	RelativeLayout rlRecipients = (RelativeLayout)findViewById(R.id.rlRecipients);
    	TextView tvNumberList = (TextView)findViewById(R.id.tvNumberList);
    	final ImageButton btnInfo = (ImageButton)findViewById(R.id.btnInfo);

    	// The info button starts hidden and becomes visible only in the two last-SMS branches,
    	// when a stored contact exists and SMS sending is off.
    	btnInfo.setVisibility(View.GONE);
    	btnInfo.setOnClickListener(new WidgetSmsHintListener(this));

    	if (lastSmsRecipient)
    	{
        	// The enable_sms preference, false when unset, decides whether the last recipient is
        	// shown as usable or struck through and disabled.
        	boolean canSendSms = PreferenceManager.getDefaultSharedPreferences(this)
        			.getBoolean("enable_sms", false);

        	CharSequence intro = null;
        	if (noLocation)
        		intro = getText(R.string.share_last_sms_recipient_message_hint);
        	else
        		intro = getText(R.string.share_last_sms_recipient_location_hint);

    		// The intro text differs depending on whether only the message is sent or the location
    		// as well.
    		tvShareInfoMsg.setText(intro);

        	//Hide some views.
            tvLastSms.setVisibility(View.VISIBLE);
            nl.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
            aet.setVisibility(View.GONE);
            llSeparator2.setVisibility(View.GONE);
        	//Set recipients text.

            rlRecipients.setVisibility(View.VISIBLE);
            tvNumberList.setVisibility(View.VISIBLE);
        	tvNumberList.setText(getText(R.string.last_sms_recipient_label));

        	LabelPair lastSmsRecipientPair = AppInitializer.getLastSmsRecipient(this);
        	String recipientText = null;
        	// With a non-blank label the HTML shows the label in bold and the detail below it in
        	// small text; otherwise only the detail is shown in bold. Without a stored pair the
        	// error string is shown, and the strike-through and enabled state are left as they
        	// were.
        	if (lastSmsRecipientPair != null)
        	{
        		//First check if we have a label.
        		if (lastSmsRecipientPair.getLabel() != null &&
        				lastSmsRecipientPair.getLabel().trim().length() != 0)
        			recipientText = "<strong>" + lastSmsRecipientPair.getLabel() + "</strong>" +
        					"<br /><small>" + lastSmsRecipientPair.getDetail() + "</small>";
        		else
        			recipientText = "<strong>" + lastSmsRecipientPair.getDetail() + "</strong>";

				if (canSendSms)
				{
		    		//Set recipients text and make it clickable.
					tvLastSms.setPaintFlags(tvLastSms.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					tvLastSms.setEnabled(true);
				}
				else
				{
					btnInfo.setVisibility(View.VISIBLE);
					//Not enabled in prefs. Cannot send SMS.
					tvLastSms.setPaintFlags(tvLastSms.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					tvLastSms.setEnabled(false);
				}
        	}
        	else
        		recipientText = getText(R.string.last_sms_recipient_error).toString();

        	// Html.fromHtml turns the strong, small and br tags built above into styled text.
        	tvLastSms.setText(Html.fromHtml(recipientText));
    	}
    	else if (lastSmsSender)
    	{
        	boolean canSendSms = PreferenceManager.getDefaultSharedPreferences(this)
        			.getBoolean("enable_sms", false);

        	CharSequence intro = null;
        	if (noLocation)
        		intro = getText(R.string.share_last_sms_sender_message_hint);
        	else
        		intro = getText(R.string.share_last_sms_sender_location_hint);

    		tvShareInfoMsg.setText(intro);

        	//Hide some views.
            tvLastSms.setVisibility(View.VISIBLE);
            nl.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
            aet.setVisibility(View.GONE);
            llSeparator2.setVisibility(View.GONE);
        	//Set sender text.

            rlRecipients.setVisibility(View.VISIBLE);
            tvNumberList.setVisibility(View.VISIBLE);
        	tvNumberList.setText(getText(R.string.last_sms_sender_label));

        	// Same layout as the recipient branch, but filled from the stored last SMS sender.
        	LabelPair lastSmsSenderPair = AppInitializer.getLastSmsSender(this);
        	String senderText = null;
        	if (lastSmsSenderPair != null)
        	{
        		//First check if we have a label.
        		if (lastSmsSenderPair.getLabel() != null &&
        				lastSmsSenderPair.getLabel().trim().length() != 0)
        			senderText = "<strong>" + lastSmsSenderPair.getLabel() + "</strong>" +
        					"<br /><small>" + lastSmsSenderPair.getDetail() + "</small>";
        		else
        			senderText = "<strong>" + lastSmsSenderPair.getDetail() + "</strong>";

				if (canSendSms)
				{
		    		//Set recipients text and make it clickable.
					tvLastSms.setPaintFlags(tvLastSms.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					tvLastSms.setEnabled(true);
				}
				else
				{
					btnInfo.setVisibility(View.VISIBLE);
					//Not enabled in prefs. Cannot send SMS.
					tvLastSms.setPaintFlags(tvLastSms.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					tvLastSms.setEnabled(false);
				}
        	}
        	else
        		senderText = getText(R.string.last_sms_sender_error).toString();

        	tvLastSms.setText(Html.fromHtml(senderText));
    	}
    	else if (shareOtherApps)
    	{
    		//Share with other apps.
        	CharSequence intro = null;
        	if (noLocation)
        		intro = getText(R.string.share_other_apps_message_hint);
        	else
        		intro = getText(R.string.share_other_apps_location_hint);

    		// Other apps need no recipients here, so all recipient views are hidden.
    		tvShareInfoMsg.setText(intro);

        	//Hide some views.
            tvLastSms.setVisibility(View.GONE);
            nl.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
            aet.setVisibility(View.GONE);
            llSeparator2.setVisibility(View.GONE);
            rlRecipients.setVisibility(View.GONE);
            tvNumberList.setVisibility(View.GONE);
    	}
    	else if (shareSpecificApp)
    	{
    		//Share with selected app.
    		ContactItem ci = (ContactItem)shareTypeAdapter.getItem(shareType.getSelectedItemPosition());
    		if (ci != null && ci.getName() != null)
    		{
	        	String intro = null;
	        	if (noLocation)
	        		intro = getText(R.string.share_specific_app_message_hint).toString();
	        	else
	        		intro = getText(R.string.share_specific_app_location_hint).toString();

	    		// Appends the app's label and a full stop to the hint.
	    		tvShareInfoMsg.setText(intro + " " + ci.getName() + ".");
    		}
    		else
    			tvShareInfoMsg.setText("");

    		//Hide some views.
            tvLastSms.setVisibility(View.GONE);
            nl.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
            aet.setVisibility(View.GONE);
            llSeparator2.setVisibility(View.GONE);
            rlRecipients.setVisibility(View.GONE);
            tvNumberList.setVisibility(View.GONE);
    	}
    	else
    	{
        	//Restore views.
            tvLastSms.setVisibility(View.GONE);
            // Only this branch shows the number list, input field and add button, because only the
            // selected-people type needs explicit recipients.
            nl.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.VISIBLE);
            aet.setVisibility(View.VISIBLE);
            llSeparator2.setVisibility(View.VISIBLE);
            rlRecipients.setVisibility(View.VISIBLE);
            tvNumberList.setVisibility(View.VISIBLE);
            tvNumberList.setText(getText(R.string.recipients_label));

            //Share with selected people.
            CharSequence text = null;
        	if (noLocation)
        		text = getText(R.string.share_selected_people_message_hint);
        	else
        		text = getText(R.string.share_selected_people_location_hint);

            tvShareInfoMsg.setText(text);
    	}

        // The message hint carries the extra message_hint text only while the location is
        // included, that is, while the skip-location box is unchecked.
        etMessage.setHint(getString(R.string.message) +
        		(noLocation ? "" : (" (" + getString(R.string.message_hint) + ")")));
    }
    
    public static void saveLabel(Context context, int appWidgetId, String label) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_label", Context.MODE_PRIVATE).edit();
        // A null label is stored as an empty string, the same value getLabel returns when nothing
        // was saved.
        prefs.putString("widget_" + appWidgetId, label == null ?
                "" : label);
        prefs.commit();
    }
    
    public static void saveLastSmsSender(
            Context context, int appWidgetId, boolean lastSmsSender) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_lastsmssender", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("widget_" + appWidgetId, lastSmsSender);
        prefs.commit();
    }

    /**
     * Uses the global enable_confirm preference, true when unset, as the default until a value has
     * been saved for this widget.
     */
    public static boolean getConfirm(Context context, int appWidgetId)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean defaultConfirm = prefs.getBoolean("enable_confirm", true);
    	SharedPreferences prefs2 = context.getSharedPreferences("widget_confirm", Context.MODE_PRIVATE);
    	return prefs2.getBoolean("widget_" + appWidgetId, defaultConfirm);
    }

    public static void saveConfirm(Context context,
            int appWidgetId, boolean confirm) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_confirm", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("widget_" + appWidgetId, confirm);
        prefs.commit();
    }

    public static String getMessage(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("widget_message", Context.MODE_PRIVATE);
        return prefs.getString("widget_" + appWidgetId, "");
    }

    public static void saveShareOther(Context context, int appWidgetId,
            boolean shareOther) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_shareother", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("widget_" + appWidgetId, shareOther);
        prefs.commit();
    }

    public static boolean getSkipLocation(
            Context context, int appWidgetId) {
        //Extract default value. This is used whenever a widget is added.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The global no_location preference, false when unset, is only the fallback; a stored
        // per-widget value wins.
        boolean skipLocation = prefs.getBoolean("no_location", false);
        prefs = context.getSharedPreferences("widget_skiplocation", Context.MODE_PRIVATE);
        return prefs.getBoolean("widget_" + appWidgetId, skipLocation);
    }

    /** Load phone numbers and e-mail addresses of all contacts. */
    final ArrayList loadContacts()
    {
    	// Builds one LabelPair of display name and value for each phone number and each e-mail
    	// address of every contact, so a contact with two numbers and one address yields three
    	// pairs with the same name.
    	ArrayList contacts = new ArrayList();
    	Cursor cur = null;
    	try
    	{ 
    		cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
    				new String[] {
    				ContactsContract.Contacts._ID,
    				ContactsContract.Contacts.DISPLAY_NAME,
    				ContactsContract.Contacts.HAS_PHONE_NUMBER },
    				null, null, null);
    		// Phone rows are queried only when HAS_PHONE_NUMBER is above zero; the e-mail query
    		// runs for every contact.
    		while (cur.moveToNext())
    		{ 
    			String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
    			String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

    			//Get phone numbers.
    			if (Integer.parseInt(cur.getString(cur.getColumnIndex(
    					ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
    			{
    				Cursor pCur = null;
    				try
    				{
	    				pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	    						new String[] {
	    							ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
	    							ContactsContract.CommonDataKinds.Phone.NUMBER},
	    							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
	    				while (pCur.moveToNext())
	    				{
	    					String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	    					// Empty numbers are skipped; an exception in the phone query is
	    					// swallowed so the contact's e-mail addresses are still read.
	    					if (phoneNo == null || phoneNo.length() == 0)
	    						continue;
	    					contacts.add(new LabelPair(name, phoneNo));
	    				}
    				}
    				catch (Exception e)
    				{
    				}
    				finally
    				{
    					if (pCur != null && !pCur.isClosed())
    						pCur.close();
    				}
    			}

    			//Get e-mails.
    			Cursor emCur = null;
    			// This block has no catch, so a failing e-mail query ends the whole loop in the
    			// outer catch; the pairs collected so far are still returned and contactsFailed is
    			// set.
    			try
    			{
    				emCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
    						new String[] {
    						ContactsContract.CommonDataKinds.Email.CONTACT_ID,
    						ContactsContract.CommonDataKinds.Email.DATA },
    						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
    				while (emCur.moveToNext())
    				{ 
    					String email = emCur.getString(emCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
    					if (email == null || email.trim().length() == 0)
    						continue;
    					contacts.add(new LabelPair(name, email));
    				}
    			}
    			finally
    			{
    				if (emCur != null && !emCur.isClosed())
    					emCur.close();
    			}
    		}
    	} 
    	catch (Exception e)
    	{
    		contactsFailed = true;
    	}
    	finally
    	{
    		// Each cursor is closed in its own finally, so an exception at any level does not
    		// leave one open.
    		if (cur != null && !cur.isClosed())
    			cur.close();
    	}
    	return contacts;
    }

    public static void saveSkipLocation(Context context,
            int appWidgetId, boolean skipLocation) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_skiplocation", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("widget_" + appWidgetId, skipLocation);
        prefs.commit();
    }

    /**
     * Returns "blue" when nothing or an empty string was stored. saveWidgetConfig stores the
     * adapter value lower-cased with spaces turned into underscores, and onCreate matches the
     * result against the adapter values ignoring case.
     */
    public static String getColor(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("widget_color", Context.MODE_PRIVATE);
        String color = prefs.getString("widget_" + appWidgetId, null);
        if (color == null || color.length() == 0)
            color = "blue";
        return color;
    }

    public static void saveRepeat(Context context, int appWidgetId,
            boolean repeat) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_repeat", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("widget_" + appWidgetId, repeat);
        prefs.commit();
    }

    /** Add the typed recipient, or open the contact picker if the field is empty. */
    static void addRecipient(WidgetConfigureActivity activity)
    {
    	// Non-blank text in the auto-complete field is added as a recipient; blank text opens the
    	// contact picker with request code 1, which onActivityResult handles.
    	AutoCompleteTextView aet = (AutoCompleteTextView)activity.findViewById(R.id.etPhoneNumber);
    	String value = aet.getText().toString();
    	if (value != null && value.trim().length() != 0)
    	{
    		//A quoted name must have both an opening and a closing quote.
    		if (value.contains("\""))
    		{
    			// Exactly one quote character is rejected with a toast, and the field keeps its
    			// text because the method returns before clearing it.
    			if (value.indexOf("\"") == value.lastIndexOf("\""))
    			{
    				Toast.makeText(activity, activity.getText(R.string.invalid_recipient), Toast.LENGTH_SHORT).show();
    				return;
    			}
    			int first = value.indexOf("\"");
    			int last = value.lastIndexOf("\"");
    			if (first != -1 && last != -1)
    			{
    				String before = value.substring(0, first).trim();
    				String quoted = value.substring(first + 1, last).trim();
    				// The quoted text comes first and the text before the first quote after "%%%",
    				// e.g. abc "xyz" becomes xyz%%%abc; anything after the last quote is dropped.
    				value = quoted + "%%%" + before;
    			}
    		}
    		// addNumber returns false for a value already in the list, which shows a toast
    		// instead.
    		if (!activity.recipientAdapter.addNumber(value))
    			Toast.makeText(activity, activity.getText(R.string.recipient_already_added), Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		//Empty field, use the contact picker.
    		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    		// Checks that some activity handles ACTION_PICK before starting it, so a device
    		// without a contacts app gets a toast rather than an ActivityNotFoundException.
    		List<ResolveInfo> pickers = activity.getPackageManager().queryIntentActivities(intent, 0);
    		if (pickers != null && pickers.size() != 0)
    			activity.startActivityForResult(intent, 1);
    		else
    			Toast.makeText(activity, activity.getText(R.string.no_contact_app_found), Toast.LENGTH_SHORT).show();
    	}
    	// Reached after adding, after a duplicate and after starting the picker, so the field is
    	// cleared in each of those cases.
    	aet.setText("");
    }

    public static void saveShareSpecific(
            Context context, int appWidgetId, boolean shareSpecific) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_sharespecific", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("widget_" + appWidgetId, shareSpecific);
        prefs.commit();
    }

    /**
     * Each share-type flag defaults to false, so a widget with nothing saved restores to the
     * selected-people type.
     */
    public static boolean getLastSmsRecipient(
            Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
                "widget_lastsmsrec", Context.MODE_PRIVATE);
        return prefs.getBoolean("widget_" + appWidgetId, false);
    }

    public static boolean getLastSmsSender(
            Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
                "widget_lastsmssender", Context.MODE_PRIVATE);
        return prefs.getBoolean("widget_" + appWidgetId, false);
    }

    public static boolean getShareOther(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
                "widget_shareother", Context.MODE_PRIVATE);
        return prefs.getBoolean("widget_" + appWidgetId, false);
    }

    /**
     * Never returns null: missing values come back as empty strings, and the package name goes
     * into the subtitle that onCreate compares with the share type list.
     */
    public static ContactItem getSpecificApp(
            Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
                "widget_specificapp", Context.MODE_PRIVATE);
        String packageName = prefs.getString("widget_" + appWidgetId + "pkg",
                "");
        String appName = prefs.getString("widget_" + appWidgetId + "name", "");
        ContactItem ci = new ContactItem(appName, null);
        ci.setSubtitle(packageName);

        return ci;
    }

    public static boolean getShareSpecific(
            Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
                "widget_sharespecific", Context.MODE_PRIVATE);
        return prefs.getBoolean("widget_" + appWidgetId, false);
    }

    public static String getLabel(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                "widget_label", Context.MODE_PRIVATE);
        return prefs.getString("widget_" + appWidgetId, "");
    }

    public static boolean getRepeat(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("widget_repeat", Context.MODE_PRIVATE);
        return prefs.getBoolean("widget_" + appWidgetId, false);
    }

    /**
     * 0 when unset; updateTimerText shows a count of 0 without the " x n" part.
     */
    public static int getRepeatCount(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences(
        		"widget_numrepeat", Context.MODE_PRIVATE);
        return prefs.getInt("widget_" + appWidgetId, 0);
    }

    public static long getTimer(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("widget_timer", Context.MODE_PRIVATE);
        return prefs.getLong("widget_" + appWidgetId, 0);
    }

    /**
     * Splits the string written by saveNumbers; String.split drops trailing empty pieces, so
     * "a;b;" gives {"a", "b"}. With nothing stored the array is empty, while a stored empty string
     * gives one empty element.
     */
    public static String[] getNumbers(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("widget_numbers", Context.MODE_PRIVATE);
        List nums = new ArrayList();
        String numbers = prefs.getString("widget_" + appWidgetId, null);
        if (numbers != null)
        {
            String[] split = numbers.split(";");
            if (split != null && split.length > 0)
                for (String number : split)
                	nums.add(number);
        }

        return (String[])nums.toArray(new String[nums.size()]);
    }

    public static void clearNumbers(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "widget_numbers", Context.MODE_PRIVATE).edit();
        prefs.remove("widget_" + appWidgetId);
        prefs.commit();
    }

    /** Remove every value stored for a deleted widget. */
    public static void deleteWidget(Context context, int appWidgetId) {
        // These files use the plain key "widget_" plus the id; the numbers and the specific app's
        // two suffixed keys are removed separately below.
        String[] files = { "widget_message", "widget_label", "widget_lastsmsrec",
                "widget_lastsmssender", "widget_shareother", "widget_sharespecific",
                "widget_confirm", "widget_skiplocation", "widget_color", "widget_fontsize",
                "widget_timer", "widget_repeat", "widget_numrepeat" };
        for (String file : files)
            context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                    .remove("widget_" + appWidgetId).commit();
        clearNumbers(context, appWidgetId);
        context.getSharedPreferences("widget_specificapp", Context.MODE_PRIVATE).edit()
                .remove("widget_" + appWidgetId + "pkg")
                .remove("widget_" + appWidgetId + "name").commit();
    }

    public final void setContactsLoading(boolean contactsLoading)
    {
        this.contactsLoading = contactsLoading;
    }

    /** Show dialogs or save stuff depending on result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Only request code 1, the contact picker started by addRecipient, is handled; a cancelled
    	// pick or any other request is ignored.
    	if (resultCode == RESULT_OK)
    	{
	    	switch (requestCode)
	    	{
	    		case 1:
	    			if (data != null && data.getData() != null)
	    			{
	    				Uri uri = data.getData();
	    				if (uri != null)
	    				{
	    	       			String contactId = null;
	    	    			String contactDisplayName = null;
	    	    			List numbers = new ArrayList();
	
	    	    	        Cursor cursor = null;
	    	    			try 
	    	    			{
	    	    				// Queries the picked contact's URI with all columns and reads its
	    	    				// id and display name from the first row.
	    	    				cursor = getContentResolver().query(uri, null, null, null, null); 
	    	    				if (cursor.moveToFirst())
	    	    				{ 
	    	    					contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	    	    					contactDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	
	    	    					//Get phone numbers.
	    	    					Cursor currNumCur = null;
	    	    					String currNum = null;
	    	    					// HAS_PHONE_NUMBER is parsed as an integer; phone rows are
	    	    					// read only when it is above zero.
	    	    					if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(
	    	    							ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
	    	    					{
	    	    						try
	    	    						{
		    	    						currNumCur = getContentResolver().query(
		    	    								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
		    	    								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
		    	    						//Handle duplicate phone numbers.
		    	    						while (currNumCur.moveToNext())
		    	    						{
		    	    							currNum = currNumCur.getString(currNumCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		    	    							// Numbers are trimmed before the duplicate check, so
		    	    							// a number stored twice on one contact is offered
		    	    							// only once.
		    	    							if (currNum != null && currNum.length() != 0 
		    	    									&& !numbers.contains(currNum.trim()))
		    	    								numbers.add(currNum.trim());
		    	    						}
	    	    						}
	    	    						catch (Exception e)
	    	    						{ 
	    	    							//Swallow, nothing we can do.
	    	    						}
	    	    						finally
	    	    						{
	    	    							if (currNumCur != null && !currNumCur.isClosed())
	    	    							{
	    	    								try
	    	    								{
	    	    									currNumCur.close();
	    	    								}
	    	    								catch (Exception e)
	    	    								{
	    	    								}
	    	    							}
	    	    						}
	    	    					}
	
			    					//Get e-mail addresses.
	    	    					Cursor emCur = null;
	    	    					try
	    	    					{
		    			    			String currentEmail = null;
				    					emCur = getContentResolver().query(
				    							ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				    							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
				    					while (emCur.moveToNext())
				    					{
				    						currentEmail = emCur.getString(emCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				    						// E-mail addresses go into the same list, skipping
				    						// blanks and values already present.
				    						if (currentEmail == null || currentEmail.trim().length() == 0
				    								|| numbers.contains(currentEmail.trim()))
				    							continue;
				    						numbers.add(currentEmail.trim()); 
				    					}
	    	    					}
	    	    					catch (Exception e)
	    	    					{
	    	    						//Swallow, nothing we can do.
	    	    					}
		    						finally
		    						{
		    							if (emCur != null && !emCur.isClosed())
		    								emCur.close();
		    						}

	    	    					// With at least one value the choice dialog opens; otherwise a
	    	    					// toast says the contact has neither a phone number nor an
	    	    					// e-mail address.
	    	    					if (!numbers.isEmpty())
	    	    					{
	    	    						showRecipientChoices(contactDisplayName, numbers);
	    	    					}
	    	    					else
	    	    						Toast.makeText(WidgetConfigureActivity.this, getText(R.string.no_email_or_phone), Toast.LENGTH_SHORT).show();
	    	    				}
	    	    				else
	    	    					Toast.makeText(this, getText(R.string.no_email_or_phone), Toast.LENGTH_SHORT).show();
	    	    			}
	    	    			catch (Exception e)
	    	    			{
	    	    				// Any failure while reading the picked contact ends here,
	    	    				// including one from parsing HAS_PHONE_NUMBER.
	    	    				Toast.makeText(this, getText(R.string.failed_to_load_contact), Toast.LENGTH_SHORT).show();
	    	    			}
	    	    			finally
	    	    			{
	    	    				if (cursor != null && !cursor.isClosed())
	    	    				{
	    	    					try
	    	    					{
		    	    					cursor.close();
	    	    					}
	    	    					catch (Exception e)
	    	    					{
	    	    						//Swallow, nothing we can do.
	    	    					}
	    	    				}
	    	    			}
	    				}
	    			}
	    			else
	    				Toast.makeText(this, getText(R.string.failed_to_load_contact), Toast.LENGTH_SHORT).show();
	    			break;
	    	}
    	}
    }

    /**
     * This method will prompt the user to decide whether to save user settings on back
     * key pressed.
     */
    @Override
    public void onBackPressed()
    {
		// Compares the current views and timer fields with the snapshot taken in onCreate; only
		// when something differs is the user asked. The font size is compared as text, e.g. a
		// saved 16 against a selected entry "18" counts as a change.
		List recipients = recipientAdapter.getItems();
        EditText message = (EditText)findViewById(R.id.etMessage);
        EditText label = (EditText)findViewById(R.id.etLabel);
        String msg = message.getText().toString();
        String lbl = label.getText().toString();
        Spinner shareType = (Spinner)findViewById(R.id.spinnerShareType);
    	Spinner spinnerFontSize = (Spinner)findViewById(R.id.spinnerFontSize);
        CheckBox cbConfirm = (CheckBox)findViewById(R.id.cbConfirm);
        CheckBox cbSkipLocation = (CheckBox)findViewById(R.id.cbSkipLocation);
        //See if anything was changed.
        boolean settingsDirty;
        
        // @formatter:off
        settingsDirty = !msg.equals(savedMessage) ||  
            !lbl.equals(savedLabel) ||
            savedShareType != shareType.getSelectedItemPosition() ||
	        savedColor != colorSpinner.getSelectedItemPosition() ||            
            recipients.size() != savedRecipients.size() ||
            savedConfirm != cbConfirm.isChecked() ||
            savedSkipLocation != cbSkipLocation.isChecked() ||
            savedHours != hours ||
    		savedMinutes != minutes ||
    		savedRepeat != repeat ||
    		savedRepeatCount != repeatCount ||
    		!("" + savedFontSize).equals(spinnerFontSize.getSelectedItem().toString());
        // @formatter:on
        if (!settingsDirty)
        {
            // Equal sizes can still hide a different set, so each current recipient is looked up
            // in the snapshot; e.g. {a, b} against a saved {a, c} is dirty because b is missing.
            for (String num : (List<String>)recipients)
            {
                if (!savedRecipients.contains(num))
                {
                    settingsDirty = true;
                    break;
                }
            }
        }

        //If settings are unaffected, let user click whatever.
        if (!settingsDirty)
        	super.onBackPressed();
        else
        {
        	// The dialog cannot be cancelled, so the user must press one of the three buttons,
        	// each handled by its own listener object.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getText(R.string.save_changes_question));
    		builder.setMessage(getText(R.string.save_widget_config_question));
    		builder.setCancelable(false);
    		builder.setIcon(R.drawable.ic_dialog_alert);
    		builder.setPositiveButton(getText(R.string.general_yes), new WidgetRefreshListener(this));
    		builder.setNeutralButton(getText(R.string.general_cancel), new WidgetNeutralListener(this));
    		builder.setNegativeButton(getText(R.string.general_no), new WidgetFinishListener(this));
    		builder.show();
        }
    }

    /**
     * Populates the activity's options menu.
     * 
     * @param menu
     *            The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return
     *         false it will not be shown.
     * 
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		// Clearing first keeps a repeated call from adding the menu items twice.
		menu.clear();

		getSupportMenuInflater().inflate(R.menu.widget_menu, menu);
		return true;
    }

    /**
     * This method will handle options menu selections.
     * 
     * @param item
     *            {@link MenuItem}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Settings opens HereIAmActivity, help opens FragmentTabsPager with
        // FLAG_ACTIVITY_CLEAR_TASK, and save runs saveWidgetConfig; any other item returns false
        // so default handling applies.
        switch (item.getItemId())
        {
            case R.id.itemSettings:
                Intent settingsIntent =
                    new Intent(this, HereIAmActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.itemHelp:
            	Intent helpIntent = new Intent(this, FragmentTabsPager.class);
            	helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            	startActivity(helpIntent);
            	break;
            case R.id.itemSave:
            	saveWidgetConfig();
            	break;
            default:
            	return false;
        }
        return true;
    }

	/**
	 * Checks and stores the whole configuration in a fixed order: a repeating timer must not be
	 * 00:00, text still typed into the recipient field for the selected-people type raises a
	 * confirmation dialog, and that type needs at least one recipient. Each failed check returns
	 * before anything is written; only when all pass are the preferences committed, the widget
	 * refreshed and the activity finished with RESULT_OK.
	 */
	final void saveWidgetConfig()
	{
		//A repeating timer needs a non-zero time.
		if (repeat && hours == 0 && minutes == 0)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(R.drawable.ic_dialog_alert);
			dialog.setTitle(getText(R.string.repeat_invalid_time));
			dialog.setMessage(getText(R.string.repeat_invalid_time_info));
			dialog.setPositiveButton(getText(R.string.general_ok), null);
			dialog.show();
			return;
		}

		AutoCompleteTextView aet = (AutoCompleteTextView)findViewById(R.id.etPhoneNumber);
		final Spinner shareType = (Spinner)findViewById(R.id.spinnerShareType);
		Spinner spinnerFontSize = (Spinner)findViewById(R.id.spinnerFontSize);

		//Save recipients?
		if (shareType.getSelectedItemPosition() == 0 &&
    		aet.getText().toString().trim().length() != 0)
    	{
			//Show dialog to reset or cancel.
    		String value = aet.getText().toString().trim();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getText(R.string.recipient_field_not_empty_header));
			builder.setMessage(getString(
					R.string.recipient_field_not_empty_question).replace("$1", value));
			builder.setCancelable(false);
			builder.setIcon(R.drawable.ic_dialog_alert);
			builder.setPositiveButton(getText(R.string.general_yes), new WidgetConfirmListener(this));
			builder.setNeutralButton(getText(R.string.general_cancel), new WidgetCancelListener(this));
			builder.setNegativeButton(getText(R.string.general_no), new WidgetClearNumberListener(this));
			builder.show();
			return;
    	}

		//Store config data into SharedPreferences.
        final List numList = recipientAdapter.getItems();
        EditText message = (EditText)findViewById(R.id.etMessage);
        EditText label = (EditText)findViewById(R.id.etLabel);
        CheckBox cbConfirm = (CheckBox)findViewById(R.id.cbConfirm);
        CheckBox cbSkipLocation = (CheckBox)findViewById(R.id.cbSkipLocation);
        String msg = message.getText().toString();

        int shareTypeItem = shareType.getSelectedItemPosition();
        // Only the selected-people position needs recipients; the other share types save with
        // whatever list is present, even an empty one.
        if (numList.isEmpty() && shareTypeItem <= 0)
        	Toast.makeText(this, getText(R.string.no_recipient_added),
        			Toast.LENGTH_SHORT).show();
        else
        {
        	//Determine the selected share type.
        	boolean lastSmsRec =
        		shareType.getSelectedItemPosition() == 1;

        	boolean lastSmsSender =
        		shareType.getSelectedItemPosition() == 2;

        	boolean shareOther =
        		shareType.getSelectedItemPosition() == 3;

        	boolean shareSpecific =
        		shareType.getSelectedItemPosition() > 3;

        	//Save last SMS recipient setting.
        	saveLastSmsRecipient(
        			WidgetConfigureActivity.this, appWidgetId, lastSmsRec);

        	//Save last SMS sender setting.
        	saveLastSmsSender(this, appWidgetId, lastSmsSender);
        	
        	//Save other apps setting.
        	saveShareOther(this, appWidgetId, shareOther);
        	saveShareSpecific(this, appWidgetId, shareSpecific);
        	
        	//Save name and package name from spinner.
        	if (shareSpecific)
        	{
        		// Stores the app's package and label so onCreate can find the app again even if
        		// the list of apps comes back in a different order.
        		ContactItem selectedItem = (ContactItem)shareTypeAdapter.getItem(
        				shareType.getSelectedItemPosition());
        		saveSpecificApp(this, appWidgetId, selectedItem);
        	}

        	//Save style (color) to shared preferences.
        	int selected = colorSpinner.getSelectedItemPosition();
        	String lowerColor = (String)colorAdapter.getItem(selected);
        	
        	SharedPreferences prefs = getSharedPreferences("widget_color", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // E.g. an adapter value "Dark Blue" is stored as "dark_blue"; a null value is stored
            // as an empty string, which getColor reads back as blue.
            editor.putString("widget_" + appWidgetId, lowerColor == null ? 
            		"" : lowerColor.toLowerCase().replace(" ", "_"));
            editor.commit();
            
            // Converted to an array because saveNumbers and WidgetProvider.updateWidget take
            // String arrays.
            final String[] numbers = (String[])numList
                .toArray(new String[numList.size()]);
            String customLabel = label.getText().toString();

            saveMessage(this, appWidgetId, msg);
            saveNumbers(this, appWidgetId, numbers);
            saveLabel(this, appWidgetId, customLabel);
            saveConfirm(this, appWidgetId, cbConfirm.isChecked());
            saveSkipLocation(this, appWidgetId, cbSkipLocation.isChecked());

            //Save font size to shared preferences.
            int fontSize = Integer.valueOf(spinnerFontSize.getSelectedItem().toString());
            SharedPreferences.Editor fontEditor = getSharedPreferences("widget_fontsize", Context.MODE_PRIVATE).edit();
            fontEditor.putInt("widget_" + appWidgetId, fontSize);
            fontEditor.commit();
            
	        // Converts to milliseconds, e.g. 1 hour 30 minutes gives 3600000 + 1800000 = 5400000;
	        // onCreate reverses this when the screen opens.
	        long timer = (long)(hours * 60 * 60 * 1000) + minutes * 60 * 1000;
	        saveTimer(this, appWidgetId, timer);
	        saveRepeat(this, appWidgetId, repeat);
	        saveRepeatCount(this, appWidgetId, repeatCount);
	        
	        // It is the responsibility of the configuration activity to
	        // update the app widget
	    	AppWidgetManager appWidgetManager =
	    		AppWidgetManager.getInstance(this);
	    	WidgetProvider.updateWidget(
	    		this, appWidgetManager, appWidgetId, numbers);
	
	        // Make sure we pass back the original appWidgetId
	        Intent resultValue = new Intent();
	        resultValue.putExtra(
	        	AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        setResult(RESULT_OK, resultValue);
	        finish();
        }
	}

    /**
     * Loads the layout, builds the adapters and fills every view from the stored settings, then
     * takes the snapshot that onBackPressed compares with. The snapshot has to come after all
     * values are restored, or the first back press would always look like a change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    	AppInitializer.initialize(this.getBaseContext());
    	setTitle(getText(R.string.help_widget_config_header));
    	
        //Check if analytics is enabled.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean analyticsEnabled = prefs.getBoolean("enable_analytics", true);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the id stays INVALID_APPWIDGET_ID.
        if (extras != null)
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
        
        // Read here because it decides the message hint and spinner label set further down.
        final boolean noLocation = getSkipLocation(this, appWidgetId);

        // Analytics runs only when enable_analytics is on, true when unset, and any failure while
        // setting it up is ignored so the screen still opens.
        if (analyticsEnabled)
        {
	        try
	        {
	    		//Start analytics tracker.
	    		tracker = GoogleAnalyticsTracker.getInstance();
	
	    		tracker.setSampleRate(100);
	
	    		try
	    		{
		    		// Reports the installed version name, or "N/A" when the package lookup fails.
		    		PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		    		tracker.setProductVersion("HereIAm", pi.versionName);
	    		}
	    		catch (PackageManager.NameNotFoundException e)
	    		{
	    			//Swallow.
	    			tracker.setProductVersion("HereIAm", "N/A");
	    		}
	
	    		tracker.startNewSession("UA-00000000-0", this);
	    		tracker.trackPageView("/ConfigureWidget");
	    		tracker.dispatch();
	        }
	        catch (Exception e)
	        {
	        	//Swallow, nothing to do.
	        }
        }

        setContentView(R.layout.widget_config);
        try
        {
	        //Use reflection to always show the overflow menu.
	    	ViewConfiguration config = ViewConfiguration.get(this);
	        // Setting the private sHasPermanentMenuKey field to false makes the framework treat
	        // the device as having no menu key, so the action bar shows its overflow button; any
	        // failure is ignored.
	        Field menuKeyField =
	        	ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if (menuKeyField != null)
	        {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
        }
        catch (Exception e)
        {
        }

        final ImageButton btnAdd = (ImageButton)findViewById(R.id.btnAdd);

        // saveWidgetConfig and onBackPressed read the recipients from this adapter's items.
        recipientAdapter = new ContactAdapter(this);
    	ListLinearLayout nl = (ListLinearLayout)findViewById(R.id.numberList);
    	nl.setAdapter(recipientAdapter);

    	//Use contact picker.
    	btnAdd.setImageResource(R.drawable.ic_menu_friendslist);

    	final AutoCompleteTextView aet = (AutoCompleteTextView)findViewById(R.id.etPhoneNumber);
        aet.addTextChangedListener(new PhoneFieldWatcher(this, btnAdd));

        aet.setOnItemClickListener(new WidgetItemClickListener(this));
        aet.setOnEditorActionListener(new WidgetEnterKeyListener(this));

        LinearLayout llTimer = (LinearLayout)findViewById(R.id.llTimer);
        llTimer.setOnClickListener(new WidgetShowDialogListener(this));

        // Starts with an empty list; the loader thread started below is given handler.
        autoCompleteAdapter = new ContactSuggestionAdapter(this, new ArrayList());
        aet.setAdapter(autoCompleteAdapter);
        
        //Invoke loader thread to load all contacts/phone numbers into the auto-complete box. 
        new ContactLoaderThread2(WidgetConfigureActivity.this, handler).start();
        
        //Add button click listener. 
        btnAdd.setOnClickListener(new WidgetReloadListener(this));

        EditText message = (EditText)findViewById(R.id.etMessage);
        TextView tv = (TextView)findViewById(R.id.tvSpinnerLabel);
        String hint = getText(R.string.share_my_message_with).toString();
        String msg = getText(R.string.message).toString();
        
    	// With the location included, the message hint gets the message_hint text and the spinner
    	// label speaks of sharing the location instead of the message.
    	if (!noLocation)
    	{
    		msg += " (" + getText(R.string.message_hint) + ")";
            hint = getText(R.string.share_my_location_with).toString();
    	}
    	
        message.setHint(msg);
        tv.setText(hint);
        EditText label = (EditText)findViewById(R.id.etLabel);
        Spinner shareType = (Spinner)findViewById(R.id.spinnerShareType);
        
        // The first four entries of the shareTypes array become fixed positions 0 to 3, which
        // updateShareTypeViews and saveWidgetConfig rely on.
        String[] items = getResources().getStringArray(R.array.shareTypes);
        List shareTypes = new ArrayList();
        ContactItem ciShareByEmail = new ContactItem(items[0],
                getResources().getDrawable(R.drawable.sms_and_mail));
        shareTypes.add(ciShareByEmail);
        ContactItem ciLastSmsSent = new ContactItem(items[1],
            getResources().getDrawable(R.drawable.sms_send));
        shareTypes.add(ciLastSmsSent);
        ContactItem ciLastSmsReceived = new ContactItem(items[2],
            getResources().getDrawable(R.drawable.sms_rec));
        shareTypes.add(ciLastSmsReceived);
        ContactItem ciShareOtherApps = new ContactItem(items[3],
            getResources().getDrawable(R.drawable.droid));
        shareTypes.add(ciShareOtherApps);

        //Put the fixed share types and the sorted apps into the share type adapter.
        shareTypeAdapter = new ShareTypeAdapter(this, shareTypes);
        // Apps are sorted and appended after the fixed entries, so every position above 3 is an
        // app.
        List shareApps = loadShareApps();
        Collections.sort(shareApps, new ShareTypeComparator());
        shareTypeAdapter.addAll(shareApps);
        shareType.setAdapter(shareTypeAdapter);

		String[] colors = getResources().getStringArray(
				R.array.widgetStyleValues);
		colorAdapter = new ColorSpinnerAdapter(
				this, Arrays.asList(colors));

    	//Default selected item (if not set).
    	int selectedColor = -1;
    	String spinnerColor = getColor(this, appWidgetId);
    	if (spinnerColor != null)
    	{
    		int c = colorAdapter.getCount();
    		// Compares the stored color with each adapter value ignoring case; the first match
    		// wins.
    		for (int i=0; i<c; ++i)
    		{
    			String str = (String)colorAdapter.getItem(i);
    			if (spinnerColor.equalsIgnoreCase(str))
    			{
    				selectedColor = i;
    				break;
    			}
    		}
    	}
    	
    	colorSpinner = (Spinner)findViewById(R.id.spinnerColor);
		colorSpinner.setAdapter(colorAdapter);

		//Select the color we found above.
    	colorSpinner.setSelection(selectedColor);
		
    	//Hide if disabled.
    	if (AppInitializer.isColorSpinnerEnabled() == false)
    		colorSpinner.setVisibility(View.GONE);
    	
        // Restores the recipient list from the stored numbers before the snapshot is taken below.
        final String[] numbers = getNumbers(this, appWidgetId);
        if (numbers != null && numbers.length > 0)
        {
            for (String number : numbers)
            	recipientAdapter.addNumber(number);
        	recipientAdapter.notifyDataSetChanged();
        }

        final String storedMessage = getMessage(this, appWidgetId);
        // Both getters fall back to an empty string, so the fields are always set, possibly to
        // empty text.
        if (storedMessage != null) message.setText(storedMessage);

        final String storedLabel = getLabel(this, appWidgetId);
        if (storedLabel != null) label.setText(storedLabel);

        boolean lastSmsRecipient =
            getLastSmsRecipient(this, appWidgetId);
        boolean lastSmsSender =
            getLastSmsSender(this, appWidgetId);
        boolean shareOther =
            getShareOther(this, appWidgetId);
        boolean shareSpecific =
            getShareSpecific(this, appWidgetId);

        // The flags are checked in a fixed order, so if more than one were set the first wins;
        // with none the selected-people type is chosen.
        if (lastSmsRecipient)
            shareType.setSelection(1);
        else if (lastSmsSender)
        	shareType.setSelection(2);
        else if (shareOther)
            shareType.setSelection(3);
        else if (shareSpecific)
        {
        	//Since we do not know what order the user installed all export apps,
        	//we must look up the package name instead of relying on ordinal value.
        	ContactItem saved = getSpecificApp(this, appWidgetId);
        	// Falls back to position 0 when no entry carries the saved package name, e.g. after
        	// that app was removed.
        	int selected = 0;
        	int count = shareTypeAdapter.getCount();
        	for (int i=0; i<count; ++i)
        	{
        		ContactItem ci = (ContactItem)shareTypeAdapter.getItem(i);
        		if (ci.getSubtitle() != null &&
        				ci.getSubtitle().equalsIgnoreCase(saved.getSubtitle()))
        		{
        			selected = i;
        			break;
        		}
        	}
            shareType.setSelection(selected);
        }
        else
        	shareType.setSelection(0);

    	CheckBox cbConfirm = (CheckBox)findViewById(R.id.cbConfirm);
    	// Uses the per-widget value, or the global enable_confirm default when none was saved.
    	boolean doConfirm = getConfirm(this, appWidgetId);
    	cbConfirm.setChecked(doConfirm);

        CheckBox cbSkipLocation = (CheckBox)findViewById(R.id.cbSkipLocation);
        // The listener is attached before setChecked, so restoring the stored value notifies it
        // whenever that value differs from the checkbox's initial state.
        cbSkipLocation.setOnCheckedChangeListener(new WidgetCheckChangeListener(this));

        cbSkipLocation.setChecked(getSkipLocation(this, appWidgetId));

        // Attached after the restored selection has been set.
        shareType.setOnItemSelectedListener(new WidgetSelectionListener(this));

    	// Snapshot of the restored state for onBackPressed.
    	savedMessage = storedMessage;
    	savedLabel = storedLabel;
    	savedShareType = shareType.getSelectedItemPosition();
    	savedColor = colorSpinner.getSelectedItemPosition();
    	savedRecipients = new ArrayList();
    	
    	for (String num : (List<String>)recipientAdapter.getItems())
    		savedRecipients.add(num);
    	
    	savedConfirm = cbConfirm.isChecked();
    	savedSkipLocation = cbSkipLocation.isChecked();
    	
    	// Converts the stored milliseconds back, e.g. 5400000 ms is 5400 s, giving hours 5400 /
    	// 3600 = 1 and minutes (5400 - 3600) / 60 = 30; leftover seconds are dropped.
    	long lastTimer = WidgetConfigureActivity.getTimer(this, appWidgetId) / 1000;
        savedHours = hours = (int)lastTimer / 3600;
        savedMinutes = minutes = (int)(lastTimer - (hours * 3600)) / 60;
        savedRepeat = repeat = WidgetConfigureActivity.getRepeat(
        		this, appWidgetId);
        savedRepeatCount = repeatCount = WidgetConfigureActivity.getRepeatCount(
        		this, appWidgetId);

        final Spinner spinnerFontSize = (Spinner)findViewById(R.id.spinnerFontSize);
        // The spinner entry whose text equals the stored size is selected; if none matches, the
        // spinner keeps its default and onBackPressed will see a change.
        savedFontSize = getWidgetFontSize(this, appWidgetId);

        final String fontSizeString = "" + savedFontSize;
        for (int i=0; i< spinnerFontSize.getCount(); ++i)
        	if (fontSizeString.equals(spinnerFontSize.getItemAtPosition(i).toString()))
        	{
        		spinnerFontSize.setSelection(i);
        	   	break;
        	}
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 0 builds a TimerDialog seeded with the current hours, minutes, repeat flag and repeat
        // count; any other id returns null.
        switch (id)
        {
        	case 0:
        		timerDialog =
                    new TimerDialog(this, timerListener, hours, minutes, repeat, repeatCount);
        		return timerDialog;
            default:
            	return null;
        }
    }
    
    /**
     * Created along with the activity and handed to every TimerDialog built in onCreateDialog.
     */
    private TimeSelectionCallback timerListener = new WidgetSettingsListener(this);

    @Override
    protected void onResume()
    {
        // Refreshes the list, the recipient views and the timer text each time the screen comes
        // back to the front, so changes made while another screen was in front show up.
        super.onResume();

        //Notify adapter that data set has changed. This will update number list, giving a "live" update.
    	recipientAdapter.notifyDataSetChanged();

    	//Make sure spinners are updated properly.
    	updateShareTypeViews();

    	updateTimerText();
    }

    @Override
	protected void onDestroy()
	{
        // tracker is static and set only when analytics is enabled, so it may be null here.
        if (tracker != null)
        	tracker.stopSession();
        
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
    	//Attempt for devices < 3.0.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		// On devices older than Honeycomb the hardware menu key opens the Sherlock options
    		// menu, and returning true consumes the event.
    		getSherlock().dispatchOpenOptionsMenu();
    		return true;
    	}
        return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * List navigation is not handled; returning false leaves the selection to default handling.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		return false;
	}

	/**
	 * Recipients shown in numberList; filled by onCreate and addRecipient, and read by
	 * saveWidgetConfig and onBackPressed.
	 */
	ContactAdapter recipientAdapter;
	ContactSuggestionAdapter autoCompleteAdapter; 
	private ColorSpinnerAdapter colorAdapter;
	/**
	 * Holds the four fixed share types followed by the sorted apps; position lookups in
	 * updateShareTypeViews and saveWidgetConfig go through it.
	 */
	private ShareTypeAdapter shareTypeAdapter;
	private Spinner colorSpinner;

	/** Load all installed apps that are allowed to export data. */
	private List loadShareApps()
	{
		// Finds activities that accept ACTION_SEND with plain text; the extras only describe the
		// intent for the query, and it is never sent.
		List shareApps = new ArrayList();
		
		//Get all apps that allow sharing.
		Intent in = new Intent(android.content.Intent.ACTION_SEND);
		in.setType("text/plain");
		in.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
		in.putExtra(android.content.Intent.EXTRA_TEXT, "message"); 
		
		final PackageManager pm = getPackageManager();
		List<ResolveInfo> mApps = pm.queryIntentActivities(in, 0);
		if (mApps != null && !mApps.isEmpty())
		{
	    	for (ResolveInfo ri : mApps)
	    	{
	    		// Entries without activity info are skipped, as is any package whose name contains
	    		// this app's package, so the app never lists itself.
	    		if (ri.activityInfo == null)
	    			continue;
	    		
	    		String pkgName = ri.activityInfo.packageName;
	    		if (pkgName == null || pkgName.contains("se.garlelin.hereiam"))
	    			continue;
	    		
				ContactItem ci = new ContactItem(ri.loadLabel(pm).toString(),
						ri.loadIcon(pm));
				// The activity class name goes into the description and the package into the
				// subtitle; the subtitle is what onCreate matches when restoring a saved app.
				ci.setDescription(ri.activityInfo.name);
				ci.setSubtitle(pkgName);
	    		shareApps.add(ci);
	    	}
		}
		return shareApps;
	}
}
