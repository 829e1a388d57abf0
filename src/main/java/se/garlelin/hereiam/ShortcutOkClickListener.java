package se.garlelin.hereiam;

import android.content.DialogInterface;

final class ShortcutOkClickListener implements DialogInterface.OnClickListener {

	final ShortcutConfigureActivity activity;

	ShortcutOkClickListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The typed recipient is added first, so the save already includes it.
		ShortcutConfigureActivity.addRecipient(activity);
		activity.saveShortcut();
	}
}
