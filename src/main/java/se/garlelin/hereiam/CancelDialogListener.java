/*
 * Dialog click listener holding a HereIAmActivity reference; its onClick ignores every click and
 * does nothing.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
	final HereIAmActivity activity;

	CancelDialogListener(HereIAmActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
