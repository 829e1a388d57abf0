package se.garlelin.hereiam;

import android.content.DialogInterface;

final class ShortcutCancelListener implements DialogInterface.OnClickListener {

	final ShortcutConfigureActivity activity;

	ShortcutCancelListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Cancelling adds no recipient; it only refreshes the recipient list.
		activity.refreshRecipients();
	}
}
