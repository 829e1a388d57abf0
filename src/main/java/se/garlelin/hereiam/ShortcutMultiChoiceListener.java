/*
 * Multi-choice dialog handler whose clicks change nothing in the configuration screen, whichever
 * entry is toggled.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

final class ShortcutMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

	final ShortcutConfigureActivity activity;

	ShortcutMultiChoiceListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
	}
}
