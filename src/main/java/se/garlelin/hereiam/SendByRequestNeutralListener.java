/*
 * Neutral dialog button listener with an empty click body; pressing it only closes the dialog.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class SendByRequestNeutralListener implements DialogInterface.OnClickListener {
	final SendByRequestActivity activity;
	
	SendByRequestNeutralListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Do nothing but close the dialog
	}

}
