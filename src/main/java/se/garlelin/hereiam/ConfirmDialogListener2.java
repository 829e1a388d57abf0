/*
 * Confirm-button handler for a dialog that keeps a reference to its activity and calls two of the
 * activity's static helpers in a fixed order.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

/**
 * Adds the number left in the field, then sends.
 */
final class ConfirmDialogListener2 implements DialogInterface.OnClickListener {

	ConfirmDialogListener2(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	
	final QuickSendActivity activity;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The typed number is added first so that send, called on the next line, finds it among
		// the recipients.
		QuickSendActivity.addRecipientFromInput(activity);
		QuickSendActivity.send(activity);
	}

}
