/*
 * Any click on the attached view hands off to QuickSendActivity.addRecipientFromInput, passing the
 * stored activity.
 */
package se.garlelin.hereiam;

import android.view.View;

final class QuickSendButtonClickListener implements View.OnClickListener {
	final QuickSendActivity activity;
	
	QuickSendButtonClickListener(QuickSendActivity quickSendActivity) {
		activity = quickSendActivity;
	}
	
	public final void onClick(View v) {
		QuickSendActivity.addRecipientFromInput(activity);
	}

}
