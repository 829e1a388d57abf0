/*
 * Shows the app's settings screen from a preference resource and reacts to clicks on four of its
 * entries. When analytics is enabled, onCreate also starts a tracker session and reports one page
 * view, and onDestroy stops that session. The two email checkboxes are kept opposite to each
 * other, and turning on automatic email opens a dialog about app-specific passwords. Turning on
 * SMS opens a notice whose text depends on whether the device has telephony. The send-by-request
 * entry opens SendByRequestActivity, and every pause broadcasts the widget update action.
 */
package se.garlelin.hereiam;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class HereIAmActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Shared by all instances and stays null until analytics starts in onCreate, which is why
	 * onDestroy checks it before stopping the session.
	 */
	private static GoogleAnalyticsTracker tracker;
	
	/**
	 * Called from onPreferenceClick whenever the automatic email checkbox ends up checked; its two
	 * buttons are handled by MoreInfoClickListener and CancelDialogListener.
	 */
	private void showPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.general_password));
		builder.setMessage(getString(R.string.app_specific_passwords));
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getString(R.string.general_more_info), new MoreInfoClickListener(this));
		builder.setNegativeButton(getString(R.string.general_close), new CancelDialogListener(this));
		builder.create().show();
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findPreference calls below, because those keys only exist once the
        // resource is loaded; otherwise findPreference yields null and setting the listener
        // throws.
        addPreferencesFromResource(R.xml.preferences);
        
        // The default of true means analytics runs when the user has never saved this setting.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_analytics", true)) {
			// Any exception from the tracker is swallowed, so an analytics failure cannot stop the
			// settings screen from opening.
			try {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.setSampleRate(100);
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String version = pInfo.versionName;
					tracker.setProductVersion("HereIAm", version);
				} catch (PackageManager.NameNotFoundException e) {
					// The version lookup for this app's own package is not expected to fail, but
					// if it does the tracker is still given a version string.
					tracker.setProductVersion("HereIAm", "N/A");
				}
				tracker.startNewSession("UA-00000000-0", this);
				tracker.trackPageView("/ConfigureApp");
				tracker.dispatch();
			} catch (Exception e) {
				// Ignore
			}
		}		
        
        // All four entries share this activity as their click listener, and onPreferenceClick
        // tells them apart by key.
        Preference appEmail=findPreference("app_email");
        appEmail.setOnPreferenceClickListener(this);

        Preference autoEmail=findPreference("auto_email");
        autoEmail.setOnPreferenceClickListener(this);
        
        Preference enableSMS=findPreference("enable_sms");
        enableSMS.setOnPreferenceClickListener(this);


        Preference sendByRequest = findPreference("sbr_text");
        sendByRequest.setOnPreferenceClickListener(this);
    }
    
    protected void onDestroy() {
    	if (tracker != null) {
    		tracker.stopSession();
    	}
    	super.onDestroy();
    }
    
	protected void onPause() {
		super.onPause();
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for this action, and
		// send() broadcasts it right away on every pause.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("se.garlelin.hereiam.WIDGET_UPDATE"), PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e("", e.getMessage(), e);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Stays false for unknown keys and when SMS is being turned off, so only the cases below
		// report the click as handled.
		boolean handled = false;
		String key = preference.getKey();
		
		if ("app_email".equals(key)) {
			CheckBoxPreference appEmailCheck = ((CheckBoxPreference)findPreference("app_email"));
			CheckBoxPreference autoEmailCheck = ((CheckBoxPreference)findPreference("auto_email"));
			// The clicked checkbox already holds its new state here, so the other box takes the
			// opposite value. Example: unchecking app email sets automatic email to true, and the
			// password dialog opens.
			autoEmailCheck.setChecked(!appEmailCheck.isChecked());
			if (autoEmailCheck.isChecked()) {
				showPasswordDialog();
			}
			handled = true;
		} else if ("auto_email".equals(key)) {
			CheckBoxPreference appEmailCheck = ((CheckBoxPreference)findPreference("app_email"));
			CheckBoxPreference autoEmailCheck = ((CheckBoxPreference)findPreference("auto_email"));
			// Mirrors the branch above, so after either click exactly one of the two boxes is
			// checked.
			appEmailCheck.setChecked(!autoEmailCheck.isChecked());
			if (autoEmailCheck.isChecked()) {				
				showPasswordDialog();
			}
			handled = true;
		} else if ("enable_sms".equals(key)) {
			PackageManager pm = getPackageManager();
			// This is checked on every click rather than cached, and it decides which of the two
			// notices is shown.
			boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			 
			CheckBoxPreference enableSMS = ((CheckBoxPreference)findPreference("enable_sms"));
			// A dialog is only shown when SMS is being turned on. Without telephony, the user is
			// told the device cannot send SMS. With telephony, the user sees the rates notice.
			if (!hasTelephony && enableSMS.isChecked()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.general_notice));
				builder.setMessage(getString(R.string.device_cannot_send_sms));
				builder.setPositiveButton(getString(R.string.general_ok), new EmptyClickListener(this));
				builder.setIcon(R.drawable.ic_launcher);
				builder.create().show();
				handled = true;
			} else if (enableSMS.isChecked()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.general_notice));
				builder.setMessage(getString(R.string.sms_rates_notice));
				builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Just close the dialog
					}
				});
				builder.setIcon(R.drawable.ic_launcher);
				builder.create().show();
				handled = true;
			}
		} else if ("sbr_text".equals(key)) {
			// An explicit intent opens SendByRequestActivity on top of the settings screen.
			Intent i = new Intent(this, SendByRequestActivity.class);
			startActivity(i);
			handled = true;
		}
		return handled;
	}
}
