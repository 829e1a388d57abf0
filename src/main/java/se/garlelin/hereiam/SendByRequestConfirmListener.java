/*
 * Dialog button listener that saves the activity's settings through saveSettings; which button was
 * pressed is not checked.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class SendByRequestConfirmListener implements DialogInterface.OnClickListener {
	final SendByRequestActivity activity;
	
	SendByRequestConfirmListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		activity.saveSettings();
	}

}
