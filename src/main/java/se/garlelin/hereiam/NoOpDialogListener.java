/*
 * Dialog click handler that does nothing; the button only closes the dialog.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {

	NoOpDialogListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	
	final QuickSendActivity activity;
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Ignored.
	}

}
