/*
 * Dialog button handler whose click does nothing beyond the dialog's own default dismissal.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class NoOpClickListener2 implements DialogInterface.OnClickListener {

	final ShortcutConfigureActivity activity;

	NoOpClickListener2(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
