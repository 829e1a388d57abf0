/*
 * Dialog button handler whose click runs no code of its own, so pressing it just lets the dialog
 * close.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class CancelDialogListener2 implements DialogInterface.OnClickListener {

	CancelDialogListener2(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	
	final QuickSendActivity activity;

	@Override
	public final void onClick(DialogInterface dlg, int pos) {
		//Ignored.
	}

}
