/*
 * Shows a notice dialog when the attached compound button is switched on; switching it off shows
 * nothing.
 */
package se.garlelin.hereiam;

import android.app.AlertDialog;
import android.widget.CompoundButton;

final class BlockingAppsCheckListener implements CompoundButton.OnCheckedChangeListener {
	final SendByRequestActivity activity;
	
	BlockingAppsCheckListener(SendByRequestActivity sendByRequestActivity) {
		activity = sendByRequestActivity;
	}

	/**
	 * The dialog is not cancelable, so the back key cannot close it and the user must press OK,
	 * whose listener runs no further code.
	 */
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(activity.getText(R.string.general_notice));
			alert.setMessage(activity.getText(R.string.notice_blocking_apps));

			alert.setCancelable(false);
			alert.setIcon(R.drawable.ic_dialog_alert);
			alert.setPositiveButton(activity.getText(R.string.general_ok),
					new BlockingAppsNoticeListener(this));
			alert.show();
		}
	}

}
