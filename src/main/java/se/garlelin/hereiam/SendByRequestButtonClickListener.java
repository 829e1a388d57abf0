/*
 * Any click on the attached view calls SendByRequestActivity.addRecipientFromInput with the stored
 * activity.
 */
package se.garlelin.hereiam;

import android.view.View;

final class SendByRequestButtonClickListener implements View.OnClickListener {
	final SendByRequestActivity activity;
	
	SendByRequestButtonClickListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}
	
	public final void onClick(View v) {
		SendByRequestActivity.addRecipientFromInput(activity);
	}
}
