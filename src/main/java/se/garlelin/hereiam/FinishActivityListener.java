/*
 * Dialog button handler that closes the shortcut configuration screen by finishing its activity,
 * without saving anything first.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {

	final ShortcutConfigureActivity activity;

	FinishActivityListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
