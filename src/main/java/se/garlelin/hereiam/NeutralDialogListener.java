/*
 * Neutral dialog button handler with an empty body; clicking it only lets the dialog close.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class NeutralDialogListener implements DialogInterface.OnClickListener {
	NeutralDialogListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	final QuickSendActivity activity;
 
	@Override
	public final void onClick(DialogInterface dlg, int pos) {
		//Ignored.
	}

}
