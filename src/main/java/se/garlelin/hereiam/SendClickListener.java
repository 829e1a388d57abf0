package se.garlelin.hereiam;

import android.view.View;

/**
 * Resets the activity's form when the view is clicked.
 */
final class SendClickListener implements View.OnClickListener {
	SendClickListener(QuickSendActivity activity) {
		super();
		this.activity = activity;
	}
	final QuickSendActivity activity;

	@Override
	public final void onClick(View v) {
		QuickSendActivity.resetForm(activity);
	}
}
