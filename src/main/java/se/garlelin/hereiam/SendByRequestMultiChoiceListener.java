/*
 * Multi-choice listener whose toggle callback runs no code, so checking or unchecking an item has
 * no effect here.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class SendByRequestMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	final SendByRequestActivity activity;
	
	SendByRequestMultiChoiceListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final void onClick(DialogInterface dialog, int which,
			boolean isChecked) {
	}

}
