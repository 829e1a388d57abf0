/*
 * Dialog button handler whose click does nothing beyond the dialog's own default dismissal.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

	final ShortcutConfigureActivity activity;

	DismissClickListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
