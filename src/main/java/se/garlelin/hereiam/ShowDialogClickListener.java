/*
 * Click handler that asks the activity to show its managed dialog with id 0.
 */
package se.garlelin.hereiam;

import android.view.View;

final class ShowDialogClickListener implements View.OnClickListener {
	
	ShowDialogClickListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	final QuickSendActivity activity;
	
	@Override
	@SuppressWarnings("deprecation")
	public final void onClick(View v) {
		activity.showDialog(0);
	}
}
