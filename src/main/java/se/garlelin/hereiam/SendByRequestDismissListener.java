/*
 * Dialog button listener whose click runs no code, leaving the dialog to close on its own after
 * the press.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class SendByRequestDismissListener implements DialogInterface.OnClickListener {
	final SendByRequestActivity activity;
	
	SendByRequestDismissListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Do nothing but close the dialog
	}
}
