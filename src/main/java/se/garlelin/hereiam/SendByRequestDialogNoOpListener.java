/*
 * Dialog button listener with an empty click body; pressing the button only closes the dialog.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class SendByRequestDialogNoOpListener implements DialogInterface.OnClickListener {
	final SendByRequestActivity activity;
	
	SendByRequestDialogNoOpListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Do nothing but close the dialog
	}

}
