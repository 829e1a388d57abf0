package se.garlelin.hereiam;

import android.view.View;

final class QuickSendOptionsClickListener implements View.OnClickListener {
	final QuickSendActivity activity;
	
	QuickSendOptionsClickListener(QuickSendActivity quickSendActivity) {
		activity = quickSendActivity;
	}

	/**
	 * Any click on the attached view asks to confirm sending.
	 */
	public final void onClick(View v) {
		QuickSendActivity.showSendConfirmation(activity);
	}

}
