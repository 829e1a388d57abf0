/*
 * Dialog button listener for a notice; its click runs no code, so the press only closes the
 * dialog.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class SendByRequestNoticeListener implements DialogInterface.OnClickListener {
	final SendByRequestActivity activity;
	
	SendByRequestNoticeListener(
			SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Do nothing but close the dialog
	}

}
