/*
 * Dialog button listener that closes the whole activity with finish(), whichever button it is
 * attached to.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class SendByRequestFinishListener implements DialogInterface.OnClickListener {
	final SendByRequestActivity activity;
	
	SendByRequestFinishListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
