/*
 * View click handler that opens the configuration screen's managed dialog with id 0 through
 * Activity.showDialog.
 */
package se.garlelin.hereiam;

import android.view.View;

final class ShowDialogClickListener2 implements android.view.View.OnClickListener {

	final ShortcutConfigureActivity activity;

	ShowDialogClickListener2(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(View view) {
		activity.showDialog(0);
	}
}
