/*
 * Adds each contact whose selection flag is set as a recipient, encoded as the label and the
 * contact string joined by "%%%".
 */
package se.garlelin.hereiam;

import android.content.DialogInterface;

import java.util.List;

final class SendToSelectedListener implements DialogInterface.OnClickListener {

	final ShortcutConfigureActivity activity;
	private final boolean[] selections;
	private final String label;
	private final List contacts;

	SendToSelectedListener(ShortcutConfigureActivity shortcutconfigureactivity, boolean[] selections, String label, List contacts) {
		activity      = shortcutconfigureactivity;
		this.selections = selections;
		this.label      = label;
		this.contacts   = contacts;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Selections and contacts are paired by index, so contacts needs at least as many entries
		// as selections.
		for (int i = 0; i < selections.length; i++) {
			if (selections[i]) {
				// For example, label "Home" and contact "555" give the entry "Home%%%555".
				activity.recipients.addNumber(label + 
						"%%%" + 
						(String) contacts.get(i));
			}
		}
	}
}
