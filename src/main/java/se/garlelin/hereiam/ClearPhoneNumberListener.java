/*
 * Dialog button handler that empties the phone number field of the shortcut configuration screen
 * and then saves the shortcut.
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

final class ClearPhoneNumberListener implements DialogInterface.OnClickListener {

	final ShortcutConfigureActivity activity;

	ClearPhoneNumberListener(ShortcutConfigureActivity shortcutconfigureactivity) {
		activity = shortcutconfigureactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The field is looked up on each click, and the cast requires etPhoneNumber to be an
		// AutoCompleteTextView.
		AutoCompleteTextView actv = (AutoCompleteTextView) activity.findViewById(R.id.etPhoneNumber);
		// Empties the phone number field, then saves the shortcut.
		actv.setText("");
		activity.saveShortcut();
	}
}
