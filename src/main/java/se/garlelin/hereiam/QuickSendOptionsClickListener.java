package se.garlelin.hereiam;

import android.view.View;

final class QuickSendOptionsClickListener implements View.OnClickListener {
	final QuickSendActivity activity;
	
	QuickSendOptionsClickListener(QuickSendActivity quickSendActivity) {
		activity = quickSendActivity;
	}

	/**
	 * Any click on the attached view opens the options.
	 */
	public final void onClick(View v) {
		activity.showOptions();
	}

}
