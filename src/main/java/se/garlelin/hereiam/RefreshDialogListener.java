/*
 * Dialog button handler that passes its activity to the static send helper and leaves the phone
 * number field untouched.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

/**
 * Sends the quick-send form once the user confirms.
 */
final class RefreshDialogListener implements DialogInterface.OnClickListener {
	RefreshDialogListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}

	final QuickSendActivity activity;
	
	@Override
	public final void onClick(DialogInterface dlg, int pos) {
		QuickSendActivity.send(activity);
	}

}
