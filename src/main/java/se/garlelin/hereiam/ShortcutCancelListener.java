/*
 * Dialog button handler for the shortcut configuration screen that, unlike the clear-number
 * handler, leaves the phone number field as typed.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class ShortcutCancelListener implements DialogInterface.OnClickListener {

	final ShortcutConfigureActivity activity;

	ShortcutCancelListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Adds no recipient; it only saves the shortcut.
		activity.saveShortcut();
	}
}
